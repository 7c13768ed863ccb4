package kd.ai.cvp.core.ocr;

import kd.ai.cvp.entity.classifier.param.ClsRecParams;

/**
 * @see:文字识别接口
 */
public interface IRecognize {

    /**
     * @see:文字识别(里面只做识别和调用AI组件的处理逻辑)
     */
    String recognize(ClsRecParams params);
}
