/** Stand-in for the Kingdee Cosmic platform (kd.bos): the options passed along with an operation. */
package kd.bos.dataentity;

public class OperateOption {
	public static OperateOption create() {
		return new OperateOption();
	}
}
