package com.vd.communication.exception;

/**
 * The terms and conditions have to be accepted before the transaction starts.
 */
public class TermsAndConditionException extends CloudConnectorException {
	private static final long serialVersionUID = 1L;

	public TermsAndConditionException() {
		super("The terms and conditions have to be accepted to start the transaction", null);
	}
}
