/**
 * Stand-in for the Kingdee Cosmic platform (kd.bos): a logger. Writes to stderr at or above the level named by the
 * system property {@code cvp.log.level} (off, error, warn, info, debug; default off, i.e. quiet).
 * "{}" placeholders take the arguments in turn; a trailing Throwable is printed with its stack.
 */
package kd.bos.logging;

import java.io.PrintStream;
import java.time.LocalTime;
import java.util.Locale;

public final class Log {
	private static final String[] LEVELS = {"off", "error", "warn", "info", "debug"};
	private final String name;

	Log(String name) {
		this.name = name;
	}

	public void error(String msg, Object... args) {
		write(1, msg, args);
	}

	public void warn(String msg, Object... args) {
		write(2, msg, args);
	}

	public void info(String msg, Object... args) {
		write(3, msg, args);
	}

	public void debug(String msg, Object... args) {
		write(4, msg, args);
	}

	private static boolean enabled(int level) {
		String p = System.getProperty("cvp.log.level", "off").toLowerCase(Locale.ROOT);
		for (int i = 0; i < LEVELS.length; i++) {
			if (LEVELS[i].equals(p)) {
				return level <= i;
			}
		}
		return false;
	}

	private void write(int level, String msg, Object... args) {
		if (!enabled(level)) {
			return;
		}
		StringBuilder sb = new StringBuilder(String.valueOf(msg));
		Throwable t = null;
		int n = args == null ? 0 : args.length;
		if (n > 0 && args[n - 1] instanceof Throwable) {
			t = (Throwable) args[--n];
		}
		for (int i = 0, at = 0; i < n; i++) {
			at = sb.indexOf("{}", at);
			if (at < 0) {
				break;
			}
			String v = String.valueOf(args[i]);
			sb.replace(at, at + 2, v);
			at += v.length();
		}
		PrintStream err = System.err;
		synchronized (err) {
			err.println(LocalTime.now() + " " + LEVELS[level].toUpperCase(Locale.ROOT) + " [" + Thread.currentThread().getName() + "] " + name + " - " + sb);
			if (t != null) {
				t.printStackTrace(err);
			}
		}
	}
}
