/** Stand-in for the Kingdee Cosmic platform (kd.bos): the event in which a plug-in may supply the new data object of a form. */
package kd.bos.entity.datamodel.events;

import java.util.EventObject;

public class BizDataEventArgs extends EventObject {
	private static final long serialVersionUID = 1L;
	private Object dataEntity;

	public BizDataEventArgs(Object source) {
		super(source);
	}

	public Object getDataEntity() {
		return dataEntity;
	}

	public void setDataEntity(Object dataEntity) {
		this.dataEntity = dataEntity;
	}
}
