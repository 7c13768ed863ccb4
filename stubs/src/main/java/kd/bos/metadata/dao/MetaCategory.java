/** Stand-in for the Kingdee Cosmic platform (kd.bos): the kinds of design metadata. */
package kd.bos.metadata.dao;

public enum MetaCategory {
	Form
}
