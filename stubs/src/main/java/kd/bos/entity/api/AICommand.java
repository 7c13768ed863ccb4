/** Stand-in for the Kingdee Cosmic platform (kd.bos): an AI command sent to a web-API plug-in (its parameters). */
package kd.bos.entity.api;

import java.util.LinkedHashMap;
import java.util.Map;

public class AICommand {
	private final Map<String, Object> parameter;

	public AICommand(Map<String, Object> parameter) {
		this.parameter = parameter == null ? new LinkedHashMap<>() : parameter;
	}

	public Map<String, Object> getParameter() {
		return parameter;
	}
}
