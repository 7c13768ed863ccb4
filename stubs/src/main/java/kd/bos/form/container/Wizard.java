/** Stand-in for the Kingdee Cosmic platform (kd.bos): a wizard (step) container. */
package kd.bos.form.container;

import kd.bos.form.control.Control;

public class Wizard extends Control {
}
