/** Stand-in for the Kingdee Cosmic platform (kd.bos): a button control. */
package kd.bos.form.control;

public class Button extends Control {
}
