/** Stand-in for the Kingdee Cosmic platform (kd.bos): how a form is opened (modal, new tab ...). */
package kd.bos.form;

public enum ShowType {
	Modal, MainNewTabPage
}
