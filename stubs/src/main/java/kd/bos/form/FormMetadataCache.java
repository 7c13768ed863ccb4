/** Stand-in for the Kingdee Cosmic platform (kd.bos): the cache of form configurations (a form's entity and caption). */
package kd.bos.form;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.servicehelper.MetadataServiceHelper;

public class FormMetadataCache {
	private FormMetadataCache() {
	}

	public static FormConfig getFormConfig(String formId) {
		LocaleString caption;
		try {
			caption = MetadataServiceHelper.getDataEntityType(formId).getDisplayName();
		} catch (RuntimeException e) {
			caption = null;
		}
		return new FormConfig(formId, caption != null ? caption : new LocaleString(formId));
	}
}
