/** Stand-in for the Kingdee Cosmic platform (kd.bos): the heartbeat of a running import (nothing here watches it). */
package kd.bos.form.plugin.impt;

public class HeartBeat {
}
