package com.vd.communication.exception;

import java.io.IOException;

import lombok.Getter;

/**
 * An error answered by the server, with the number of infos, warnings and errors that it
 * reported and the id of the error, where it sent them. An IOException, so that close() can
 * pass on the one that its reset() throws.
 */
@Getter
public class CloudConnectorException extends IOException {
	private static final long serialVersionUID = 1L;

	private int infos;
	private int warnings;
	private int errors;
	private Long errorId;

	public CloudConnectorException(String message, Throwable cause) {
		super(message, cause);
	}

	public CloudConnectorException(String message, int infos, int warnings, int errors, Long errorId) {
		super(message);
		this.infos = infos;
		this.warnings = warnings;
		this.errors = errors;
		this.errorId = errorId;
	}
}
