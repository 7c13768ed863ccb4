/*
 * When a new difference-analysis plan is created, sets its "number" field to "DOCDIFF-" followed
 * by the current time in epoch milliseconds. Any failure is shown as an error dialog and logged.
 */
package kd.ai.cvp.plugin.tda;

import java.util.Date;
import java.util.EventObject;

import kd.bos.base.AbstractBasePlugIn;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * 差异分析方案编码规则插件
 *
 **/
public class TdaPlanCodeRulePlugin extends AbstractBasePlugIn {

	private static Log log = LogFactory.getLog(TdaPlanCodeRulePlugin.class);

	@Override
	public void afterCreateNewData(EventObject e) {
		try {
			log.info("TdaPlanCodeRule operation start");
			// For example, a time of 1700000000000 ms gives the number "DOCDIFF-1700000000000".
			long number = new Date().getTime();
			this.getModel().setValue("number", "DOCDIFF-" + number);
			log.info("TdaPlanCodeRule operation end");
		} catch (Exception e1) {
			this.getView().showErrMessage(e1.getMessage(), ResManager.loadKDString("模板单据获取编码异常", "TdaPlanCodeRulePlugin_0", "ai-cvp-plugin"));
			log.error("TdaPlanCodeRule operation Exception:" + e1.getMessage(), e1);
		}
	}

}
