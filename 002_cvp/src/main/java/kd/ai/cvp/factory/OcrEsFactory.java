/*
 * Reads the full-text search server address for a region from the system property
 * cvp.es.<region>.url and hands out one shared search client per distinct address. getEsClient
 * resolves the address through getServerConfig first, so a missing address fails before any client
 * is built.
 */
package kd.ai.cvp.factory;

import java.util.Collections;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.http.HttpHost;
import org.elasticsearch.client.RestClient;
import org.elasticsearch.client.RestHighLevelClient;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.util.StringUtils;

/**
 * 全文检索（ES）区域的服务配置与客户端：区域地址读取配置项 cvp.es.&lt;region&gt;.url（如 http://127.0.0.1:9200）
 */
public class OcrEsFactory {

	/**
	 * Keyed by the trimmed url, not by region, so two regions with the same address share one
	 * client; nothing here removes or closes a client.
	 */
	private static final Map<String, RestHighLevelClient> CLIENTS = new ConcurrentHashMap<>();

	private OcrEsFactory() {
	}

	/**
	 * 区域的服务配置：url；未配置地址时抛出异常
	 */
	public static Map<String, String> getServerConfig(String region) {
		String key = String.format("cvp.es.%s.url", region);
		String url = System.getProperty(key);
		if (StringUtils.isEmpty(url)) {
			throw new KDBizException(String.format(ResManager.loadKDString("未配置全文检索服务地址，请检查配置项%s。",
					"OcrEsFactory_0", "ai-cvp-common"), key));
		}
		// Trimmed so that blanks around the property value do not produce a second cache key for
		// the same address.
		return Collections.singletonMap("url", url.trim());
	}

	/**
	 * 区域的 ES 客户端，按地址复用
	 */
	public static RestHighLevelClient getEsClient(String region) {
		String url = getServerConfig(region).get("url");
		// computeIfAbsent on the concurrent map builds at most one client per url, even when
		// callers race.
		return CLIENTS.computeIfAbsent(url, u -> new RestHighLevelClient(RestClient.builder(HttpHost.create(u))));
	}
}
