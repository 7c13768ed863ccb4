/** Stand-in for the Kingdee Cosmic platform (kd.bos): a web-API plug-in (custom service and AI command entry points). */
package kd.bos.bill;

import java.util.Map;

import kd.bos.bill.events.AICommandEvent;
import kd.bos.entity.api.ApiResult;

public interface IBillWebApiPlugin {
	default ApiResult doCustomService(Map<String, Object> params) {
		return ApiResult.fail("not supported");
	}

	default void doAICommand(AICommandEvent e) {
		e.getResult().setSuccess(false);
		e.getResult().setMessage("not supported");
	}
}
