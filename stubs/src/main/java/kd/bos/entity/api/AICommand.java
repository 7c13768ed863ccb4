/** Stand-in for the Kingdee Cosmic platform (kd.bos): an AI command sent to a web-API plug-in (its parameters). */
package kd.bos.entity.api;

import java.util.LinkedHashMap;
import java.util.Map;

public class AICommand {
	private final String name;
	private final Map<String, Object> parameter;

	public AICommand(String name, Map<String, Object> parameter) {
		this.name = name;
		this.parameter = parameter == null ? new LinkedHashMap<>() : parameter;
	}

	public String getName() {
		return name;
	}

	public Map<String, Object> getParameter() {
		return parameter;
	}
}
