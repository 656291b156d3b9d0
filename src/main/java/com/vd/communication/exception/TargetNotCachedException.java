package com.vd.communication.exception;

import java.net.URI;

/**
 * The server holds no copy of the target's old content: send the content with the call.
 */
public class TargetNotCachedException extends DataNotAvailableException {
	private static final long serialVersionUID = 1L;

	public TargetNotCachedException(String message, URI location) {
		super(message, location);
	}
}
