/*
 * Shared base for classifier operations. run converts target files into pages, classifies them
 * against the classifier's templates through ClassifierProxy, and merges the per-file results into
 * one ClsProcessResult. Subclasses set the page cap, storage type and operation name, and may
 * override how template information is loaded.
 */
package kd.ai.cvp.core.op;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.ai.cvp.common.Enum.StorageTypeEnum;
import kd.ai.cvp.core.cls.ClassifierProxy;
import kd.ai.cvp.entity.classifier.ClsAlgoResultData;
import kd.ai.cvp.entity.classifier.ClsFileInfo;
import kd.ai.cvp.entity.classifier.ClsInfo;
import kd.ai.cvp.entity.classifier.ClsProcessResult;
import kd.ai.cvp.entity.classifier.ClsTargetFile;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.BusinessDataServiceHelper;

import org.apache.commons.lang3.StringUtils;

/**
 * 对外服务的公共接口
 *
 */
public abstract class ClassifierOperateProxy implements IClassifierOperate {


	/**
     *
     * @param files 目标文件
     * @param classifierId 分类器ID
     * @return ClsProcessResult 任务执行结果
     */
	public ClsProcessResult run(List<ClsTargetFile> files, long classifierId) {
		//如果分类目标文件列表为空，则抛出报错信息
		if(!Objects.isNull(files) && !files.isEmpty()) {
			 // count totals the pages converted so far. Only the first min(files.size(), cap)
			 // files are ever looked at.
			 int count=0;
	    	 int execSize = Math.min(files.size(), covertPageMaxSize());
	    	 List<ClsInfo> classifierInfos=getClsInfos(classifierId);//返回组合识别器中的模版信息，列表形式存储
	    	 List<ClsFileInfo> converFiles=new ArrayList<ClsFileInfo>(execSize);//创建分类器文件结果集合（长度为文件个数）
	    	 ClsAlgoResultData resultData=new ClsAlgoResultData();//创建分类结果类
	    	 for(int i=0 ; i<execSize;i++) {
	    		 // Stops early once the page budget is used up. With a cap of 10, a first file
	    		 // converting into 7 pages leaves 3 for the second; if the second uses all 3,
	    		 // count reaches 10 and the third iteration returns what has been gathered.
	    		 if(count>=covertPageMaxSize()) {
	    			 return new ClsProcessResult(converFiles,resultData);//处理结果（分类器文件+分类结果）
	    		 }
	    		 ClsTargetFile f=files.get(i);
	    		 // The remaining page budget is passed as this file's page limit.
	    		 int covert = covertPageMaxSize()-count;
				 ClsProcessResult processResult=ClassifierProxy.execute(f.getStorageType(), f, classifierInfos,covert);
				 List<ClsFileInfo> clsFileInfos = processResult.getClsFileInfos();//转换后的分类文件信息
				 converFiles.addAll(clsFileInfos);//分类文件结果集合列表
				 List<ClsAlgoResultData.ClassifierInfo> clsSuccess = processResult.getClsResult().getClsSuccess();//成功的分类结果集合
				 List<ClsAlgoResultData.ClassifierInfo>  clsFailure= processResult.getClsResult().getClsFailure();//失败的分类结果集合
				 // A null success or failure list from one file is skipped, and non-null lists are
				 // appended in file order.
				 if(Objects.nonNull(clsFailure)) {
					 resultData.getClsFailure().addAll(clsFailure);
				 }
				 if(Objects.nonNull(clsSuccess)) {
					 resultData.getClsSuccess().addAll(processResult.getClsResult().getClsSuccess());
				 }
				 count=count+clsFileInfos.size();
	    	 }
	    	 return new ClsProcessResult(converFiles,resultData);
		}else {
			// A null or empty file list throws here, before any template lookup.
			throw new KDBizException(ResManager.loadKDString("文件参数为空，请重新上传需要分类的文件", "TdaEntityOperate_1","ai-cvp-plugin", new Object[0]));
		}

	}

	/**
	 * Loads the classifier record and builds one ClsInfo per template entry. The number and
	 * algorithm ID come from the referenced cvp_template, and the row's keyword text is split on
	 * commas; blank text gives an empty keyword array.
	 */
	protected List<ClsInfo> getClsInfos(long classifierId){
		//加载分类器下的模版信息
		DynamicObject clsIngo = BusinessDataServiceHelper.loadSingle(classifierId, "cvp_cls_info");
		DynamicObjectCollection tInfos = clsIngo.getDynamicObjectCollection("template_infos");
		return tInfos.stream().map(o-> {
			DynamicObject row = (DynamicObject)o.get("included_template");
			Object tId = row.getPkValue();// 模版ID
			DynamicObject t = BusinessDataServiceHelper.loadSingle(tId, "cvp_template");
			String templateNum = t.getString("number");// 模版编码
			String ocrId = t.getString("algoid");// ocrID
			String keywordStr = o.getString("keyoword");
			String[] keywords;
			if(StringUtils.isNotBlank(keywordStr)) {
				keywordStr = new String(keywordStr.getBytes(StandardCharsets.UTF_8), StandardCharsets.UTF_8);
				keywords = keywordStr.split(",");
			}else {
				keywords = new String[] {};
			}
			return new ClsInfo(String.valueOf(tId),ocrId,templateNum,keywords);
		}).collect(Collectors.toList());
	}


	 /**
     *处理的单据最大页数
     */
	protected abstract int covertPageMaxSize();
	/**
     *存储类型
     */
	protected abstract StorageTypeEnum getStorageType();	    
    
    protected abstract String getOperateName();
    
    

}
