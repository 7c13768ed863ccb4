/**
 * Stand-in for the Kingdee Cosmic platform (kd.bos): a file service on a local folder, the system property
 * {@code cvp.files.dir} (default ./target/cvp-files). A file's path (e.g. "/cvp/1/202501/cvp_template/images/a.jpg")
 * is relative to that folder. Reading also accepts the URLs that {@code UrlService.getImageFullUrl} gives
 * ("http://host:port/ierp/fs/&lt;path&gt;"), "file:" URLs inside the folder, and temporary-file URLs.
 */
package kd.bos.fileservice;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;

import kd.bos.cache.CacheFactory;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;

public class FileService {
	private static final String FS_MARK = "/ierp/fs/";
	private final String name;

	FileService(String name) {
		this.name = name;
	}

	/** The folder of the file services. */
	public static Path root() {
		return Paths.get(System.getProperty("cvp.files.dir", "./target/cvp-files")).toAbsolutePath().normalize();
	}

	/** The local file for a stored path or one of the URLs of a stored file; it must lie in the folder. */
	public static Path toFile(String pathOrUrl) {
		if (pathOrUrl == null || pathOrUrl.trim().isEmpty()) {
			throw new KDBizException("文件路径为空。");
		}
		Path root = root();
		String p = pathOrUrl.trim();
		Path file;
		if (p.startsWith("file:")) {
			file = Paths.get(URI.create(p.replace(" ", "%20"))).normalize();
		} else {
			if (p.startsWith("http://") || p.startsWith("https://")) {
				int at = p.indexOf(FS_MARK);
				String rawPath = at < 0 ? URI.create(p).getRawPath() : p.substring(at + FS_MARK.length());
				p = URLDecoder.decode(rawPath.split("[?#]")[0].replace("+", "%2B"), StandardCharsets.UTF_8);
			}
			file = root.resolve(p.replace('\\', '/').replaceFirst("^/+", "")).normalize();
		}
		if (!file.startsWith(root)) {
			throw new KDBizException("非法的文件路径：" + pathOrUrl);
		}
		return file;
	}

	private static boolean isTempUrl(String path) {
		return path != null && path.contains("tempfile/download.do");
	}

	/** Stores the item's content at its path (replacing an older file) and returns that path. */
	public String upload(FileItem item) {
		String path = item.getPath() != null ? item.getPath() : "/" + name + "/" + item.getFileName();
		try (InputStream in = item.getInputStream()) {
			Path file = toFile(path);
			Files.createDirectories(file.getParent());
			Files.copy(in, file, StandardCopyOption.REPLACE_EXISTING);
			return path.startsWith("/") ? path : "/" + path;
		} catch (IOException e) {
			throw new KDBizException(e, BosErrorCode.uploadFailed, path);
		}
	}

	public InputStream getInputStream(String path) {
		if (isTempUrl(path)) {
			return CacheFactory.getCommonCacheFactory().getTempFileCache().getInputStream(path);
		}
		Path file = toFile(path);
		try {
			return Files.newInputStream(file);
		} catch (IOException e) {
			throw new KDBizException(e, BosErrorCode.downloadFailed, path);
		}
	}

	public boolean exists(String path) {
		if (path == null || path.trim().isEmpty()) {
			return false;
		}
		if (isTempUrl(path)) {
			return CacheFactory.getCommonCacheFactory().getTempFileCache().exists(path);
		}
		return Files.isRegularFile(toFile(path));
	}

	/** Deletes the file if there is one. */
	public void delete(String path) {
		if (path == null || path.trim().isEmpty()) {
			return;
		}
		if (isTempUrl(path)) {
			CacheFactory.getCommonCacheFactory().getTempFileCache().remove(path);
			return;
		}
		try {
			Files.deleteIfExists(toFile(path));
		} catch (IOException e) {
			throw new KDException(BosErrorCode.deleteFailed, path, e);
		}
	}
}
