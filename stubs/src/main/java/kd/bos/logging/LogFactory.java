/** Stand-in for the Kingdee Cosmic platform (kd.bos): the logger factory. */
package kd.bos.logging;

public final class LogFactory {
	private LogFactory() {
	}

	public static Log getLog(Class<?> type) {
		return new Log(type.getName());
	}
}
