/*
 * Checks a difference-analysis plan form before it is saved. Only the "save" operation runs
 * TdaUtils.volidModleData, which gets the view, the model and the event args, so it can act on the
 * save.
 */
package kd.ai.cvp.plugin.tda;

import kd.ai.cvp.utils.TdaUtils;
import kd.bos.base.AbstractBasePlugIn;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.FormOperate;

/**
 * 差异分析方案表单插件：保存前校验方案信息
 *
 **/
public class TdaPlanPlugin extends AbstractBasePlugIn {

	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs args) {
		super.beforeDoOperation(args);
		// The operation key comes from the FormOperate that is the event source. Other operations
		// pass through without any check.
		if ("save".equals(((FormOperate) args.getSource()).getOperateKey())) {
			TdaUtils.volidModleData(this.getView(), this.getModel(), args);
		}
	}

}
