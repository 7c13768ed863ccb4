/**
 * Stand-in for the Kingdee Cosmic platform (kd.bos): the platform's runtime exception carrying an {@link ErrorCode};
 * the message is the code's pattern filled with the arguments, a trailing Throwable argument becomes the cause.
 */
package kd.bos.exception;

import java.text.MessageFormat;
import java.util.Arrays;

public class KDException extends RuntimeException {
	public KDException(ErrorCode errorCode, Object... args) {
		this(null, errorCode, args);
	}

	public KDException(Throwable cause, ErrorCode errorCode, Object... args) {
		super(format(errorCode, args), cause != null ? cause : lastThrowable(args));
	}

	public KDException(String message) {
		super(message);
	}

	private static Throwable lastThrowable(Object[] args) {
		return args != null && args.length > 0 && args[args.length - 1] instanceof Throwable ? (Throwable) args[args.length - 1] : null;
	}

	private static String format(ErrorCode code, Object[] args) {
		String pattern = code == null ? null : code.getMessage();
		if (pattern == null || args == null || args.length == 0) {
			return pattern == null ? null : pattern.replace("{0}", "").trim();
		}
		Object[] shown = Arrays.stream(args).map(a -> a instanceof Throwable ? ((Throwable) a).getMessage() : a).toArray();
		try {
			return MessageFormat.format(pattern, shown);
		} catch (IllegalArgumentException e) {
			return pattern + " " + Arrays.toString(shown);
		}
	}
}
