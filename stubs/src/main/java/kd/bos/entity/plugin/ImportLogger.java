/** Stand-in for the Kingdee Cosmic platform (kd.bos): the log of one imported file: messages by row and the count of failed rows. */
package kd.bos.entity.plugin;

import java.util.ArrayList;
import java.util.List;

public class ImportLogger {
	private final List<String> logs = new ArrayList<>();
	private int failed;

	public synchronized ImportLogger log(Integer rowNum, String message) {
		logs.add("row " + rowNum + ": " + message);
		return this;
	}

	public synchronized ImportLogger fail() {
		failed++;
		return this;
	}

	public synchronized List<String> getLogs() {
		return new ArrayList<>(logs);
	}

	public synchronized int getFailed() {
		return failed;
	}
}
