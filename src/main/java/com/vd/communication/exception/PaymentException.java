package com.vd.communication.exception;

/**
 * The server asks for payment before the transaction starts.
 */
public class PaymentException extends CloudConnectorException {
	private static final long serialVersionUID = 1L;

	public PaymentException() {
		super("Payment is required to start the transaction", null);
	}
}
