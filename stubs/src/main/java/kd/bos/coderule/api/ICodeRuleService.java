/** Stand-in for the Kingdee Cosmic platform (kd.bos): the coding-rule service giving bill numbers. */
package kd.bos.coderule.api;

import kd.bos.dataentity.entity.DynamicObject;

public interface ICodeRuleService {
	String getNumber(String entityNumber, DynamicObject dataEntity, String orgId);
}
