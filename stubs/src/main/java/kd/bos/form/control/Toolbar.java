/** Stand-in for the Kingdee Cosmic platform (kd.bos): a toolbar control (item clicks). */
package kd.bos.form.control;

public class Toolbar extends Control {
}
