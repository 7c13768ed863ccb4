/** Stand-in for the Kingdee Cosmic platform (kd.bos): the heartbeat of a running import (time of the last sign of life). */
package kd.bos.form.plugin.impt;

public class HeartBeat {
	private volatile long last = System.currentTimeMillis();

	public void beat() {
		last = System.currentTimeMillis();
	}

	public long getLast() {
		return last;
	}
}
