package kd.ai.cvp.entity;

/**
 * 预置模板算法接口返回结果, 与算法通用返回结果结构相同(requestId, errorCode, description, data)
 */
public class OcrPersetAlgoResponseVO extends AlgoResultData {
}
