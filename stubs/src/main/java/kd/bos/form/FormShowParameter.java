/** Stand-in for the Kingdee Cosmic platform (kd.bos): the parameters a form is opened with (form id, custom params, open style, callback). */
package kd.bos.form;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.bill.OperationStatus;

/**
 * A plain holder of the settings a form is opened with. setCustomParams copies the given map, and
 * null gives an empty one. Nothing here sets the service or check-right app ids, so both stay
 * null.
 */
public class FormShowParameter {
	private String formId;
	private String pageId;
	private String parentPageId;
	private final OpenStyle openStyle = new OpenStyle();
	private Map<String, Object> customParams = new LinkedHashMap<>();
	private CloseCallBack closeCallBack;
	private String serviceAppId;
	private String checkRightAppId;
	private OperationStatus status = OperationStatus.ADDNEW;

	public String getFormId() {
		return formId;
	}

	public void setFormId(String formId) {
		this.formId = formId;
	}

	public String getPageId() {
		return pageId;
	}

	public void setPageId(String pageId) {
		this.pageId = pageId;
	}

	public String getParentPageId() {
		return parentPageId;
	}

	public void setParentPageId(String parentPageId) {
		this.parentPageId = parentPageId;
	}

	public OperationStatus getStatus() {
		return status;
	}

	public void setStatus(OperationStatus status) {
		this.status = status;
	}

	public OpenStyle getOpenStyle() {
		return openStyle;
	}

	@SuppressWarnings("unchecked")
	public <T> T getCustomParam(String key) {
		return (T) customParams.get(key);
	}

	public void setCustomParam(String key, Object value) {
		customParams.put(key, value);
	}

	public Map<String, Object> getCustomParams() {
		return customParams;
	}

	public void setCustomParams(Map<String, Object> params) {
		customParams = params == null ? new LinkedHashMap<>() : new LinkedHashMap<>(params);
	}

	public CloseCallBack getCloseCallBack() {
		return closeCallBack;
	}

	public void setCloseCallBack(CloseCallBack closeCallBack) {
		this.closeCallBack = closeCallBack;
	}

	public String getServiceAppId() {
		return serviceAppId;
	}

	public String getCheckRightAppId() {
		return checkRightAppId;
	}
}
