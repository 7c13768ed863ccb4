/*
 * Saves a batch of classification target files as a new classification task and then starts task
 * execution, instead of classifying them during the call. operate fills one cvp_classifier_task
 * object and its file rows, saves it, and triggers execution. The overrides supply the page cap,
 * storage type and localized operation name that the shared base class expects.
 */
package kd.ai.cvp.core.op;

import java.util.List;
import java.util.Objects;

import kd.ai.cvp.common.Enum.StorageTypeEnum;
import kd.ai.cvp.entity.classifier.ClsTargetFile;
import kd.ai.cvp.task.cls.ClassifierService;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 组合识别业务操作服务类
 *
 */
public class ClassifierOperateFormal extends ClassifierOperateProxy {

	private static Log LOGGER = LogFactory.getLog(ClassifierOperateFormal.class);

	private final static String systemType="ai-cvp-plugin";

	/**
	 * Returns true whenever it completes. A null list throws with the operation name as prefix,
	 * while an empty list still saves a task with no file rows.
	 */
	public boolean operate(List<ClsTargetFile> files, String bussinessBillId, long classifierId){
		if(Objects.isNull(files)){
			throw new KDBizException(String.format("%s，分类目标文件为空",this.getOperateName()));
		}
		DynamicObject clsTask= ORM.create().newDynamicObject("cvp_classifier_task");//创建分类任务实体
		DynamicObjectCollection clsFileInfos=clsTask.getDynamicObjectCollection("cvp_cls_original_info");//转换后的分类图片信息实体
		clsTask.set("billid",bussinessBillId);
		clsTask.set("classifierid",classifierId);
		clsTask.set("billstatus","new");
		files.forEach(f->{//分类目标文件迭代循环
			DynamicObject clsFileInfo = clsFileInfos.addNew();
			clsFileInfo.set("filename",f.getFileName());//文件名称
			clsFileInfo.set("filetype",f.getFileType());
			clsFileInfo.set("filepath",f.getUrl());//文件路径
			clsFileInfo.set("filesize",f.getFileSize());//文件大小
			clsFileInfo.set("storagetype",StorageTypeEnum.ATTACHMENT.getStorageType());//文件存储类型
			// Each row starts in the await state and is marked as attachment storage, whatever
			// storage type the incoming file carries.
			clsFileInfo.set("clstype","await");//文件任务状态为待分类
		});
		// The task is saved before execution is triggered, so the new task and its await rows are
		// already stored when execution starts.
		SaveServiceHelper.save(new DynamicObject[]{clsTask});
		// 触发分类任务执行
		ClassifierService.excuteTask();
		return true;
	}

	public final static ClassifierOperateFormal instance = new ClassifierOperateFormal();// 组合识别业务操作对象
	@Override
	protected int covertPageMaxSize() {
		return 10;
	}


	@Override
	protected StorageTypeEnum getStorageType() {
		return StorageTypeEnum.ATTACHMENT;
	}


	@Override
	protected String getOperateName() {
		return ResManager.loadKDString("【组合识别-操作服务】", "ClassifierOperateTest_0", systemType, new Object[0]);
	}

	    }
