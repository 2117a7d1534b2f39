/*
 * Defines the checked exception for failures the server reports or that happen while talking to
 * it, together with the fixed message strings that describe each kind. createByServerCode turns a
 * numeric server error code into one of these exceptions, with the code's final digits choosing
 * the message. Codes in the 10000, 40000, 50000 and 70000 ranges that end in the same digits share
 * a message, and any code it does not list gets the unknown-server-error message. The other
 * constructors forward to Exception unchanged, so getMessage returns the constant that was passed
 * in.
 */
package com.talvora.sdk.communication;

/**
 *
 * Description: The exception that is thrown by the server for client's errors
 * when it has processed the request.
 */
public class RgServerException extends Exception {

	/**
	 * The global constant variable used for serialize
	 */
	private static final long serialVersionUID = -8960201409755667130L;

	/** The server is broken or unavailable */
	public static final String MSG_UNABLE_CONNECT_SERVER = "Unable connect server.";

	/** The response of the server is not follow the protocol */
	public static final String MSG_SERVER_RESPONSE_FORMAT_ERROR = "Server response format error.";

	/** Server response of the nas list request is empty */
	public static final String MSG_SERVER_NAS_LIST_EMPTY = "Nas list which server responsed is empty when update nas list.";

	/** Tcs server is not found. */
	public static final String MSG_NO_SUCH_TCS = "No such tcs server.";

	/** The dns cannot resolve nas domain. */
	public static final String MSG_UNABLE_RESOLVE_NAS_DOMAIN = "Unable resolve nas domain name.";

	/** The client received an unknown error after sending the request. */
	public static final String MSG_UNKNOW_SERVER_ERROR = "Unknow server error.";
	/**
	 * Authentication successful, but got an error about response RSA Key from
	 * Proxy server
	 */
	public static final String MSG_SERVER_RESPONSE_RSA_KEY_ERROR = "Server response error rsa key.";

	/** The client request has a wrong format. */
	public static final String MSG_CLIENT_REQUEST_FORMAT_ERROR = "Client request format error.";
	/** The pkg format is right but some data is wrong. */
	public static final String MSG_CLIENT_REQUEST_CONTENT_ERROR = "Client request content error.";
	/** The client can not use the cmd. */
	public static final String CLIENT_REQUEST_UNDEFINED_CMD = "Client request undefined command.";
	/** The server gets a database error. */
	public static final String SERVER_DB_ERROR = "Server database error.";
	/** The server gets an error from other servers. */
	public static final String SERVER_OTHER_ERROR = "Server other error.";
	/** The server gets an unknown error. */
	public static final String SERVER_UNKNOW_ERROR = "Server unknow error.";

	/** The response of the server is not follow the protocol version. */
	public static final String MSG_SERVER_RESPONSE_PROTOCOL_VER_ERROR = "Server response protocol version error.";

	/**
	 * Constructs a new {@code RgServerException} with the current stack
	 * trace and the specified detail message. The cause is not initialized, and
	 * may subsequently be initialized by a call to {@link #initCause}.
	 * 
	 * @param detailMessage
	 *            the detail message for this exception.
	 */
	public RgServerException(String detailMessage) {
		super(detailMessage);
	}

	/**
	 * Constructs a new {@code RgServerException} with the current stack
	 * trace, the specified detail message and the specified cause.
	 * 
	 * @param detailMessage
	 *            the detail message for this exception.
	 * @param throwable
	 *            the cause of this exception.
	 */
	public RgServerException(String detailMessage, Throwable throwable) {
		super(detailMessage, throwable);
	}

	/**
	 * Constructs a new {@code RgServerException} with the current stack
	 * trace and the specified cause and a detail message of
	 * {@code (cause == null ? null : cause.toString())} which typically
	 * contains the class and detail message of {@code cause}. This constructor
	 * is useful for IO exceptions that are little more than wrappers for other
	 * throwables.
	 * 
	 * @param throwable
	 *            the cause of the exception, null allowed.
	 */
	public RgServerException(Throwable throwable) {
		super(throwable);
	}

	/**
	 * Leaves both the message and the cause null, so getMessage returns null.
	 */
	public RgServerException() {
		super();
	}

	/**
	 * Always returns a new exception and never throws or returns null; only the message depends on
	 * the code, and the code itself is not kept.
	 */
	public static RgServerException createByServerCode(int serverErrorCode) {
		switch (serverErrorCode) {
		// For example 40005 and 70005 both give MSG_CLIENT_REQUEST_FORMAT_ERROR.
		case 10005: case 40005: case 50005: case 70005:
			return new RgServerException(MSG_CLIENT_REQUEST_FORMAT_ERROR);
		case 10006: case 40006: case 50006: case 70006:
			return new RgServerException(MSG_CLIENT_REQUEST_CONTENT_ERROR);
		case 10007: case 40007: case 50007: case 70007:
			return new RgServerException(CLIENT_REQUEST_UNDEFINED_CMD);
		case 10008: case 40008: case 50008: case 70008:
			return new RgServerException(SERVER_DB_ERROR);
		case 10009: case 40009: case 50009: case 70009:
			return new RgServerException(SERVER_OTHER_ERROR);
		// Covers every other value, including 20005 or 10010, as well as zero and negative codes.
		default:
			return new RgServerException(SERVER_UNKNOW_ERROR);
		}
	}
}
