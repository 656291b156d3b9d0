package com.vd.communication.exception;

import java.net.URI;

import lombok.Getter;

/**
 * The server no longer holds the data; the location tells where to recreate them.
 */
@Getter
public class DataNotAvailableException extends CloudConnectorException {
	private static final long serialVersionUID = 1L;

	private final URI location;

	public DataNotAvailableException(String message, URI location) {
		super(message, null);
		this.location = location;
	}
}
