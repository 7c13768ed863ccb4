/*
 * Gates visual-recognition calls on license groups and, for the metered group, on the remaining
 * usage quota, then settles that usage after the call. checkLicense and checkLicenseAndDosage
 * decide whether a call may go ahead: validLicense picks the group that applies from the
 * public/private cloud flag, and only the metered group leads to a usage query against the
 * counting service for the current subscription period. For reservations, checkDosageLicense takes
 * a per-tenant, per-product lock and preuseHandle adds the call count to an "ai-cvp" app cache.
 * After the call, ensureCallNumToAlgo or ensureCallNumToAlgoAsync reports the usage and
 * clearPresetNumInCache subtracts that reservation again. The cache holds one running total per
 * tenant, product and tenant name, plus a per-request entry under countKey (a traceId), which can
 * also be reached through a task-id key. checkLicense must therefore run with a key before the
 * matching ensure call.
 */
package kd.ai.cvp.utils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import kd.ai.cvp.common.Enum.LicenseCountServiceNameEnum;
import kd.ai.cvp.common.Enum.SourceTypeEnum;
import kd.ai.cvp.entity.AlgoResultData;
import kd.ai.cvp.entity.license.LicenseApiInfoVO;
import kd.ai.cvp.entity.license.LicenseCallDosageModel;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dlock.DLock;
import kd.bos.entity.cache.AppCache;
import kd.bos.entity.cache.IAppCache;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.form.IFormView;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.license.LicenseServiceHelper;
import kd.bos.util.StringUtils;

import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;

/**
 * 视觉识别服务许可校验及流量计数工具
 */
public class LicenseUtils {

	/**
	 * Only static helpers; instances are never created.
	 */
	private LicenseUtils() {
	}

	/**
	 * 日志
	 */
	private static Log LOGGER = LogFactory.getLog(LicenseUtils.class);

	/**
	 * Map key under which prepareParam stores the quota total; checkDosageLicense reads it back.
	 */
	private static final String TOTALNUMBER = "totalNumber";

	/**
	 * Map key for the usage count that prepareParam stores after the service query.
	 */
	private static final String USEDNUM = "usedNum";

	/**
	 * Name of the app cache that every reservation read and write in this class goes through.
	 */
	private static final String APPNAME = "ai-cvp";

	/**
	 * Missing-license error code; prepareParam derives 40002 (NO_AUTHORITY + 1) and 40004
	 * (NO_AUTHORITY + 3) from it.
	 */
	private static final int NO_AUTHORITY = 40001;

	/**
	 * 校验授权-和流量
	 * 
	 * @param view 视图
	 * @return boolean
	 */
	public static boolean checkLicenseAndDosage(IFormView view) {
		boolean cvprn_License = LicenseServiceHelper.checkPerformGroup("PROCVPRN").getHasLicense();
		boolean cvpr_License = LicenseServiceHelper.checkPerformGroup("PROCVPR").getHasLicense();
		boolean cvpd_License = LicenseServiceHelper.checkPerformGroup("PROCVPD").getHasLicense();
		String productVersion = LicenseServiceHelper.getProductVersion();
		// validLicense throws when the cloud flag is empty, so this page-level check can fail with
		// an exception rather than a tip.
		boolean hasLicense = validLicense(productVersion, cvprn_License, cvpd_License, cvpr_License);
		if (!hasLicense) {
			String message = ResManager.loadKDString("未获得视觉识别服务许可，请先购买。", "LicenseUtils_0", "ai-cvp-common", new Object[0]);
			String format = String.format("traceid:%s,errorCode:%s,errorMsg:%s", RequestContext.get().getTraceId(), NO_AUTHORITY, message);
			LOGGER.error("视觉识别服务许可，操作请求信息: " + format);
			view.showTipNotification(message);
			return false;
		}
		String pubTenantType = LicenseServiceHelper.getPubTenantType();
		boolean envStatus = Boolean.parseBoolean(pubTenantType);
		// Unlimited cases that need no quota: version "1.0", public cloud with PROCVPD, or private
		// cloud with PROCVPR. For example, envStatus true with cvpd_License true returns here
		// without querying usage.
		if ("1.0".equalsIgnoreCase(productVersion) || envStatus && cvpd_License || !envStatus && cvpr_License) {
			return true;
		}
		// 若是流量许可 查询流量额度
		boolean hasDosageLicense = true;
		// Only the metered group leads to the usage query; otherwise hasDosageLicense keeps its
		// default of true.
		if (cvprn_License) {
			LOGGER.info("许可流量版校验用量。。");
			hasDosageLicense = checkLicenseDosage(view);
		}
		return hasDosageLicense;
	}

	/**
	 * 根据版本校验
	 * 
	 * @return boolean
	 */
	public static boolean checkHasRDLicense() {
		boolean cvpr_License = LicenseServiceHelper.checkPerformGroup("PROCVPR").getHasLicense();
		boolean cvpd_License = LicenseServiceHelper.checkPerformGroup("PROCVPD").getHasLicense();
		String productVersion = LicenseServiceHelper.getProductVersion();
		String pubTenantType = LicenseServiceHelper.getPubTenantType();
		boolean envStatus = Boolean.parseBoolean(pubTenantType);
		// Same unlimited test as in checkLicenseAndDosage but without the metered group; true
		// means no quota applies. checkLicense and the ensure methods use it to skip all counting.
		return "1.0".equalsIgnoreCase(productVersion) || envStatus && cvpd_License || !envStatus && cvpr_License;
	}

	/**
	 * 校验页面许可
	 * 
	 * @param view view
	 * @return 许可校验结果
	 */
	private static boolean checkLicenseDosage(IFormView view) {
		// Quota total for the metered group, compared below against usage in the current period.
		int totalNumber = LicenseServiceHelper.getTotalNumber(506L);
		LOGGER.info(String.format("许可总量：%s", totalNumber));
		// An empty map (dates missing in the license range) leaves both dates null and ends in the
		// exception below.
		Map<String, Date> currentMap = getCurrentPeriodDate();
		Date beginDate = null;
		Date expireDate = null;
		if (currentMap != null && currentMap.size() > 0) {
			// 本期开始日期
			beginDate = currentMap.get("beginDate");
			// 本期过期日
			expireDate = currentMap.get("expireDate");
			LOGGER.info(String.format("当前许可时间：起：%s，止：%s", beginDate, expireDate));
		}
		if (beginDate == null || expireDate == null) {
			throw new KDBizException("许可查询异常，请联系管理员处理。");
		}
		// productID stays an empty string when no product info is returned, and is passed as is to
		// the usage query.
		Map<String, String> productInfo = LicenseServiceHelper.getProductInfo();
		String productID = "";
		if (productInfo != null && productInfo.size() > 0) {
			productID = productInfo.get("productID");
		}
		// 当前用量
		long usedNum = -1;
		try {
			// Any failure, including a service error description, is replaced by one exception
			// naming the host setting; getMcConfigIp is used only for the log line.
			usedNum = queryCurrentLicenseUsage(productID, beginDate.getTime(), expireDate.getTime());
		} catch (Exception e) {
			LOGGER.error(String.format("请求算法调度异常,mc配置的算法调度服务地址为：%s", getMcConfigIp()), e);
			throw new KDBizException("算法服务响应失败，请检查MC配置项cvp.ocr.service.host是否正确");
		}
		// 超出总量不允许使用
		if (usedNum >= totalNumber) {
			view.showTipNotification("视觉识别服务用量已用完，请立即加购流量。");
			return false;
		}
		// 剩余用量不足10%时提示
		if (usedNum > totalNumber * 0.9) {
			view.showTipNotification(
					ResManager.loadKDString("视觉识别服务当年订阅期内剩余用量不足（<10%），请及时加购流量。", "LicenseUtils_11", "ai-cvp-common",
							new Object[0]));
		}
		return true;
	}

	/**
	 * 本期时间
	 * 
	 * @return 本期开始结束时间
	 */
	private static Map<String, Date> getCurrentPeriodDate() {
		// A null range throws. A range with either date missing returns an empty map, which both
		// callers treat as a missing period. Otherwise DateUtils narrows the range, and callers
		// read its beginDate and expireDate keys.
		Map<String, Date> groupTimeRange = LicenseServiceHelper.getGroupTimeRange(506L);
		Date beginDate = null;
		Date expireDate = null;
		if (groupTimeRange != null) {
			beginDate = groupTimeRange.get("beginDate");
			expireDate = groupTimeRange.get("expireDate");
			LOGGER.info(String.format("许可起止日期：起：%s,止：%s", beginDate, expireDate));
			if (beginDate != null && expireDate != null) {
				return DateUtils.getCurrentSubScriptionDate(beginDate, expireDate);
			}
			return new HashMap<>();
		} else {
			throw new KDBizException("许可查询异常，请联系管理员处理。");
		}
	}

	/**
	 * 获取mc配置的IP地址
	 * 
	 * @return mc配置的IP地址
	 */
	private static String getMcConfigIp() {
		String host = System.getProperty("cvp.ocr.service.host");
		String hostOld = System.getProperty("algo.ocr.service.ip");
		// The newer property wins; the older one is used only when the newer one is empty or
		// unset.
		return StringUtils.isEmpty(host) ? hostOld : host;
	}

	/**
	 * 校验是否存在许可+授权信息
	 *
	 * @param callNum 调用次数
	 * @param countKey    前端请求区分，保障业务异常时，删除当次调用已占用许可
	 * @throws KDBizException 业务异常
	 */
	private static boolean valid(int callNum, String countKey) throws KDBizException {
		// 流量版
		boolean cvprnLicense = LicenseServiceHelper.checkPerformGroup("PROCVPRN").getHasLicense();
		// 标准、高级版
		boolean cvprLicense = LicenseServiceHelper.checkPerformGroup("PROCVPR").getHasLicense();
		// 企业版
		boolean cvpdLicense = LicenseServiceHelper.checkPerformGroup("PROCVPD").getHasLicense();
		String productVersion = LicenseServiceHelper.getProductVersion();
		// Same group combination as on the page path, but failure throws 40001 instead of showing
		// a tip, so service callers must handle the exception.
		boolean hasLicense = validLicense(productVersion, cvprnLicense, cvpdLicense, cvprLicense);
		if (!hasLicense) {
			String message = ResManager.loadKDString("未获得视觉识别服务许可，请先购买。", "LicenseUtils_0", "ai-cvp-common", new Object[0]);
			String format = String.format("countKey:%s,errorCode:%s,errorMsg:%s", countKey, NO_AUTHORITY, message);
			LOGGER.error("视觉识别服务许可，操作请求信息: " + format);
			throw new KDBizException(new ErrorCode(String.valueOf(NO_AUTHORITY), message));
		}
		String pubTenantType = LicenseServiceHelper.getPubTenantType();
		boolean envStatus = Boolean.parseBoolean(pubTenantType);
		// Version "1.0" is not short-circuited here; checkLicenseUseable returns true for it
		// without reserving anything.
		if (envStatus && cvpdLicense || !envStatus && cvprLicense) {
			return true;
		}
		// 若是流量许可 查询流量额度
		return checkLicenseUseable(productVersion, cvprnLicense, callNum, countKey);
	}

	/**
	 * 根据云部署类型检验流量版许可
	 * 
	 * @param productVersion 云部署产品版本
	 * @param cvprnLicense   流量许可
	 * @param callNum        调用次数
	 * @param countKey 前端请求区分，保障业务异常时，删除当次调用已占用许可
	 * @return 许可校验结果
	 * @throws KDBizException 业务异常
	 */
	private static boolean checkLicenseUseable(String productVersion, boolean cvprnLicense, int callNum, String countKey)
			throws KDBizException {
		// Usage is reserved only for the metered group outside version "1.0"; any other
		// combination reaching here passes.
		if (!"1.0".equalsIgnoreCase(productVersion) && cvprnLicense) {
			return checkDosageLicense(callNum, countKey);
		}
		return true;
	}

	/**
	 * 三种许可类型的授权校验
	 * 
	 * @param productVersion 云部署产品版本
	 * @param cvprn_License  流量版
	 * @param cvpd_License   企业版
	 * @param cvpr_License   标准、高级版
	 * @return 许可校验结果
	 */
	public static boolean validLicense(String productVersion, boolean cvprn_License, boolean cvpd_License,
			boolean cvpr_License) {
		// Outside version "1.0", the metered group alone is enough and the cloud flag is never
		// read.
		if (!"1.0".equalsIgnoreCase(productVersion) && cvprn_License) {
			return true;
		}
		String pubTenantType = LicenseServiceHelper.getPubTenantType();
		// An empty cloud flag is an error here, whereas other methods just parse it, and an empty
		// flag parses to false.
		if (StringUtils.isEmpty(pubTenantType)) {
			LOGGER.error("苍穹许可服务公有云标志获取为空");
			throw new KDBizException(new ErrorCode(String.valueOf(40000),
					ResManager.loadKDString("苍穹许可服务公有云标志获取失败，请联系管理员处理。", "LicenseUtils_1", "ai-cvp-common",
							new Object[0])));
		}
		// Boolean.parseBoolean treats any value other than a case-insensitive "true" as private
		// cloud.
		boolean publicFlag = Boolean.parseBoolean(pubTenantType);
		LOGGER.info("公有云还是私有云：：(true公有云false私有云)" + publicFlag);

		// Example: private cloud holding only PROCVPD passes this check and the public check, then
		// fails at the final line because cvpr_License is false.
		if (!cvpr_License && !cvpd_License) {
			// 全是false
			return false;
		}
		// 公有云需企业版许可，私有云需标准、高级版许可
		if (Boolean.TRUE.equals(publicFlag) && !cvpd_License) {
			return false;
		}
		// At this point a public flag implies cvpd_License is true, so public returns true and
		// private returns cvpr_License.
		return !Boolean.FALSE.equals(publicFlag) || cvpr_License;
	}

	/**
	 * 校验当前流量余额
	 * 
	 * @param callNum 调用次数
	 * @param countKey    前端请求区分，保障业务异常时，删除当次调用已占用许可
	 * @return boolean
	 * @throws KDBizException 业务异常
	 */
	private static boolean checkDosageLicense(final int callNum, final String countKey) throws KDBizException {
		Map<String, String> productInfo = LicenseServiceHelper.getProductInfo();
		String productID = null;
		if (productInfo != null) {
			productID = productInfo.get("productID");
		}
		// productID is required because it names the lock, forms the cache key and selects the
		// usage query.
		if (StringUtils.isEmpty(productID)) {
			LOGGER.error("productID 为空，无法进行相应许可的操作。");
			throw new KDBizException(new ErrorCode(String.valueOf(40000),
					ResManager.loadKDString("许可异常，请联系管理员处理", "LicenseUtils_01", "ai-cvp",
							new Object[0])));
		}
		RequestContext rc = RequestContext.get();
		String tenantCode = rc.getTenantCode();
		// Example: tenant "t1" and product "p9" give the lock name "cvp_t1_p9", so reservations
		// for one tenant and product run one at a time.
		String lockObjStr = "cvp_".concat(tenantCode).concat("_").concat(productID);
		DLock lock = DLock.create(lockObjStr, String.format("租户id:%s,产品许可id:%s许可用量锁", tenantCode, productID));
		// 快速锁
		lock.fastMode();
		boolean lockFlag = false;
		int totalNumber = -1;
		int usedNum = -1;
		try {
			// prepareParam already throws 40004 when usage has reached the total, so in that case
			// the lock is never attempted.
			Map<String, Object> paramMap = prepareParam(productID);
			if (paramMap.size() > 0 && paramMap.get(TOTALNUMBER) != null && paramMap.get(USEDNUM) != null) {
				totalNumber = Integer.parseInt(paramMap.get(TOTALNUMBER).toString());
				usedNum = Integer.parseInt(paramMap.get(USEDNUM).toString());
			}
			// 业务兜底：如果总量和使用量有一个小于0，表示请求异常，提示用户重试或联系管理员处理
			if (totalNumber < 0 || usedNum < 0) {
				LOGGER.error(String.format("总量或使用量错误，totalNumber:%d,usedNum:%d", totalNumber, usedNum));
				throw new KDBizException(new ErrorCode(String.valueOf(40000),
						ResManager.loadKDString("请求失败，请联系管理员处理。", "LicenseUtils_02", "ai-cvp", new Object[0])));
			}
			try {
				// 等待锁最多2秒
				lockFlag = lock.tryLock(2 * 1000);
				if (!lockFlag) {
					LOGGER.info("锁获取超时，释放锁,锁key:" + lockObjStr);
				}
			} catch (Exception e) {
				LOGGER.error(String.format("获取锁超时,锁key:%s", lockObjStr), e);
				throw new KDBizException(new ErrorCode(String.valueOf(40000),
						ResManager.loadKDString("请求失败，环境异常，请稍后再试。若多次出现本提示，请联系管理员处理。",
								"LicenseUtils_06", "ai-cvp", new Object[0])));
			}
			LOGGER.info("获取锁状态：：" + lockFlag);
			if (lockFlag) {
				// The reservation happens only while the lock is held; returning through the
				// finally block releases the lock.
				return preuseHandle(countKey, productID, usedNum, totalNumber, callNum);
			} else {
				LOGGER.error("未获取到锁，锁key::" + lockObjStr);
			}
		} finally {
			LOGGER.info("释放锁。。。锁key：：" + lockObjStr);
			// The finally block runs on every path out of the try, including the return and every
			// thrown exception.
			lock.unlock();
			lock.close();
		}
		// Reached only when the lock could not be obtained.
		throw new KDBizException(new ErrorCode(String.valueOf(40000),
				ResManager.loadKDString("许可校验失败，请联系管理员处理。", "LicenseUtils_03", "ai-cvp", new Object[0])));
	}

	/**
	 * 用量校验参数准备
	 * 
	 * @param productID 产品许可id
	 * @return 特定key产品校验参数
	 * @throws KDBizException 业务异常
	 */
	private static Map<String, Object> prepareParam(String productID) {
		Map<String, Object> paramMap = new HashMap<>(16);
		// 总量
		int totalNumber = LicenseServiceHelper.getTotalNumber(506L);
		paramMap.put(TOTALNUMBER, totalNumber);

		Map<String, Date> currentMap = getCurrentPeriodDate();
		Date beginDate = null;
		Date expireDate = null;
		if (currentMap != null && currentMap.size() > 0) {
			// 本期开始日期
			beginDate = currentMap.get("beginDate");
			// 本期过期日
			expireDate = currentMap.get("expireDate");
		}
		if (beginDate == null || expireDate == null) {
			throw new KDBizException(new ErrorCode(String.valueOf(40000),
					ResManager.loadKDString("获取当前许可期异常，请联系管理员查看", "LicenseUtils_03", "ai-cvp", new Object[0])));
		}
		// 当前用量
		long usedNum = -1;
		try {
			// Business exceptions from the usage service, such as its own error description, are
			// rethrown unchanged; any other failure becomes 40002.
			usedNum = queryCurrentLicenseUsage(productID, beginDate.getTime(), expireDate.getTime());
		} catch (KDBizException be) {
			LOGGER.error("业务异常", be);
			throw be;
		} catch (Exception e) {
			LOGGER.error(String.format("请求算法调度异常,mc配置的算法调度服务地址为：%s", getMcConfigIp()), e);
			throw new KDBizException(new ErrorCode(String.valueOf(NO_AUTHORITY + 1),
					ResManager.loadKDString("算法服务响应失败，请检查MC配置项是否正确", "LicenseUtils_04", "ai-cvp", new Object[0])));
		}
		// 超出总量不允许使用
		if (usedNum >= totalNumber) {
			throw new KDBizException(new ErrorCode(String.valueOf(NO_AUTHORITY + 3), ResManager.loadKDString(
					"请求失败，视觉识别服务当年订阅期内用量已用完，请立即加购流量。", "LicenseUtils_05", "ai-cvp", new Object[0])));
		}
		// Stored as a long; checkDosageLicense parses it through toString, so the boxed type does
		// not matter.
		paramMap.put(USEDNUM, usedNum);
		return paramMap;
	}

	/**
	 * 预先使用和总量,预校验
	 * 
	 * @param countKey    用户请求区分字段
	 * @param productID   产品许可ID
	 * @param usedNum     已使用数量
	 * @param totalNumber 总量
	 * @param callNum     本次调用次数
	 * @return 预许可校验结果
	 * @throws KDBizException 业务异常
	 */
	private static boolean preuseHandle(String countKey, String productID, long usedNum, int totalNumber, int callNum) {
		// Rejects negative counts from the sentinel -1 and empty calls; a call count of 0 would
		// never be released meaningfully.
		if (usedNum < 0 || totalNumber < 0 || callNum < 1) {
			throw new KDBizException(new ErrorCode(String.valueOf(40000),
					ResManager.loadKDString("请求失败，请联系管理员处理", "LicenseUtils_07", "ai-cvp", new Object[0])));
		}
		IAppCache appCache = AppCache.get(APPNAME);
		RequestContext rc = RequestContext.get();
		String tenantCode = rc.getTenantCode();
		String name = rc.getTenantInfo().getName();
		// Key format tenantCode_productID_tenantName, for example "t1_p9_n1".
		// clearPresetNumInCache and refreshPresetNumInCache rebuild it the same way, so all three
		// must stay in step.
		String cacheKey = tenantCode.concat("_").concat(productID).concat("_").concat(name);
		LOGGER.info("缓存key：：" + cacheKey);
		// A missing or empty entry counts as no outstanding reservations.
		String preuseCountStr = (String) appCache.get(cacheKey, String.class);
		long preuseCount = 0L;
		if (!StringUtils.isEmpty(preuseCountStr)) {
			preuseCount = Long.parseLong(preuseCountStr);
		}
		// 预调用总量+已调用总量>=总量：不允许调用
		if (preuseCount + usedNum >= totalNumber) {
			throw new KDBizException(new ErrorCode(String.valueOf(NO_AUTHORITY + 3),
					ResManager.loadKDString("视觉识别服务当年订阅期内剩余用量不足,无法完成本次识别，请及时加购流量。",
							"LicenseUtils_08", "ai-cvp", new Object[0])));
		}
		// The running total grows by this call, and countKey records this request's share, so
		// clearPresetNumInCache can later subtract exactly that amount.
		appCache.put(cacheKey, String.valueOf((preuseCount + callNum)));
		appCache.put(countKey, String.valueOf(callNum));
		return true;
	}

	/**
	 * 查询当前许可已使用流量
	 * 
	 * @param productId 产品id
	 * @param beginTime 开始时间
	 * @param endTime   结束时间
	 * @return 当前用量
	 * @throws Exception 异常
	 */
	private static long queryCurrentLicenseUsage(final String productId, final Long beginTime, final Long endTime)
			throws Exception {
		JSONObject jsonObject = new JSONObject();
		// The period bounds are sent as epoch milliseconds taken from the current subscription
		// dates.
		jsonObject.put("productId", productId);
		jsonObject.put("beginTime", beginTime);
		jsonObject.put("endTime", endTime);
		LOGGER.info(String.format("请求计数服务入参：%s", jsonObject.toJSONString()));
		StringEntity entity = new StringEntity(jsonObject.toString(), ContentType.APPLICATION_JSON);
		entity.setContentEncoding("UTF-8");
		// 发送请求
		long startReqTime = System.currentTimeMillis();
		String resultStr =
				OcrHttpClientUtils.kdCloudHttpClientPost("/vrsp/license/queryCallNumByType", entity);
		long endReqTime = System.currentTimeMillis();
		LOGGER.info(String.format("请求算法调度用时:%s,结果为：%s", (endReqTime - startReqTime), resultStr));
		AlgoResultData resultData = JSON.parseObject(resultStr, AlgoResultData.class);
		LicenseCallDosageModel callDosageModel = null;
		if (resultData != null) {
			// Only errorCode 0 with data is parsed. A non-zero code or null data throws the
			// service description (or a generic message), and a null response throws the generic
			// message.
			if (resultData.getErrorCode() == 0 && resultData.getData() != null) {
				callDosageModel =
						JSON.parseObject(resultData.getData().toString(), LicenseCallDosageModel.class);
			} else {
				throw new KDBizException(StringUtils.isEmpty(resultData.getDescription()) ? "请求失败，请联系管理员查看"
						: resultData.getDescription());
			}
		} else {
			throw new KDBizException("请求失败，请联系管理员查看");
		}
		return callDosageModel.getTotalCount();
	}

	/**
	 * 调用前检验
	 * 
	 * @param pageNum     页总量
	 * @param serviceName 服务名
	 * @param countKey    前端请求区分，保障业务异常时，删除当次调用已占用许可
	 * @return 许可成功结果
	 */
	public static boolean checkLicense(int pageNum, String serviceName, String countKey) {
		if (pageNum < 1) {
			// Zero or negative page counts are rejected before any license lookup.
			throw new KDBizException(new ErrorCode(String.valueOf(40000), "文件页数异常，请确认后重试。"));
		}
		boolean status = true;
		// Unlimited licenses skip every check and reserve nothing, so status stays true.
		boolean hasRDLicense = checkHasRDLicense();
		// 无标准/高级版、企业版许可时，进行下列校验
		if (!hasRDLicense) {
			// 流量版
			boolean cvprnLicense = LicenseServiceHelper.checkPerformGroup("PROCVPRN").getHasLicense();
			String productVersion = LicenseServiceHelper.getProductVersion();
			if (!"1.0".equalsIgnoreCase(productVersion) && cvprnLicense) {
				// 流量许可，校验当前产品是否还有剩余流量
				int countTimes = 1;
				if (!StringUtils.isEmpty(serviceName)) {
					// Per-service multiplier; for example, 3 pages with a multiplier of 2 reserve
					// 6 calls.
					countTimes = LicenseCountServiceNameEnum.getLicenseCountTimesByName(serviceName);
				}
				LOGGER.info("许可消耗倍率：{}", countTimes);
				status = valid((countTimes * pageNum), countKey);
				LOGGER.info("许可校验结果：" + status + " （注：true为许可校验通过且流量校验通过）。");
			}
		}
		return status;
	}

	/**
	 * 通知算法服务记录本次调用量，并返回记录结果
	 * 
	 * @param tenantCode   租户
	 * @param tenantName   租户名称
	 * @param productId    产品许可id
	 * @param sourceTypeEnum 调用来源
	 * @param callNum      调用次数
	 * @return 查询结果
	 * @throws Exception 业务异常
	 */
	private static boolean genHttpToAlgo(String tenantCode, String tenantName, String productId,
			SourceTypeEnum sourceTypeEnum, int callNum) throws Exception {
		// Reports the finished usage for this tenant, product and source; the service answers with
		// a boolean in its data field.
		LicenseApiInfoVO licenseApiInfoVO =
				new LicenseApiInfoVO(tenantCode, tenantName, productId, sourceTypeEnum.getSourceType(), callNum);
		StringEntity algoHttpEntity =
				new StringEntity(JSON.toJSONString(licenseApiInfoVO), ContentType.APPLICATION_JSON);
		String resultLicenseStr = OcrHttpClientUtils
				.kdCloudHttpClientPost("/vrsp/license/callApi", algoHttpEntity);
		AlgoResultData resultSaveData = JSON.parseObject(resultLicenseStr, AlgoResultData.class);
		// A non-zero error code is logged and reported as false, not thrown.
		if (0 == resultSaveData.getErrorCode()) {
			// 提交成功且保存数据成功返回true 否则返回false
			return (Boolean) resultSaveData.getData();
		} else {
			LOGGER.error(String.format("请求插入预调用数据失败，失败描述为：%s", resultSaveData.getDescription()));
			return false;
		}
	}

	/**
	 * 清除缓存中的预调用数量以及成功数量
	 * 
	 * @param tenantCode      租户
	 * @param tenantName      租户名称
	 * @param productID       产品ID
	 * @param traceIdFile     本次调用量的缓存key
	 * @param traceIdTaskFile 任务id，用于查询对应traceId的缓存key
	 */
	private static void clearPresetNumInCache(String tenantCode, String tenantName, String productID,
			String traceIdFile, String traceIdTaskFile) {
		IAppCache appCache = AppCache.get(APPNAME);
		// 核销总预占用
		String cacheKey = tenantCode.concat("_").concat(productID).concat("_").concat(tenantName);
		LOGGER.info("核销key:" + cacheKey);
		String preUseCountStr = (String) appCache.get(cacheKey, String.class);
		String traceId = traceIdFile;
		// Without a traceId, the task-id entry holds the traceId, which in turn keys the call
		// count.
		if (StringUtils.isEmpty(traceId) && StringUtils.isNotEmpty(traceIdTaskFile)) {
			traceId = (String) appCache.get(traceIdTaskFile, String.class);
		}
		String currentCallNumStr = (String) appCache.get(traceId, String.class);
		// Releases only when both entries exist. Example: a total of 110 with this call's 20
		// becomes 90, and removing the per-request entries makes a repeated release a no-op.
		if (!StringUtils.isEmpty(preUseCountStr) && !StringUtils.isEmpty(currentCallNumStr)) {
			appCache.put(cacheKey, String.valueOf((Long.parseLong(preUseCountStr) - Long.parseLong(currentCallNumStr))));
			// 清除本次调用的缓存记录
			appCache.remove(traceId);
			if (StringUtils.isNotEmpty(traceIdTaskFile)) {
				appCache.remove(traceIdTaskFile);
			}
		}
	}

	/**
	 * 处理成功，刷新缓存数据
	 *
	 * @param tenantCode    租户号
	 * @param tenantName    租户名称
	 * @param productID     产品id
	 * @param taskId        taskID
	 */
	public static void refreshPresetNumInCache(String tenantCode, String tenantName, String productID, String taskId) {
		IAppCache appCache = AppCache.get(APPNAME);
		// 刷新总预占用量缓存
		String cacheKey = tenantCode.concat("_").concat(productID).concat("_").concat(tenantName);
		String preUseCountStr = (String) appCache.get(cacheKey, String.class);
		// The total is written back under the same key with its current value unchanged.
		appCache.put(cacheKey, preUseCountStr);
		// 重新写入traceId对应的调用量
		String traceId = (String) appCache.get(taskId, String.class);
		LOGGER.info(String.format("核销key:%s,taskId:%s,traceId:%s", cacheKey, taskId, traceId));
		// When the task id maps to a traceId, that call count is likewise written back unchanged.
		if (StringUtils.isNotEmpty(traceId)) {
			String currentCallNumStr = (String) appCache.get(traceId, String.class);
			appCache.put(traceId, currentCallNumStr);
			LOGGER.info(String.format("缓存预调用总量：%s,当前预调用量：%s", preUseCountStr, currentCallNumStr));
		}
	}

	/**
	 * 核销预使用量
	 * 
	 * @param reqSuc      算法调度成功结果
	 * @param traceIdFile 本次调用量的缓存key
	 * @param traceIdTaskFile 任务id，用于查询对应traceId的缓存key
	 * @param callNum         调用次数
	 * @param sourceTypeEnum  底层调用类型
	 * @return 许可成功结果
	 */
	private static boolean ensureCallNumToAlgo(boolean reqSuc, String traceIdFile, String traceIdTaskFile, int callNum,
			SourceTypeEnum sourceTypeEnum) {
		LicenseServiceHelper.checkPerformGroup("PROCVPRN").getHasLicense();
		// 标准、高级版
		boolean cvprLicense = LicenseServiceHelper.checkPerformGroup("PROCVPR").getHasLicense();
		// 企业版
		boolean cvpdLicense = LicenseServiceHelper.checkPerformGroup("PROCVPD").getHasLicense();
		String productVersion = LicenseServiceHelper.getProductVersion();
		String pubTenantType = LicenseServiceHelper.getPubTenantType();
		boolean envStatus = Boolean.parseBoolean(pubTenantType);
		// Unlimited licenses have nothing to report or release and return true.
		if ("1.0".equalsIgnoreCase(productVersion) || envStatus && cvpdLicense || !envStatus && cvprLicense) {
			return true;
		}
		RequestContext rc = RequestContext.get();
		String tenantCode = rc.getTenantCode();
		String tenantName = rc.getTenantInfo().getName();
		Map<String, String> productInfo = LicenseServiceHelper.getProductInfo();
		String productID = productInfo.get("productID");
		boolean flag = false;
		try {
			// 通知服务器调用成功,服务器进行自身核销工作
			if (reqSuc) {
				flag = genHttpToAlgo(tenantCode, tenantName, productID, sourceTypeEnum, callNum);
				LOGGER.info(String.format("计数服务新增成功...租户code:%s,产品id：%s,调用次数：%d,traceId:%s,taskId:%s", tenantCode, productID,
						callNum, traceIdFile, traceIdTaskFile));
			}
			// 清除缓存中的预调用数量以及成功数量
			clearPresetNumInCache(tenantCode, tenantName, productID, traceIdFile, traceIdTaskFile);
		} catch (Exception e) {
			LOGGER.error(String.format("核销部分失败，traceId:%s,taskId:%s,调用量：%d，产品ID：%s,租户code:%s,调用类型：%s", traceIdFile,
					traceIdTaskFile, callNum, productID, tenantCode, sourceTypeEnum.getSourceType()));
			// 清除缓存中的预调用数量以及成功数量
			clearPresetNumInCache(tenantCode, tenantName, productID, traceIdFile, traceIdTaskFile);
		}
		return flag;
	}

	/**
	 * 核销预使用量透传traceId
	 * 
	 * @param reqSuc         算法调度成功结果
	 * @param traceId        缓存读key
	 * @param callNum        调用次数
	 * @param sourceTypeEnum 底层调用来源
	 * @return 许可成功结果
	 */
	private static boolean ensureCallNumToAlgo(boolean reqSuc, String traceId, int callNum, SourceTypeEnum sourceTypeEnum) {
		LOGGER.info(String.format("计数服务- 自定义模版调用次数：%d,traceId:%s", callNum, traceId));
		// Passes a null task id, so clearPresetNumInCache uses the traceId directly.
		return ensureCallNumToAlgo(reqSuc, traceId, null, callNum, sourceTypeEnum);
	}

	/**
	 * 任务核销用量
	 * 
	 * @param reqSuc 算法调度成功结果
	 * @param taskId 缓存读key
	 * @param sourceTypeEnum 底层调用来源
	 * @return 许可成功结果
	 */
	public static boolean ensureCallNumToAlgoAsync(boolean reqSuc, String taskId, SourceTypeEnum sourceTypeEnum) {
		// Only metered-group calls are settled; the others return true untouched.
		boolean result = true;
		boolean hasRDLicense = checkHasRDLicense();
		// 无标准/高级版、企业版许可时，进行下列校验
		if (!hasRDLicense) {
			// 流量版
			boolean cvprnLicense = LicenseServiceHelper.checkPerformGroup("PROCVPRN").getHasLicense();
			String productVersion = LicenseServiceHelper.getProductVersion();
			if (!"1.0".equalsIgnoreCase(productVersion) && cvprnLicense) {
				// 获取预调用次数
				int callNum = getAppCachePresetUseNum(taskId);
				result = ensureCallNumToAlgo(reqSuc, null, taskId, callNum, sourceTypeEnum);
			}
		}
		return result;
	}

	/**
	 * 核销用量透传traceId
	 * 
	 * @param reqSuc         算法调度成功结果
	 * @param traceId        缓存读key
	 * @param sourceTypeEnum 底层调用来源
	 * @return 许可成功结果
	 */
	public static boolean ensureCallNumToAlgo(boolean reqSuc, String traceId, SourceTypeEnum sourceTypeEnum) {
		// Both stay at their defaults if a step throws; the catch logs and still returns true,
		// with callNum -1 when the count was never read.
		int callNum = -1;
		boolean resultFlag = true;
		try {
			boolean hasRDLicense = checkHasRDLicense();
			// 无标准/高级版、企业版许可时，进行下列校验
			if (!hasRDLicense) {
				// 流量版
				boolean cvprnLicense = LicenseServiceHelper.checkPerformGroup("PROCVPRN").getHasLicense();
				String productVersion = LicenseServiceHelper.getProductVersion();
				if (!"1.0".equalsIgnoreCase(productVersion) && cvprnLicense) {
					callNum = getAppCachePresetUseNumByTraceId(traceId);
					resultFlag = ensureCallNumToAlgo(reqSuc, traceId, callNum, sourceTypeEnum);
				}
			}
		} catch (Exception e) {
			LOGGER.error(String.format("异常核销失败，traceId:%s,callNum:%d,sourceType:%s", traceId, callNum,
					SourceTypeEnum.FILEDIFFERENCE.toString()), e);
		}
		return resultFlag;
	}

	/**
	 * 获取缓存中预调用量
	 * 
	 * @param traceIdTaskId 任务id
	 * @return 预调用量
	 * @throws KDBizException 业务异常
	 */
	private static int getAppCachePresetUseNum(String traceIdTaskId) {
		// Two-step lookup: the task id gives the traceId, and the traceId gives the reserved call
		// count stored by preuseHandle.
		IAppCache appCache = AppCache.get(APPNAME);
		String traceId = (String) appCache.get(traceIdTaskId, String.class);
		String callNumStr = (String) appCache.get(traceId, String.class);
		LOGGER.info(String.format("appCache:%s,traceId:%s,callNumStr:%s", appCache, traceId, callNumStr));
		if (!org.apache.commons.lang3.StringUtils.isEmpty(callNumStr)) {
			return Integer.parseInt(callNumStr);
		} else {
			LOGGER.error(String.format("查询预调用量异常，traceid：%s", traceId));
			throw new KDBizException("查询预调用数据异常");
		}
	}

	/**
	 * 获取缓存中预调用量
	 * 
	 * @param traceId 链路id
	 * @return 预调用量
	 * @throws KDBizException 业务异常
	 */
	private static int getAppCachePresetUseNumByTraceId(String traceId) {
		IAppCache appCache = AppCache.get(APPNAME);
		// Direct lookup of the count that preuseHandle stored under countKey; an empty entry
		// throws 40000.
		String callNumStr = (String) appCache.get(traceId, String.class);
		LOGGER.info(String.format("appCache:%s,traceId:%s,callNumStr:%s", appCache, traceId, callNumStr));
		if (!StringUtils.isEmpty(callNumStr)) {
			return Integer.parseInt(callNumStr);
		} else {
			LOGGER.error(String.format("查询预调用量异常，traceid：%s", traceId));
			throw new KDBizException(new ErrorCode(String.valueOf(40000),
					ResManager.loadKDString("查询预调用数据异常", "LicenseUtils_09", "", new Object[0])));
		}
	}

}
