/*
 * Runs a step-by-step template wizard whose steps are the items of the "guidecontent" tab. Clicks
 * on btnnext and btnprev are handled by the current guide step. The template info step is
 * validated and saved at once. The reference and distinguish steps instead send a command to a
 * custom control, and that control answers through customEvent, which stores the returned data and
 * only then advances. next() and previous() move the active tab one item either way; next() will
 * not move while the template image or name is empty, and on the last item it asks whether to
 * close, which confirmCallBack handles. Validation and saving are done by a new OcrTemplatePlugin
 * made in each handler, working on this form's model.
 */
package kd.ai.cvp.plugin;

import java.util.EventObject;
import java.util.UUID;

import kd.ai.cvp.common.OcrConstant;
import kd.ai.cvp.entity.CvpResultData;
import kd.ai.cvp.utils.OcrControlUtils;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.IConfirmCallBack;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.container.Tab;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.StringUtils;

/**
 * 模板页签导航插件
 *
 * @ClassName OcrWizardPlugin
 **/
public class OcrWizardPlugin extends AbstractFormPlugin implements ClickListener, IConfirmCallBack {
    private static Log log = LogFactory.getLog(OcrTemplatePlugin.class);

    /**
     * Control keys shown or hidden by showTestImageButtons once distinguish data has been saved.
     */
    private static String KEY_TESTIMAGEAP = "testimageap";

    private static String KEY_BTNIMAGETESTAGAIN ="btnimagetestagain";

    private static String KEY_TESTLABELAP ="testlabelap";


    @Override
    public void initialize() {

        // Only these two buttons are routed to click; its switch dispatches on exactly these keys.
        this.addClickListeners("btnnext", "btnprev");
    }

    @Override
    public void customEvent(CustomEventArgs e) {
        try {
            IFormView view = this.getView();
            IDataModel model = this.getModel();

            // The event name says which command the custom control is answering, and args is the
            // control's payload, passed as a string to the template plugin's save methods.
            String eventName = e.getEventName();
            String args = e.getEventArgs();
            log.info("控件放回参数: args:" + args);
            OcrTemplatePlugin templatePlugin = new OcrTemplatePlugin();
            // The step is read before saving, so the wizard advances only if the user is still on
            // the step that sent the command.
            String currenGuideKey = OcrControlUtils.getGuideCurrenName(view);
            // bnextReference is the command that click pushes to customrenfence, so this branch is
            // the second half of pressing next on the reference step.
            if ("bnextReference".equals(eventName)) {
                templatePlugin.saveRenfence(args, model);
                if ("renfencefiled".equals(currenGuideKey)) {
                    this.next();
                }
            } else if ("bnextDistinguish".equals(eventName)) {
                templatePlugin.saveDistinguishInfo(args, model);
                // After the distinguish info is stored, the save button and the test image area
                // become visible for the following steps.
                this.getView().setVisible(Boolean.TRUE, "btnsave");
                showTestImageButtons();
                if ("distinguishfiled".equals(currenGuideKey)) {
                    this.next();
                }
            }
        } catch (Exception ex) {
            // Any failure while saving is shown as an error dialog and logged; next() is skipped,
            // so the wizard stays on the current step.
            this.getView().showErrMessage(ex.getMessage(), ResManager.loadKDString("信息变更校验异常", "OcrWizardPlugin_5", "ai-cvp-plugin"));
            log.error("控件数据校验异常: " + ex.getMessage(), ex);
        }
    }

    /**
     * 图片控制按钮显示
     */
    private void showTestImageButtons() {
        IFormView view = this.getView();
        // With testimgpath null or blank, the retest button is hidden and the label shown; with
        // any non-blank path it is the other way round.
        Object value = this.getModel().getValue("testimgpath");
        view.setVisible(Boolean.TRUE,KEY_TESTIMAGEAP);
        if (value == null || StringUtils.isEmpty(value.toString())) {
            view.setVisible(Boolean.FALSE, KEY_BTNIMAGETESTAGAIN);
            view.setVisible(Boolean.TRUE, KEY_TESTLABELAP);
        } else {
            view.setVisible(Boolean.TRUE, KEY_BTNIMAGETESTAGAIN);
            view.setVisible(Boolean.FALSE, KEY_TESTLABELAP);
        }
    }


    public void click(EventObject evt) {

        try {
            String key = ((Control) evt.getSource()).getKey();
            IFormView view = getView();
            IDataModel model = this.getModel();

            String currenGuideKey = OcrControlUtils.getGuideCurrenName(view);
            OcrTemplatePlugin templatePlugin = new OcrTemplatePlugin();

            switch (key) {
                case "btnnext":
                    // On the template info step, saving and advancing happen only when the
                    // validation code equals OCR_RESULT_OK; otherwise its message is shown and the
                    // step is unchanged.
                    if ("templateinfo".equals(currenGuideKey)) {
                        CvpResultData cvpResultData = templatePlugin.volidTemplateInfo(model);
                        if (OcrConstant.OCR_RESULT_OK.equals(cvpResultData.getCode())) {
                            templatePlugin.save(view, model);
                            this.next();
                        } else {
                            view.showTipNotification(cvpResultData.getMessage());
                        }

                    } else if ("renfencefiled".equals(currenGuideKey)) {
                        // This step does not advance here: a fresh random UUID goes to the custom
                        // control under the bnextReference command, so each press carries a
                        // different value, and customEvent does the save and the move.
                        OcrControlUtils.setCustomcontrolData(view, "customrenfence", "bnextReference", UUID.randomUUID());

                    } else if ("distinguishfiled".equals(currenGuideKey)) {
                        OcrControlUtils.setCustomcontrolData(view, "customdistinguish", "bnextDistinguish", UUID.randomUUID());

                    } else if ("templatetest".equals(currenGuideKey)) {
                        // The test step advances without saving anything.
                        this.next();
                    }

                    break;
                case "btnprev":

                    if ("renfencefiled".equals(currenGuideKey)) {
                        // Going back from the reference or distinguish step saves first; going
                        // back from the complete step hides the save button that the distinguish
                        // step made visible.
                        templatePlugin.save(view, model);
                    } else if ("distinguishfiled".equals(currenGuideKey)) {
                        templatePlugin.save(view, model);
                    } else if ("templatecomplete".equals(currenGuideKey)) {
                        view.setVisible(Boolean.FALSE, "btnsave");
                    }

                    this.previous();
                    break;
                default:
                    this.getView().showTipNotification(ResManager.loadKDString("操作不存在", "OcrWizardPlugin_3", "ai-cvp-plugin"));
                    break;
            }
            // Runs after every branch, so navigation leaves the model flagged as unchanged and the
            // cache updated.
            model.setDataChanged(false);
            model.updateCache();

        } catch (Exception e) {
            this.getView().showErrMessage(e.getMessage(), ResManager.loadKDString("模板操作按钮区异常", "OcrWizardPlugin_2", "ai-cvp-plugin"));

            log.error("模板页签操作按钮区异常, 异常信息：" + e.getMessage(), e);
        }

    }


    @Override
    public void confirmCallBack(MessageBoxClosedEvent e) {
        IFormView view = this.getView();
        // exitGuideCallBack is the confirm raised by next() on the last tab item; only Yes closes
        // the form.
        if ("exitGuideCallBack".equals(e.getCallBackId()) && MessageBoxResult.Yes.equals(e.getResult())) {
            view.close();
        }

        if ("tempSaveCallBack".equals(e.getCallBackId()) && MessageBoxResult.Yes.equals(e.getResult())) {
            OcrTemplatePlugin ocrTemplatePlugin = new OcrTemplatePlugin();
            // On Yes, the data is saved; an OK code shows the success message and advances, an
            // error code shows the message, and any other code shows nothing.
            CvpResultData cvpResultData = ocrTemplatePlugin.save(view, this.getModel());
            String code = cvpResultData.getCode();
            String message = cvpResultData.getMessage();
            if (OcrConstant.OCR_RESULT_OK.equals(code)) {
                view.showSuccessNotification(cvpResultData.getMessage());
                this.next();
            } else if (OcrConstant.OCR_RESULT_ERROR.equals(code)) {
                view.showTipNotification(message);
            }

        } else if ("tempSaveCallBack".equals(e.getCallBackId()) && MessageBoxResult.No.equals(e.getResult())) {
            // On No, the user is reminded to save, and the wizard stays where it is.
            view.showTipNotification(ResManager.loadKDString("数据已变更,请先点击保存!", "OcrWizardPlugin_4", "ai-cvp-plugin"));
        }
    }

    private void next() {
        IFormView view = this.getView();
        Tab tab = (Tab) view.getControl("guidecontent");

        IDataModel model = this.getModel();
        String url = (String) model.getValue("templateimg");
        // Both checks return silently, so pressing next with no template image or an empty name
        // does nothing visible.
        if (StringUtils.isEmpty(url)){ // 判断模板图片是否为空
            return;
        }
        OrmLocaleValue ftempname = (OrmLocaleValue) this.getModel().getValue("name");
        // The name is a locale value, and size counts its language entries, so zero means no name
        // in any language.
        int size = ftempname.size();
        if (size ==0){ // 模板名称是否为空
            return;
        }

        // step tab item

        String currentTab = tab.getCurrentTab();
        for (int i = 0; i < tab.getItems().size(); i++) {
            // This last-item test does not depend on i, so it decides on the first pass. Example:
            // with items A, B, C and current C, the exit confirm appears; with current B, the loop
            // reaches i=1 and activates C.
            if (currentTab.equals(tab.getItems().get(tab.getItems().size() - 1).getKey())) {
                view.showConfirm(ResManager.loadKDString("向导已完成，是否退出本页?", "OcrWizardPlugin_0", "ai-cvp-plugin"),
                        MessageBoxOptions.YesNo, new ConfirmCallBackListener("exitGuideCallBack"));
                break;
            }
            Control control = tab.getItems().get(i);

            if (control.getKey().equals(currentTab)) {
                // i+1 is always in range, because the last item was already caught by the check
                // above.
                tab.activeTab(tab.getItems().get(i + 1).getKey());
                break;
            }
        }

    }

    private void previous() {
        IFormView view = this.getView();
        Tab tab = (Tab) view.getControl("guidecontent");
        // step tab item

        String currentTab = tab.getCurrentTab();
        for (int i = 0; i < tab.getItems().size(); i++) {
            // Mirrors next(): on the first item only a tip is shown. Otherwise the first pass
            // cannot match at i=0, so i-1 is never negative; with items A, B, C and current C, i=2
            // activates B.
            if (currentTab.equals(tab.getItems().get(0).getKey())) {
                this.getView().showTipNotification(ResManager.loadKDString("当前页面为第一页！", "OcrWizardPlugin_1", "ai-cvp-plugin"));
                break;
            }
            Control control = tab.getItems().get(i);
            if (control.getKey().equals(currentTab)) {
                tab.activeTab(tab.getItems().get(i - 1).getKey());
                break;
            }
        }
    }

}
