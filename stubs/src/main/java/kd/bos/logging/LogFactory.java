package kd.bos.logging;

/** Stand-in for the Kingdee Cosmic platform (kd.bos): the logger factory. */
public final class LogFactory {
	private LogFactory() {
	}

	public static Log getLog(Class<?> type) {
		return new Log(type.getName());
	}

	public static Log getLog(String name) {
		return new Log(name);
	}
}
