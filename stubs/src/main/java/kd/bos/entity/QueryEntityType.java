/** Stand-in for the Kingdee Cosmic platform (kd.bos): an entity type used for queries, built over a main entity type. */
package kd.bos.entity;

public class QueryEntityType extends MainEntityType {
	private final MainEntityType mainEntityType;

	public QueryEntityType(MainEntityType mainEntityType) {
		super(mainEntityType.getName());
		this.mainEntityType = mainEntityType;
	}

	public MainEntityType getMainEntityType() {
		return mainEntityType;
	}
}
