/*
 * Opens the cvp_ie_info execution page when the "testinfoextract" operation is run on a row of the
 * extraction plan list. beforeDoOperation takes the focused row's key. getTestShowParameter adds
 * the plan's custom parameters to the base modal setup from getFormShowParameter. It also copies
 * the plan's businessconfig from cvp_ie_mouldplan. There is no separate existence query: a plan
 * that cannot be loaded raises KDBizException, which the catch shows as an error dialog and logs.
 */
package kd.ai.cvp.plugin.ie;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.operate.Donothing;
import kd.bos.exception.KDBizException;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.StyleCss;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class IeMouldInfoListPlugin extends AbstractListPlugin {

	private static Log LOGGER = LogFactory.getLog(IeMouldInfoListPlugin.class);

	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs args) {
		Object source = args.getSource();
		try {
			if(source instanceof Donothing) {
				Donothing donothing = (Donothing) source;
				ListSelectedRow listFocusRow = donothing.getListFocusRow();
				long primaryKeyValue = (Long) listFocusRow.getPrimaryKeyValue();

				// Every other operation key is ignored without a message.
				String operateKey = donothing.getOperateKey();

				// 操作-执行测试方案
				if("testinfoextract".equals(operateKey)) {
					// 文档信息提取方案列表-【执行】动作按钮 跳转至执行页面，页面标识：cvp_ie_info
					FormShowParameter showParameter = this.getTestShowParameter(primaryKeyValue);
					this.getView().showForm(showParameter);

				}
			}
		} catch (Exception e) {
			// 视图层打印异常信息
			this.getView().showErrMessage(e.getMessage(), ResManager.loadKDString("文档信息提取方案列表异常:", "IeMouldInfoListPlugin_0", "ai-cvp-plugin"));
			LOGGER.error(" 文档信息提取方案列表弹出 - 测试功能，异常", e);

		}
	}

	/**
	 * Sets the plan id, the operate type fixed to "ie_test_task" and an empty billid, then loads
	 * the plan to copy its businessconfig string; a null load throws KDBizException into
	 * beforeDoOperation's catch.
	 */
	private FormShowParameter getTestShowParameter(long pkValue) {
		FormShowParameter showParameter = getFormShowParameter();
		showParameter.setCustomParam("ie_plan_id", pkValue);
		showParameter.setCustomParam("ie_operate_type", "ie_test_task");
		showParameter.setCustomParam("billid", "");

		// 加载方案数据，获取其业务配置
		DynamicObject mouldObj = BusinessDataServiceHelper.loadSingle(pkValue, "cvp_ie_mouldplan");
		if(mouldObj == null) {
			throw new KDBizException("数据不存在，请稍后再试。");
		}
		showParameter.setCustomParam("businessconfig", mouldObj.getString("businessconfig"));

		return showParameter;
	}

	/**
	 * Builds the base parameter for form cvp_ie_info, shown as a modal dialog with width and
	 * height both set to 90%.
	 */
	private FormShowParameter getFormShowParameter() {
		FormShowParameter showParameter = new FormShowParameter();
		StyleCss styleCss = new StyleCss();
		styleCss.setWidth("90%");
		styleCss.setHeight("90%");
		showParameter.setFormId("cvp_ie_info");
		showParameter.getOpenStyle().setShowType(ShowType.Modal);
		showParameter.getOpenStyle().setInlineStyleCss(styleCss);
		return showParameter;
	}

}
