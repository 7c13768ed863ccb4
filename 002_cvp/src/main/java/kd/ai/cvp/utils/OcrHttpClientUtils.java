/*
 * Sends signed HTTP calls from the OCR module to a cloud recognition service and returns the
 * response as text or bytes. Each public call first builds authentication headers in
 * kdCloudPlatformHeader, which reads a client ID and secret from the cvp_service_auth_config
 * record and signs the method, a path from getUri, the query parameters, a timestamp and a nonce.
 * It then hands those headers to a GET or POST helper that prefixes OcrMCUtils.getOcrServiceIp()
 * to the api path. All calls share one static pooled CloseableHttpClient, and the trace ID is
 * logged and sent as X-Request-Id.
 */
package kd.ai.cvp.utils;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Date;
import java.util.List;
import java.util.Objects;
import java.util.TreeMap;
import java.util.UUID;

import kd.ai.cvp.entity.param.OcrParam;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;

import org.apache.http.Consts;
import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.StatusLine;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.entity.mime.content.InputStreamBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.impl.client.LaxRedirectStrategy;
import org.apache.http.message.BasicHeader;
import org.apache.http.util.EntityUtils;

/**
 * @classname: OcrHttpClientUtils
 * @description: ocr识别-APIClient，封装http多通道调用方法--云平台服务调用
 */
public class OcrHttpClientUtils {

    private static final Log logger = LogFactory.getLog(OcrHttpClientUtils.class);
    /**
     * 创建连接的最大等待时间
     */
    private static int default_connectionTimeout = 5000;
    /**
     * 使用连接池来管理连接时，从连接池中获取可用连接的最大等待时间
     */
    private static int default_connectRequestTimeout = 5000;
    /**
     * 等待响应的最大等待时间
     */
    private static int default_readTimeout = 300000;

    /**
     * 默认请求配置
     */
    private static RequestConfig requestConfig = RequestConfig.custom().setConnectTimeout(default_connectionTimeout)
            .setConnectionRequestTimeout(default_connectRequestTimeout).setSocketTimeout(default_readTimeout).build();
    /**
     * httpClient
     */
    private static HttpClientBuilder httpClientBuilder = HttpClients.custom().setRedirectStrategy(new LaxRedirectStrategy()).setDefaultRequestConfig(requestConfig).setMaxConnTotal(20).setMaxConnPerRoute(10);
    //获取默认client
    private static CloseableHttpClient httpClient = httpClientBuilder.build();


    /**
     * Takes the trace ID from the current RequestContext and delegates, so the caller only
     * supplies the api path and body.
     */
    public static String kdCloudHttpClientPost(String api, HttpEntity httpEntity) throws Exception {
        String traceId = RequestContext.get().getTraceId();
        return kdCloudHttpClientTraceIdPost(api, httpEntity, traceId);
    }

    /**
     * The POST is signed with null params, so only the path, timestamp and nonce enter the
     * signature and the body is not covered by it.
     */
    public static String kdCloudHttpClientTraceIdPost(String api, HttpEntity httpEntity, String traceId) throws Exception {

        //header部分
        String method = "POST";
        Header[] headers = kdCloudPlatformHeader(method, api, null, traceId);

        String respStr = httpClientPostByHttpEntity(httpClient, api, httpEntity, headers);
        // The body text goes through OcrControlUtils.unicodeDecode before it is returned; the GET
        // helpers return their text without this step.
        return OcrControlUtils.unicodeDecode(respStr);
    }

    /**
     * The same params list is used both to sign and to build the query string, so the signed and
     * sent parameters come from one source.
     */
    public static String kdCloudHttpClientGet(String api, List<OcrParam> params) throws Exception {
        //header部分
        String method = "GET";
        String traceId = RequestContext.get().getTraceId();
        Header[] headers = kdCloudPlatformHeader(method, api, params, traceId);
        return httpClientGet(httpClient, api, headers, params);
    }

    /**
     * Signs and sends the request like kdCloudHttpClientGet, but returns the 200 response body as
     * raw bytes instead of text.
     */
    public static byte[] httpGetResponseFileBytes(String api, List<OcrParam> params) throws Exception {
        //header部分
        String method = "GET";
        String traceId = RequestContext.get().getTraceId();
        Header[] headers = kdCloudPlatformHeader(method, api, params, traceId);
        String url = OcrMCUtils.getOcrServiceIp() + api;
        StringBuilder requstUrl = new StringBuilder(url);
        // Values are appended as they are, without the URL encoding httpClientGet applies; the
        // first pair gets '?' and later ones '&', so [(a,1),(b,2)] gives api?a=1&b=2.
        if (params != null) {
            for (int i = 0; i < params.size(); i++) {
                if (i == 0) {
                    requstUrl.append('?');
                } else {
                    requstUrl.append('&');
                }
                requstUrl.append(params.get(i).getKey()).append('=')
                        .append(params.get(i).getValue());
            }
        }
        HttpGet httpGet = new HttpGet();
        httpGet.setConfig(getTimeOutConfig());
        httpGet.setURI(new URI(requstUrl.toString()));
        httpGet.setHeaders(headers);
        try (
                CloseableHttpResponse httpResponse = httpClient.execute(httpGet)) {
            logger.info(String.format("%s 接口,GET 调用云平台算法识别返回信息: traceId: %s", url, RequestContext.get().getTraceId()));
            // Any status other than 200 throws with the JSON form of the status line; the body is
            // not read on this path.
            if (200 != httpResponse.getStatusLine().getStatusCode()) {
                throw new KDBizException(ResManager.loadKDString(String.format("请求异常：%s", SerializationUtils.toJsonString(httpResponse.getStatusLine())), "OcrHttpClientUtils_0", "ai-cvp-commom", new Object[0]));
            } else {
                return EntityUtils.toByteArray(httpResponse.getEntity());
            }
        } catch (IOException e) {
            throw new KDBizException(ResManager.loadKDString("视觉识别网络请求异常,请重试", "OcrHttpClientUtils_1", "ai-cvp-commom", new Object[0]));
        }
    }

    /**
     * 调用识别底层,get请求方式
     */
    public static String httpClientGet(CloseableHttpClient httpClient, String api, Header[] headers, List<OcrParam> params) throws Exception {
        String result = "";
        String url = OcrMCUtils.getOcrServiceIp() + api;
        StringBuilder requstUrl = new StringBuilder(url);
        if (params != null) {
            for (int i = 0; i < params.size(); i++) {
                if (i == 0) {
                    requstUrl.append('?');
                } else {
                    requstUrl.append('&');
                }
                // Each value goes through String.valueOf and then UTF-8 URLEncoder, so a null
                // value is sent as "null" and a space becomes '+': [(a,1),(b,"x y")] gives
                // ?a=1&b=x+y. Keys are appended unencoded.
                requstUrl.append(params.get(i).getKey()).append('=').append(URLEncoder.encode(String.valueOf(params.get(i).getValue()), StandardCharsets.UTF_8));
            }
        }
        HttpGet httpGet = new HttpGet();
        // The per-request config replaces the client's default one for this request, applying the
        // 5000 ms connect timeout and the 300000 ms socket timeout.
        httpGet.setConfig(getTimeOutConfig());
        httpGet.setURI(new URI(requstUrl.toString()));
        httpGet.setHeaders(headers);
        logger.info(String.format("%s%s 接口,调用云平台算法接口 traceId: %s", url, api, RequestContext.get().getTraceId()));
        try (CloseableHttpResponse httpResponse = httpClient.execute(httpGet)) {
            logger.info(String.format("%s%s 接口,GET 调用云平台算法识别返回信息: traceId: %s", url, api, RequestContext.get().getTraceId()));
            StatusLine statusLine = httpResponse.getStatusLine();
            HttpEntity entity = httpResponse.getEntity();
            // On a non-200 status the body is read into the message, so the service's error text
            // reaches both the log and the exception. If reading that body fails, the IOException
            // handler below turns it into the generic retry message.
            if (200 != httpResponse.getStatusLine().getStatusCode()) {
                String message = ResManager.loadKDString(String.format("请求异常：StatusLine: %s, Body: %s", SerializationUtils.toJsonString(statusLine), EntityUtils.toString(entity, StandardCharsets.UTF_8)), "OcrHttpClientUtils_0", "ai-cvp-commom", new Object[0]);
                logger.error(String.format("%s%s 接口,调用云平台算法接口 traceId: %s,错误信息：%s", url, api, RequestContext.get().getTraceId(), message));
                throw new KDBizException(message);
            } else {
                result = EntityUtils.toString(httpResponse.getEntity(), StandardCharsets.UTF_8);
            }
        } catch (IOException e) {
            logger.error(String.format("%s%s 接口,调用云平台算法接口 traceId: %s,错误信息：%s", url, api, RequestContext.get().getTraceId(), e.getMessage()));
            throw new KDBizException(ResManager.loadKDString("视觉识别网络请求异常,请重试", "OcrHttpClientUtils_1", "ai-cvp-commom", new Object[0]));
        }
        logger.info(String.format("%s 接口,GET 调用云平台算法识别返回信息: traceId: %s", url, RequestContext.get().getTraceId()));
        return result;
    }

    /**
     * 发送图片文件：非BASE64编码图片
     *
     * @param fileIn    待识别图片数据流
     * @param paramName 文件参数名
     * @param ocrId     选填，不为空时一并传递
     * @return 请求体
     */
    public static HttpEntity getHttpFileEntity(InputStream fileIn, String paramName, String ocrId) {
        MultipartEntityBuilder multipartEntityBuilder = MultipartEntityBuilder.create();
        multipartEntityBuilder.setCharset(StandardCharsets.UTF_8);
        // BROWSER_COMPATIBLE mode with a UTF-8 charset keeps non-ASCII part names and file names
        // readable as plain text in the multipart headers.
        multipartEntityBuilder.setMode(HttpMultipartMode.BROWSER_COMPATIBLE);
        // The part's file name is the current epoch millisecond count plus ".png", e.g. 1000 ms
        // gives "1000.png", whatever the stream actually contains.
        InputStreamBody bin = new InputStreamBody(fileIn, new Date().getTime() + ".png");
        multipartEntityBuilder.addPart(paramName, bin);
        // ocrId is added as a UTF-8 text/plain part only when StringUtils.isNotEmpty accepts it;
        // otherwise the entity carries the file part alone.
        if (StringUtils.isNotEmpty(ocrId)) {
            multipartEntityBuilder.addPart("ocrId", new StringBody(ocrId, ContentType.create("text/plain", Consts.UTF_8)));
        }
        return multipartEntityBuilder.build();
    }

    /**
     * Convenience overload that builds the same multipart body with no ocrId part.
     */
    public static HttpEntity getHttpFileEntity(InputStream fileIn, String paramName) {
        return getHttpFileEntity(fileIn, paramName, null);
    }

    /**
     * post 方式调用
     *
     * @param api        请求地址
     * @param httpEntity 请求参数
     */
    public static String httpClientPostByHttpEntity(CloseableHttpClient httpClient, String api, HttpEntity httpEntity, Header[] headers) {
        // Unlike the GET helpers, no query string is built; the URL is the service address joined
        // to api, and all data travels in the entity.
        String url = OcrMCUtils.getOcrServiceIp();
        HttpPost httpPost = new HttpPost(url + api);
        httpPost.setConfig(getTimeOutConfig());
        httpPost.setEntity(httpEntity);
        httpPost.setHeaders(headers);
        String result;
        logger.info(String.format("%s%s 接口,调用云平台算法接口 traceId: %s", url, api, RequestContext.get().getTraceId()));
        try (CloseableHttpResponse httpResponse = httpClient.execute(httpPost)) {
            logger.info(String.format("%s%s 接口,POST 调用云平台算法识别返回信息: traceId: %s", url, api, RequestContext.get().getTraceId()));
            StatusLine statusLine = httpResponse.getStatusLine();
            HttpEntity entity = httpResponse.getEntity();
            if (200 != statusLine.getStatusCode()) {
                String message = ResManager.loadKDString(String.format("请求异常：StatusLine: %s, Body: %s", SerializationUtils.toJsonString(statusLine), EntityUtils.toString(entity, StandardCharsets.UTF_8)), "OcrHttpClientUtils_0", "ai-cvp-commom", new Object[0]);
                logger.error(String.format("%s%s 接口,调用云平台算法接口 traceId: %s,错误信息：%s", url, api, RequestContext.get().getTraceId(), message));
                throw new KDBizException(message);
            }
            // The body is read only after the status check, so a successful call returns the whole
            // response decoded as UTF-8.
            result = EntityUtils.toString(entity, StandardCharsets.UTF_8);
        } catch (IOException e) {
            logger.error(String.format("%s%s 接口,调用云平台算法接口 traceId: %s,错误信息：%s", url, api, RequestContext.get().getTraceId(), e.getMessage()));
            throw new KDBizException(ResManager.loadKDString("视觉识别服务请求异常,请重试", "OcrHttpClientUtils_0", "ai-cvp-commom", new Object[0]));
        }
        return result;
    }

    /**
     * Builds a fresh config on each call with only the connect and socket timeouts set; no
     * connection-request timeout is included.
     */
    private static RequestConfig getTimeOutConfig() {
        return RequestConfig.custom().setConnectTimeout(default_connectionTimeout)
                .setSocketTimeout(default_readTimeout).build();
    }

    /**
     * Produces the full header set for one request. A new timestamp and nonce are made on every
     * call, so headers cannot be reused across requests.
     */
    private static Header[] kdCloudPlatformHeader(String method, String path, List<OcrParam> params, String traceId) throws Exception {

        // The signed path is getUri(path), which prepends any path prefix found in the configured
        // host property, while the request itself is sent to getOcrServiceIp() + api.
        path = getUri(path);

        // Credentials come from the single record with id 1; if it is absent, the call fails
        // before any network traffic takes place.
        DynamicObject dynamicObject = QueryServiceHelper.queryOne("cvp_service_auth_config", "id,clientid,publiccipher", new QFilter[]{new QFilter("id", "=", 1)});
        if (Objects.isNull(dynamicObject)) {
            throw new KDBizException("预置秘钥不存在，请部署元数据.");
        }
        String xApiClientID     = dynamicObject.getString("clientid");
        String publicKeySecret  = dynamicObject.getString("publiccipher");
        String clientSecret     = CommonUtil.decodeString(publicKeySecret);
        String xApiAuthVersion  = "2.0";
        // The timestamp is in whole seconds: 12345 ms since the epoch gives "12".
        String xApiTimeStamp    = String.valueOf(System.currentTimeMillis() / 1000);
        // The nonce is a random UUID with its dashes removed, 32 hex characters, so two requests
        // never share one signature input.
        String xApiNonce        = UUID.randomUUID().toString().replace("-", "");

        // These two entries are the signed headers, and their names match the X-Api-SignHeaders
        // value sent below. TreeMap keeps both maps sorted by key, so CommonUtil.sign sees a fixed
        // order whatever order the list had.
        TreeMap<String, String> xApiSignHeaders = new TreeMap<String, String>() {{
            put("X-Api-Nonce", xApiNonce);
            put("X-Api-TimeStamp", xApiTimeStamp);
        }};
        TreeMap<String, String> paramMap = new TreeMap<>();
        if (params != null) {
            for (OcrParam param : params) {
                // For duplicate keys, only the last value is kept in the signature, while the
                // query string built by the GET helpers still carries every pair.
                paramMap.put(param.getKey(), String.valueOf(param.getValue()));
            }
        }

        // Encoding, replacing %0D%0A with %20, decoding and then deleting spaces together remove
        // every CRLF pair and every space from the signature. URLEncoder writes spaces as '+', and
        // decoding turns them back into spaces.
        String signature = URLEncoder.encode(CommonUtil.sign(method, path, paramMap, xApiSignHeaders, clientSecret), "utf-8").replaceAll("%0D%0A", "%20");
        Header[] headers = new BasicHeader[]{
                new BasicHeader("X-Api-ClientID", xApiClientID),
                new BasicHeader("X-Api-Auth-Version", xApiAuthVersion),
                new BasicHeader("X-Api-TimeStamp", xApiTimeStamp),
                new BasicHeader("X-Api-Nonce", xApiNonce),
                new BasicHeader("X-Api-SignHeaders", "X-Api-TimeStamp,X-Api-Nonce"),
                new BasicHeader("X-Request-Id", traceId),
                new BasicHeader("X-Api-Signature", URLDecoder.decode(signature, "utf-8").replaceAll(" ", "")),
                new BasicHeader("accept", "*/*"),
                new BasicHeader("connection", "Keep-Alive"),
        };
        return headers;
    }

    /**
     * Returns the path used for signing: the path part of the configured host joined to api.
     */
    public static String getUri(String api) {
        String host = System.getProperty("cvp.ocr.service.host");
        // 兼容旧的服务地址配置项
        String hostOld = System.getProperty("algo.ocr.service.ip");
        // cvp.ocr.service.host takes precedence; algo.ocr.service.ip is used only when the newer
        // property is empty.
        host = StringUtils.isEmpty(host) ? hostOld : host;
        if (kd.bos.dataentity.utils.StringUtils.isNotEmpty(host)) {
            String hostWithoutScheme = "";
            String path = "";
            host = host.trim();
            // "https" is tested first so its scheme is removed whole. A host containing neither
            // scheme leaves hostWithoutScheme empty, so no prefix is taken from it.
            if (host.contains("https")) {
                hostWithoutScheme = host.replaceAll("https://", "");
            } else if (host.contains("http")) {
                hostWithoutScheme = host.replaceAll("http://", "");
            }
            int index = hostWithoutScheme.indexOf('/');
            if (index > -1) {
                path = hostWithoutScheme.substring(index);
                if (path.endsWith("/")) {
                    path = path.substring(0, path.lastIndexOf('/'));
                }
            }
            StringBuilder newpath = new StringBuilder(path);
            // Exactly one slash joins prefix and api: "v1/x" and "/v1/x" both give "/base/v1/x".
            if (api.startsWith("/")) {
                newpath.append(api);
            } else {
                newpath.append('/').append(api);
            }
            return newpath.toString();
        } else {
            // With no host configured, the api path is signed unchanged.
            return api;
        }
    }
}
