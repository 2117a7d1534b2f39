/*
 * Defines the checked exception for SDK-level errors; it adds no fields or behaviour of its own,
 * and each constructor simply hands its message and cause to Exception, so getMessage and getCause
 * behave exactly as in the standard class.
 */
package com.talvora.sdk;

/**
 * 
 * Description: The exception Class used in RgSdk, it contains the exception 
 * information
 */
public class RgSdkException extends Exception {
	/**
	 * The Global constant variable used for serialize
	 */
	private static final long serialVersionUID = 10001L;

	/**
	 * The constructor method
	 * The default constructor with zero argument
	 */
	public RgSdkException() {
		// Leaves both the message and the cause null.
		super();
	}

	/**
	 * The constructor method of RgSdkException, and it is configured the
	 * exception cause
	 * @param detailMessage : the exception information
	 * @param throwable : the exception
	 */
	public RgSdkException(String detailMessage, Throwable throwable) {
		super(detailMessage, throwable);
	}

	/**
	 * The constructor method of RgSdkException, and it is configured the
	 * exception information
	 * @param detailMessage : the exception information
	 */
	public RgSdkException(String detailMessage) {
		super(detailMessage);
	}

	/**
	 * The constructor method of RgSdkException, and it is configured the
	 * exception
	 * @param throwable : the exception
	 */
	public RgSdkException(Throwable throwable) {
		super(throwable);
	}

}
