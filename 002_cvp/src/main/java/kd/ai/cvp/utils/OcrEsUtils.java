/*
 * Queries an Elasticsearch index for the cvpsearch region and uses the hits to correct recognized
 * names to record ids. Each request targets the region's prefixed _data index with type t_data and
 * joins the filters as should match clauses. Hits are sorted by score descending, capped at N, and
 * limited to the requested source fields; search returns each hit's source map in that order.
 * errorCorrectionOnlyEntiytyPkId first checks the region's server config, then queries the top
 * five hits for an entity and a language-specific name, and returns the pkid whose name is most
 * similar to the input.
 */
package kd.ai.cvp.utils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.ai.cvp.entity.es.OcrESFilterEntity;
import kd.ai.cvp.entity.es.OcrESQueryParam;
import kd.ai.cvp.factory.OcrEsFactory;
import kd.bos.context.RequestContext;
import kd.bos.fulltext.common.util.CommonUtil;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

import org.elasticsearch.action.search.SearchRequest;
import org.elasticsearch.action.search.SearchResponse;
import org.elasticsearch.client.RequestOptions;
import org.elasticsearch.client.RestHighLevelClient;
import org.elasticsearch.index.query.BoolQueryBuilder;
import org.elasticsearch.index.query.MatchQueryBuilder;
import org.elasticsearch.index.query.QueryBuilders;
import org.elasticsearch.search.SearchHit;
import org.elasticsearch.search.SearchHits;
import org.elasticsearch.search.builder.SearchSourceBuilder;
import org.elasticsearch.search.sort.FieldSortBuilder;
import org.elasticsearch.search.sort.SortBuilders;
import org.elasticsearch.search.sort.SortOrder;

public class OcrEsUtils {

	/**
	 *	默认 es 排序字段 score 越高相似度越高
	 */
	private static final String DEFAULT_ES_SORT = "_score";

	/**
	 *	默认es查询前 5 条 
	 */
	private static final int DEFAULT_TOP_NUMBER = 5;
	
	private static Log log = LogFactory.getLog(OcrEsUtils.class);
	/**
	 * 功能描述: 查询前五条
	 *
	 * @param ocrESQueryParam filters 字段过滤Value, returnFields 返回字段名称
	 */
	public static List<Map<String, Object>> queryDataTopFive(OcrESQueryParam ocrESQueryParam) throws IOException {
		return queryDataTop(ocrESQueryParam, DEFAULT_TOP_NUMBER);
	}

	/**
	 * 功能描述: 查询前 N 条
	 * 默认按相似度 由高到低  (score DESC) 
	 * @param queryParams filters 字段过滤Value, returnFields 返回字段名称
	 * @param top 前N条
	 */
	public static List<Map<String, Object>> queryDataTop(OcrESQueryParam queryParams, int top) throws IOException {
		SearchRequest request = createSearchRequest(queryParams, top);
		return search(request);
	}

	public static SearchRequest createSearchRequest(OcrESQueryParam queryParams, int top) {
		SearchRequest request = new SearchRequest(getEsIndex());
		SearchSourceBuilder searchSourceBuilder = createSearchSourceBuilder(queryParams, top);
		// Besides the index from getEsIndex, the request is limited to type t_data.
		request.types("t_data");
		request.source(searchSourceBuilder);
		return request;

	}

	/**
	 * 创建查询条件、排序、返回字段及条数
	 */
	public static SearchSourceBuilder createSearchSourceBuilder(OcrESQueryParam queryParams, int top) {
		SearchSourceBuilder searchSourceBuilder = new SearchSourceBuilder();
		BoolQueryBuilder boolQueryBuilder = createBoolQueryBuilder(queryParams);
		// Sorting on _score descending puts first the hits that match more should clauses, or
		// match them better.
		FieldSortBuilder sortBuilder = SortBuilders.fieldSort(DEFAULT_ES_SORT).order(SortOrder.DESC);
		String[] returnFields = queryParams.getReturnFields();
		// fetchSource with a null exclude list keeps only the named fields in each hit's source;
		// size caps the number of hits at top.
		searchSourceBuilder.query(boolQueryBuilder).fetchSource(returnFields, null).sort(sortBuilder).size(top);
		return searchSourceBuilder;
	}

	/**
	 * @discription 创建布尔查询查询条件
	 */
	public static BoolQueryBuilder createBoolQueryBuilder(OcrESQueryParam queryParams) {
		List<OcrESFilterEntity> paramsFilters = queryParams.getFilters();
		BoolQueryBuilder boolQueryBuilder = QueryBuilders.boolQuery();
		// Each further clause a document matches raises its score, and the score drives the sort.
		for (OcrESFilterEntity e : paramsFilters) {
			MatchQueryBuilder matchQueryBuilder = QueryBuilders.matchQuery(e.getFilterKey(), e.getFilterValue());
			// 必须满足 一个 或多个 filter 条件 
			boolQueryBuilder.should(matchQueryBuilder);
		}
		return boolQueryBuilder;
	}

	/**
	 * @discription 查询返回结果
	 */
	public static List<Map<String, Object>> search(SearchRequest search) throws IOException {
		log.info(String.format("CVP ES search 请求头: %s", search.toString()));
		// The client is fetched from OcrEsFactory for the fixed cvpsearch region on each call.
		RestHighLevelClient esClient = OcrEsFactory.getEsClient("cvpsearch");
		SearchResponse resp = esClient.search(search, RequestOptions.DEFAULT);
		SearchHits hits = resp.getHits();
		log.info(String.format("CVP ES search 结果: %s", resp.toString()));
		// Results follow the hit order of the response, which is the score order set in the
		// request.
		List<Map<String, Object>> result = new ArrayList<>(hits.getHits().length);
		for (SearchHit hit : hits) {
			Map<String, Object> sourceAsMap = hit.getSourceAsMap();
			result.add(sourceAsMap);
		}
		return result;
	}


	/**
	 * 目前只能使用默认 名称为 cvpsearch 
	 */
	public static Map<String, String> getDefaultEsServiceConfig() {
		return fullTextGetServerConfig("cvpsearch");
	}

	private static Map<String, String> fullTextGetServerConfig(String region) {
		return OcrEsFactory.getServerConfig(region);
	}
	
	public static String getEsIndex() {
        StringBuilder index = new StringBuilder();
        // The index is the prefix for the cvpsearch region plus "_data", e.g. prefix p gives
        // p_data.
        String indexNamePrefix = CommonUtil.getIndexNamePrefix("cvpsearch");
        index.append(indexNamePrefix).append("_data");
        return index.toString();
    }

	/**
	 * 功能描述: 纠错方法。 (entityname: 实体名称, filterKey: 国际化字段name, filterValue: 名称)，
	 * 过滤条件为 entityname 与国际化字段名称，返回 pkid，国际化字段
	 */
	public static OcrESQueryParam setErrorCorrectionEsParam(String entityname, String fileterValue) {
		List<OcrESFilterEntity> list = new ArrayList<OcrESFilterEntity>();
		// The name field carries the current request language in lowercase: a language named zh_CN
		// gives name_zh_cn_string. The .keyword variant adds a clause on the exact text of the
		// same value.
		String nameKey = String.format("name_%s_string", RequestContext.get().getLang().name().toLowerCase());
		String nameKeyKeyword = String.format("name_%s_string.keyword", RequestContext.get().getLang().name().toLowerCase());
		// 过滤字段
		list.add(new OcrESFilterEntity("entityname", entityname));
		list.add(new OcrESFilterEntity(nameKey, fileterValue));
		list.add(new OcrESFilterEntity(nameKeyKeyword, fileterValue));
		// errorCorrectionOnlyEntiytyPkId reads these return fields by position, pkid at 0 and the
		// name at 1, so this order must stay.
		return new OcrESQueryParam(list, new String[] { "pkid", nameKey });
	}
	
	/**
	 * -- 功能描述: DTS纠错 
	 *					（如果es 数据库配置有误，会出现异常）
	 *					（本地开发 如果没有es 服务 可以捕获异常）
	 * @param entityName 实体名称
	 * @param fileterValue 国际化 名称
	 */
	public static Long errorCorrectionOnlyEntiytyPkId (String entityName, String fileterValue) throws IOException {
		// 判断配置是否有问题
		try {
			// Used only as a check: any exception while reading the region config disables
			// correction and returns null without querying.
			getDefaultEsServiceConfig();
		} catch (Exception e) {
			log.warn("DTS 配置有误,无法使用纠错功能 异常信息:" + e.getMessage(), e);
			return null;
		}
		OcrESQueryParam ocrESQueryParam = setErrorCorrectionEsParam(entityName, fileterValue);
		List<Map<String, Object>> maps = queryDataTopFive(ocrESQueryParam);
		String[] returnFields = ocrESQueryParam.getReturnFields();
		Long pkid = null;
		// Scores are keyed by their text form, so a later hit with the same score replaces the
		// pkid of an earlier one.
		HashMap<String, Long> pkIdBySimilarity = new HashMap<>(maps.size());
		OcrStringSimilarityUitls instance = OcrStringSimilarityUitls.getInstance();
		double max = 0;
		int pkIdIndex = 0, nameIndex = 1;
		  for (Map<String, Object> map : maps) {
			  pkid = Long.valueOf(String.valueOf(map.get(returnFields[pkIdIndex])));
			  String nameValue = String.valueOf(map.get(returnFields[nameIndex]));
			  // Each hit scores the higher of two similarities: one on the raw strings and one on
			  // both strings after OcrStringUtils.strConversion.
			  double similarity = instance.similarity(fileterValue, nameValue);
			  String originValueEncode = OcrStringUtils.strConversion(fileterValue);
			  String targeValueEncode = OcrStringUtils.strConversion(nameValue);
			  double similarityEncode = instance.similarity(originValueEncode, targeValueEncode);
			  double currenValue = Math.max(similarity, similarityEncode);
			  pkIdBySimilarity.put(String.valueOf(currenValue), pkid);
			  // An exact score of 1.0 returns at once, skipping the remaining hits.
			  if (Double.doubleToLongBits(currenValue) == Double.doubleToLongBits(1.0)) {
				  // 完全匹配
				  return pkid;
			  }
			  // With no hits, max stays 0 and the lookup of "0.0" finds nothing, so null is
			  // returned; if every hit scores 0, the pkid of the last hit is returned.
			  max = currenValue > max ? currenValue : max;
		  }
		// 返回纠错后的 pkid
		return pkIdBySimilarity.get(String.valueOf(max));
	}

}
