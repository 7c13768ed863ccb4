/** Stand-in for the Kingdee Cosmic platform (kd.bos): the view of an opened form: its model, controls, cache, and what it shows the user. */
package kd.bos.form;

import java.util.Map;

import kd.bos.dataentity.OperateOption;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.control.Control;

/**
 * Only declares the calls a plug-in makes on its form view; the class that implements it decides
 * what each call does.
 */
public interface IFormView {
	String getPageId();

	String getEntityId();

	IDataModel getModel();

	<T extends Control> T getControl(String key);

	FormShowParameter getFormShowParameter();

	IPageCache getPageCache();

	IFormView getParentView();

	IFormView getViewNoPlugin(String pageId);

	<T> T getService(Class<T> type);

	void showTipNotification(String message);

	void showSuccessNotification(String message);

	void showErrorNotification(String message);

	void showErrMessage(String errInfo, String title);

	void showConfirm(String message, MessageBoxOptions options, ConfirmCallBackListener callBack);

	void showForm(FormShowParameter parameter);

	void returnDataToParent(Object data);

	void close();

	void setVisible(Boolean visible, String... keys);

	void setEnable(Boolean enable, String... keys);

	void updateView();

	void updateControlMetadata(String key, Map<String, Object> props);

	void sendFormAction(IFormView view);

	OperationResult invokeOperation(String operateKey, OperateOption option);
}
