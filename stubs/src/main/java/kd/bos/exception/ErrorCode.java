/** Stand-in for the Kingdee Cosmic platform (kd.bos): an error code with its message pattern ({0}, {1}... for arguments). */
package kd.bos.exception;

public class ErrorCode {
	private final String code;
	private final String message;

	public ErrorCode(String code, String message) {
		this.code = code;
		this.message = message;
	}

	public String getMessage() {
		return message;
	}

	@Override
	public String toString() {
		return code + ":" + message;
	}
}
