package com.zaltanex.android.api;

/**
 * An error reported by the server (its code and message), or raised locally with kNoDirtyDataError.
 */
public class NirvanaWebServiceException extends Exception {

	private static final long serialVersionUID = 1L;

	/** Sent by the server when the authentication token is unknown or ended. */
	public static final int kInvalidTokenCode = 401;

	/** Raised locally when there is nothing to push; the server never sends it. */
	public static final int kNoDirtyDataError = -1;

	private final int code;

	public NirvanaWebServiceException(int code, String message) {
		super(message);
		this.code = code;
	}

	public int getCode() {
		return code;
	}
}
