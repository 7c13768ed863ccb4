/** Stand-in for the Kingdee Cosmic platform (kd.bos): the button a user answered a message box with. */
package kd.bos.form;

public enum MessageBoxResult {
	OK, Cancel, Yes, No
}
