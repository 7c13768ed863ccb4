/** Stand-in for the Kingdee Cosmic platform (kd.bos): the type of a base-data entity (one with a number and a name). */
package kd.bos.entity;

public class BasedataEntityType extends MainEntityType {
	public BasedataEntityType(String name) {
		super(name);
	}

	public String getNameProperty() {
		return "name";
	}

}
