/** Stand-in for the Kingdee Cosmic platform (kd.bos): the event an AI command raises on a web-API plug-in. */
package kd.bos.bill.events;

import kd.bos.entity.api.AICommand;
import kd.bos.entity.api.ApiResult;

public class AICommandEvent {
	private final AICommand command;
	private final ApiResult result = new ApiResult();

	public AICommandEvent(AICommand command) {
		this.command = command;
	}

	public AICommand getCommand() {
		return command;
	}

	public ApiResult getResult() {
		return result;
	}
}
