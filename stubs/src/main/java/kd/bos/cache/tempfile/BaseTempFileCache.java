/**
 * Stand-in for the Kingdee Cosmic platform (kd.bos): the temporary file cache on the local folder of the file
 * services (subfolder "tempfile"). Each file has an id "tempfile-&lt;uuid&gt;" and an expiry time; once expired it is
 * deleted and can no longer be read.
 */
package kd.bos.cache.tempfile;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.cache.TempFileCache;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.fileservice.FileService;
import kd.bos.url.UrlService;

public class BaseTempFileCache implements TempFileCache {
	private static final Pattern ID = Pattern.compile("(?:^|[?&])id=(tempfile-[0-9a-f-]+)");
	private final Map<String, Long> expiries = new ConcurrentHashMap<>();

	@Override
	public String saveAsFullUrl(String name, byte[] data, int timeoutSeconds) {
		String id = "tempfile-" + UUID.randomUUID();
		try {
			Path file = file(id);
			Files.createDirectories(file.getParent());
			Files.write(file, data);
		} catch (IOException e) {
			throw new KDBizException(e, BosErrorCode.uploadFailed, name);
		}
		expiries.put(id, System.currentTimeMillis() + Math.max(1, timeoutSeconds) * 1000L);
		return UrlService.getDomainContextUrl() + "/tempfile/download.do?configKey=cvp.tempfile&id=" + id;
	}

	@Override
	public InputStream getInputStream(String url) {
		String id = idOf(url);
		if (id == null || !exists(url)) {
			throw new KDBizException(BosErrorCode.downloadFailed, "临时文件不存在或已过期：" + url);
		}
		try {
			return Files.newInputStream(file(id));
		} catch (IOException e) {
			throw new KDBizException(e, BosErrorCode.downloadFailed, url);
		}
	}

	@Override
	public boolean exists(String url) {
		String id = idOf(url);
		if (id == null) {
			return false;
		}
		Long expiry = expiries.get(id);
		if (expiry != null && expiry < System.currentTimeMillis()) {
			remove(url);
			return false;
		}
		return Files.isRegularFile(file(id));
	}

	@Override
	public void remove(String url) {
		String id = idOf(url);
		if (id != null) {
			expiries.remove(id);
			try {
				Files.deleteIfExists(file(id));
			} catch (IOException e) {
				throw new KDBizException(e, BosErrorCode.deleteFailed, url);
			}
		}
	}

	private static String idOf(String url) {
		if (url == null) {
			return null;
		}
		Matcher m = ID.matcher(url);
		return m.find() ? m.group(1) : url.matches("tempfile-[0-9a-f-]+") ? url : null;
	}

	private static Path file(String id) {
		return FileService.root().resolve("tempfile").resolve(id);
	}
}
