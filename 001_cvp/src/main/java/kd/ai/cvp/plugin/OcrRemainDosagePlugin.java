/*
 * Fills a usage card before data binding. When the version or license allows unlimited use, it
 * shows the unlimited panel. Otherwise it computes remaining traffic from the licensed total and
 * the used count, and warns as usage nears the limit. After either branch it runs the data flush
 * task and a synchronous TIE result pull with the current request context. Any exception,
 * including one from those two tasks, shows an error notification and leaves the limited panel
 * visible.
 */
package kd.ai.cvp.plugin;

import com.alibaba.fastjson.JSON;

import java.util.EventObject;
import java.util.Map;

import kd.ai.cvp.task.TdaFlushDataExcutors;
import kd.ai.cvp.task.TiePullResultService;
import kd.ai.cvp.utils.LicenseDosageReqUtils;
import kd.bos.context.RequestContext;
import kd.bos.form.IFormView;
import kd.bos.form.control.Label;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.license.LicenseServiceHelper;

public class OcrRemainDosagePlugin extends AbstractFormPlugin {

    private static Log logger = LogFactory.getLog(OcrRemainDosagePlugin.class);
    private static String KEY_TOTAL_USED = "total";
    private static String KEY_REMAIN = "labelap";
    private static String KEY_TOTAL = "labelap2";
    private static String KEY_UNLIMIT = "flexpanelap4";
    private static String KEY_LIMIT = "flexpanelap3";

    @Override
    public void beforeBindData(EventObject e) {
        logger.info("开始查询剩余使用量卡片。。。");
        super.beforeBindData(e);
        IFormView view = this.getView();
        try {
            // 判断是否本地/公有云版本，如果是则不查剩余次数，否则采用流量许可的方式
            LicenseServiceHelper.checkPerformGroup("PROCVPRN").getHasLicense();// 本地版
            Boolean cvpr_License = LicenseServiceHelper.checkPerformGroup("PROCVPR").getHasLicense();// 私有云版
            Boolean cvpd_License = LicenseServiceHelper.checkPerformGroup("PROCVPD").getHasLicense();// 公有云版
            String version = LicenseServiceHelper.getProductVersion();// 试用版/正式版
            String pubTenantType = LicenseServiceHelper.getPubTenantType();// 环境类型
            boolean pubTenantType2 = Boolean.parseBoolean(pubTenantType);
            // 版本为 1.0，或环境类型与对应产品组许可相符时不限量
            if ("1.0".equalsIgnoreCase(version) || !(!pubTenantType2 || !cvpd_License)
                || !(pubTenantType2 || !cvpr_License)) {
                view.setVisible(Boolean.FALSE, new String[] {KEY_LIMIT});
                view.setVisible(Boolean.TRUE, new String[] {KEY_UNLIMIT});
            } else {

                // 其余情况按流量许可总量计算剩余次数
                int totalNumber = LicenseServiceHelper.getTotalNumber(506L);

                logger.info("流量许可。。。totalNumber:" + totalNumber);
                Map<String, Long> map = LicenseDosageReqUtils.queryLicenseRemainCount(view, true);
                // Stays 0 when the query returns null or an empty map, so the whole total shows as
                // remaining.
                long totalUsed = 0;
                if (map != null && map.size() > 0) {
                    logger.info("查询到的数量：" + JSON.toJSONString(map));
                    totalUsed = map.get(KEY_TOTAL_USED);
                }
                // 提醒
                this.remind(view, totalNumber, totalUsed);

                // Goes negative when usage exceeds the total; for example, total 1000 and used
                // 1200 shows -200.
                long remainTotal = totalNumber - totalUsed;

                Label remainLabel = (Label)this.getView().getControl(KEY_REMAIN);
                remainLabel.setText(String.valueOf(remainTotal));
                Label totalLabel = (Label)this.getView().getControl(KEY_TOTAL);
                totalLabel.setText(String.valueOf(totalNumber));

                view.setVisible(Boolean.FALSE, new String[] {KEY_UNLIMIT});
                view.setVisible(Boolean.TRUE, new String[] {KEY_LIMIT});
            }
            // 执行数据刷新任务
            TdaFlushDataExcutors.excuteTask(RequestContext.get());

            // 同步拉取下TIE的结果
            TiePullResultService.syncPullTieResult(RequestContext.get());
        } catch (Exception ex) {
            String msg = "查询剩余次数异常，请联系管理员";
            logger.error(msg + ex.getMessage(), ex);
            view.showErrorNotification(msg);
            // On failure the limited panel is shown with labels that this method never set.
            view.setVisible(Boolean.FALSE, new String[] {KEY_UNLIMIT});
            view.setVisible(Boolean.TRUE, new String[] {KEY_LIMIT});
        }
    }

    /**
     * 提醒
     */
    private void remind(IFormView view, int totalNumber, long totalUsed) {
        // Example with total 1000: used 950 passes both 1000 > 950 and 900 < 950, so the tip
        // shows; used 1000 or more gives the error; used 900 or less shows nothing.
        if (totalNumber > totalUsed && totalNumber * 0.9 < totalUsed) {
            // 已用量超过总量的 90% 但未用完
            view.showTipNotification("视觉识别服务当年订阅期内剩余用量不足（<10%），请及时加购流量。");
        } else if (totalNumber <= totalUsed) {
            // 已使用100%
            view.showErrorNotification("视觉识别服务用量已用完，请立即加购流量。");
        }
    }
}
