/*
 * Defines how a token string is requested, plus the checked exception used to report why it could
 * not be returned. requestToken either gives back the token or throws TokenException, whose
 * message is usually one of the constants below, or which wraps an underlying cause. RgTokens
 * implements this interface over a content provider and can throw a TokenException that it reads
 * back by deserializing bytes the provider stores, so the fixed serialVersionUID must stay as it
 * is, or objects serialized under the current value will no longer deserialize. The message
 * constants are plain strings, so code that compares them must use equals on the exact text.
 */
package com.talvora.sdk.communication;

/**
 *
 * Description: The interface which the communication server requests
 * the token for auth and security. 
 */
public interface RgIToken {
	
	/**
	 * This method return the auth/security token from the token provider. 
	 * @param checkValid whether an overdue token is allowed.
	 * @return The token String.
	 * @throws TokenException if token is not available or other error.
	 */
	String requestToken(boolean checkValid) throws TokenException;
	
	/** 
	 * The Exception stands for the exception in the method requesting token
	 */
	public static class TokenException extends Exception {

		/**
		 * The global constant variable used for serialize
		 */
		private static final long serialVersionUID = -638736247958897003L;
		/** The client got an unknown error before send the request. */
		public static final String MSG_UNKNOW_CLIENT_ERROR = "Unknow client error.";
		/** Any failure which caused by the client or the server crashes/breaks/exceptions.*/
		public static final String MSG_SERVER_INNER_ERROR = "Server inner error.";
		/** The client found no network before send the request. */
		public static final String MSG_NETWORK_ERROR = "Network disconnected.";
		/** The client waits for server timeout. */
		public static final String MSG_REQUEST_TIMEOUT = "Request server timeout.";
		/** The token provider not found or error. */
		public static final String MSG_TOKEN_PROVIDER_ERROR = "Token provider error";
		/** Not find any authentication in local system.*/
		public static final String MSG_NOT_AUTHENTICATION = "No authentication.";
		
		/**
		 * Leaves both the message and the cause null.
		 */
		public TokenException() {
			super();
		}
		
		/**
		 * Constructs a new {@code TokenException} with the current stack trace
		 * and the specified detail message. 
		 * The cause is not initialized, and may subsequently be initialized by
		 * a call to {@link #initCause}.
	     * 
		 * @param detailMessage
		 *            the detail message for this exception.
		 */
		public TokenException(String detailMessage) {
			super(detailMessage);
		}
		
		/**
		 * Constructs a new {@code TokenException} with the current stack trace, 
		 * the specified detail message and the specified cause.
	     * 
		 * @param detailMessage
		 *            the detail message for this exception.
		 * @param throwable
		 *            the cause of this exception.
		 */
		public TokenException(String detailMessage, Throwable throwable) {
			super(detailMessage, throwable);
		}
		
		/**
		 * Constructs a new {@code TokenException} with the current stack trace
		 * and the specified cause and a detail message of 
		 * {@code (cause == null ? null : cause.toString())} 
		 * which typically contains 
		 * the class and detail message of {@code cause}.
		 * This constructor is useful for IO exceptions that are little more
		 * than wrappers for other throwables.
		 * 
		 * @param throwable
		 * 			the cause of the exception, null allowed.
		 */
		public TokenException(Throwable throwable) {
			super(throwable);
		}
	}
}
