package kd.ai.cvp.core.op;

/**
 * 组合识别任务操作统一接口
 * 
 *
 */
public interface IClassifierOperate {

	
}
