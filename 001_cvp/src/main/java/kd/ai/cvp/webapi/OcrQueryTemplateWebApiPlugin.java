/*
 * Web API handler that lists the templates usable in the current tenant. It queries cvp_template
 * for id, number, name and description and copies each row into a TemplateInfoVO. The list is
 * returned inside an ApiResult. The request trace id tags the log lines and any error message.
 */
package kd.ai.cvp.webapi;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.ai.cvp.common.OcrCommon;
import kd.ai.cvp.common.OcrConstant;
import kd.ai.cvp.entity.webApi.TemplateInfoVO;
import kd.bos.bill.IBillWebApiPlugin;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.api.ApiResult;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class OcrQueryTemplateWebApiPlugin implements IBillWebApiPlugin {

    private static final Log log = LogFactory.getLog(OcrQueryTemplateWebApiPlugin.class);

    @Override
    public ApiResult doCustomService(Map<String, Object> params) {
        String traceId = RequestContext.get().getTraceId();
        ApiResult result = new ApiResult();
        log.info(traceId + " traceId-视觉识别开放平台API调用-查询当前租户下可用的模板 - start");
        try {

            final String selectFiles = "id,number,name,description";
            String[] isvalid = new String[]{OcrConstant.OCR_ISVALID_ONE, OcrConstant.OCR_ISVALID_TWO};
            QFilter filter1 = new QFilter("status", "=", "B").and("isvalid", "in", isvalid);
            QFilter filter2 = new QFilter("status", "=", "B").and("bindingdata", "=", OcrConstant.OCR_BINDINGDATA_N);
            // A row matches when status is "B" and either isvalid is one of the two constants or
            // bindingdata equals OCR_BINDINGDATA_N; the status test is repeated in both branches
            // because the OR joins two complete conditions.
            QFilter filter = filter1.or(filter2);

            final QFilter[] filters = new QFilter[]{filter};
            DynamicObjectCollection objs = QueryServiceHelper.query("cvp_template", selectFiles, filters);

            // Sized to the row count because each row adds exactly one VO; an empty query yields
            // an empty list and still a success result.
            List<TemplateInfoVO> templates = new ArrayList<>(objs.size());

            objs.stream().forEach(obj -> {
                TemplateInfoVO vo = new TemplateInfoVO();

                vo.setId(obj.getLong("id"));
                vo.setNumber(obj.getString("number"));
                vo.setName(obj.getString("name"));
                vo.setDescription(obj.getString("description"));

                templates.add(vo);
            });

            result.setSuccess(true);
            // "0" is the success code for this endpoint, unlike the OCR endpoint, which passes
            // through the algorithm's own code.
            result.setErrorCode("0");
            result.setMessage("请求成功");
            result.setData(templates);

            log.info(traceId + " traceId-视觉识别开放平台API调用-queryCurrenOcrTemplateInfo 查询当前租户下可用的模板  end- 结果: " + templates);

        } catch (Exception ex) {
            // Any failure, including a query error, is reported as PARAM_ERROR with the trace id
            // appended so the caller can match it to the log.
            result.setMessage(ex.getMessage() + " - traceId: " + traceId);
            result.setErrorCode(String.valueOf(OcrCommon.ResCode.PARAM_ERROR));
            result.setSuccess(false);
            log.error(traceId + " traceId-视觉识别开放平台自定义API调用,查询当前租户下可用的模板,操作异常: " + ex.getMessage(), ex);
        }
        return result;
    }

}
