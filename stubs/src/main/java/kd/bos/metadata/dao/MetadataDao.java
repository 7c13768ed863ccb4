/**
 * Stand-in for the Kingdee Cosmic platform (kd.bos): reads design metadata. A form's id is its number; its runtime
 * metadata lists an attachment panel for each panel key that the form's attachments (bos_attachment) name.
 */
package kd.bos.metadata.dao;

import kd.bos.metadata.form.FormMetadata;
import kd.bos.metadata.form.control.AttachmentPanelAp;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class MetadataDao {
	private MetadataDao() {
	}

	public static String getIdByNumber(String number, MetaCategory category) {
		return number;
	}

	public static Object readRuntimeMeta(String id, MetaCategory category) {
		FormMetadata meta = new FormMetadata();
		QueryServiceHelper.query("bos_attachment", "attachmentpanel", new QFilter[] {new QFilter("billtype", "=", id)}, "attachmentpanel")
				.stream().map(o -> o.getString("attachmentpanel")).filter(k -> k != null && !k.trim().isEmpty()).distinct()
				.forEach(k -> meta.getItems().add(new AttachmentPanelAp(k, k)));
		return meta;
	}
}
