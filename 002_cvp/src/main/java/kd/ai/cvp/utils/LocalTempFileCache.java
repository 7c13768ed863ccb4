/*
 * Stores input streams as files named "<id>.temp" in a "temp/" folder under a cache root, and
 * returns them by id as a stream or a File, or deletes them. Each path is built by getDataFileUrl,
 * which also creates the folder when it is missing. A static initializer starts a daemon timer
 * that, one second after class load and then every ten minutes, deletes files ending in "temp"
 * that were last modified more than ten minutes earlier. A saved file can therefore vanish between
 * ten and about twenty minutes after its last write.
 */
package kd.ai.cvp.utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

import kd.bos.cache.tempfile.BaseTempFileCache;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.FileUtils;
import kd.bos.util.StringUtils;

import org.apache.commons.io.FilenameUtils;

/**
 * 本地临时文件缓存
 */
public class LocalTempFileCache {

	private static final Log logger = LogFactory.getLog(BaseTempFileCache.class);

	/**
	 * Cache root; with "./" files land in "./temp/" relative to the process working directory.
	 */
	private static String cachePath = "./";
	/**
	 * 600000 ms: a file older than this is deleted on the next cleaner run.
	 */
	private static final int temp_file_timeout = 10 * 60 * 1000;// temp file timeout
	private static final int temp_file_schdule_period = 10 * 60 * 1000;// clear task period
	private static final String temp_file_suffix = "temp";
	static {
		// Runs once on first use of the class, so the cleaner starts before any file is saved.
		startClearTimer();
	}

	/**
	 * Throws so the class is used only through its static methods.
	 */
	private LocalTempFileCache() {
		throw new KDBizException("init error");
	}

	public static String saveToLocalTempPath(InputStream in) {
		// The id becomes the file name, for example "tempfile-<uuid>" is stored as
		// "./temp/tempfile-<uuid>.temp".
		String id = "tempfile-" + UUID.randomUUID().toString();
		return saveToLocalTempPath(in, id);
	}

	public static String saveToLocalTempPath(InputStream in, String fileId) {
		try {
			String dataFileUrl = getDataFileUrl(fileId);
			// A null stream writes nothing, yet the id is still returned; any failure, including
			// folder creation, becomes uploadFailed.
			writeToFile(dataFileUrl, in);
			return fileId;
		} catch (Exception ex) {
			throw new KDBizException(ex, BosErrorCode.uploadFailed);
		}
	}

	/**
	 * get local temp file inputStream
	 *
	 * @return if not exist, return null
	 */
	public static InputStream getInputStream(String id) {
		try {
			String dataFileUrl = getDataFileUrl(id);
			dataFileUrl = FileUtils.checkFileUrl(dataFileUrl);
			File file = new File(FilenameUtils.normalize(dataFileUrl));
			// An unknown id yields null rather than an exception.
			if (!file.exists()) {
				return null;
			}
			FileInputStream fis = null;
			try {
				fis = new FileInputStream(file);
			} catch (FileNotFoundException fnfe) {
				// If opening fails after the existence check, the error is only logged and null is
				// returned.
				logger.error(fnfe.getMessage());
			}
			return fis;
		} catch (Exception ex) {
			throw new KDBizException(BosErrorCode.downloadFailed, new Object[]{"id: " + id, ex});
		}
	}

	public static File getFile(String id) {
		String dataFileUrl = getDataFileUrl(id);
		// No existence check here; exists relies on this returning a File for any id.
		File localFile = getLocalFile(dataFileUrl);
		return localFile;
	}

	public static boolean exists(String id) {
		File file = getFile(id);
		return file.exists();
	}

	private static File getLocalFile(String url) {
		url = FileUtils.checkFileUrl(url);
		return new File(FilenameUtils.normalize(url));
	}

	public static boolean remove(String id) {
		try {
			String dataFileUrl = getDataFileUrl(id);
			File file = new File(FilenameUtils.normalize(dataFileUrl));
			// True when the file is already absent, so removing an unknown id counts as success;
			// false only when delete fails.
			return !file.exists() || file.delete();
		} catch (Exception ex) {
			throw new KDException(BosErrorCode.deleteFailed, "delete id:" + id, ex);
		}
	}

	public static boolean batchRemove(List<String> ids) {
		if (ids == null || ids.isEmpty()) {
			return true;
		}
		for (String id : ids) {
			// Stops at the first failed removal: earlier files stay deleted and later ids are not
			// tried.
			boolean remove = remove(id);
			if (!remove) {
				logger.error("清理本地缓存文件异常，异常id:" + id);
				return false;
			}
		}
		return true;
	}


	private static void writeToFile(String fileUrl, InputStream input) {
		if (input == null) {
			return;
		}
		int readLength = 0;
		byte[] bytes = new byte[4096];
		File file = new File(FilenameUtils.normalize(fileUrl));
		// Overwrites any file saved under the same id; only the output stream is closed here, not
		// the caller's input.
		try (FileOutputStream out = new FileOutputStream(file)) {

			while ((readLength = input.read(bytes)) != -1) {
				out.write(bytes, 0, readLength);
			}
			out.flush();
		} catch (IOException ex) {
			throw new KDBizException("文件处理异常，请联系管理员处理。");
		}
	}


	/**
	 * 获取当前KD路径
	 */
	private static String getClientPath() {
		if (cachePath == null || cachePath.length() == 0) {
			URL resource = LocalTempFileCache.class.getClassLoader().getResource("");
			cachePath = resource != null ? resource.getPath() : System.getProperty("user.dir");
		}
		if (!StringUtils.isEmpty(cachePath)) {
			// Appends "/" unless the path already ends in "/" or "\", so "./" stays as it is.
			cachePath = (!cachePath.endsWith("/") && !cachePath.endsWith("\\")) ? cachePath.concat("/") : cachePath;
		}
		return cachePath;
	}

	/**
	 * 获取临时文件缓存路径
	 */
	public static String getCachePath() {
		return getClientPath() + "temp/";
	}

	/**
	 * 获取指定key的临时文件的路径
	 */
	public static String getDataFileUrl(String key) {
		String chidDir = getCachePath();
		File file = new File(FilenameUtils.normalize(chidDir));
		if (!file.exists()) {
			boolean mkdirs = file.mkdirs();
			if (!mkdirs) {
				throw new KDBizException("系统异常，请稍后再试。");
			}
		}
		// Example: key "abc" gives "./temp/abc.temp".
		return chidDir + key + '.' + temp_file_suffix;
	}


	private static String getFileId(String path) {
		if (StringUtils.isEmpty(path)) {
			return StringUtils.getEmpty();
		}
		// Takes the text between the last separator and the last dot, so "./temp/abc.temp" gives
		// "abc".
		return path.substring(path.lastIndexOf(File.separatorChar) + 1, path.lastIndexOf('.'));
	}

	/**
	 * 清除超时的临时文件
	 */
	private static void clearTimeoutKeys() {
		String chidDir = getCachePath();
		File fileDir = new File(FilenameUtils.normalize(chidDir));
		if (!fileDir.isDirectory()) {
			return;
		}
		File[] fileDirs = fileDir.listFiles();
		if (fileDirs == null || fileDirs.length <= 0) {
			return;
		}
		for (File file : fileDirs) {
			//仅针对文件后缀为temp的进行过期清理
			if (file.exists() && file.isFile() && file.getName().endsWith(temp_file_suffix)) {
				// Example: a file modified at time t is deleted by the first run after t + 600000
				// ms.
				if (file.lastModified() + temp_file_timeout < System.currentTimeMillis()) {
					String fileid = getFileId(file.getPath());
					logger.info("fileid:{},lastmodified:{}", fileid, file.lastModified());
					boolean deleteResult = file.delete();
					if (!deleteResult) {
						logger.error("删除临时文件：id:{}失败！", fileid);
					}
				}
			}
		}
	}

	/**
	 * 开启清除超时的临时文件的定时任务
	 */
	private static void startClearTimer() {
		TimerTask task = new TimerTask() {
			@Override
			public void run() {
				try {
					logger.info("执行清除本地临时文件...");
					clearTimeoutKeys();
				} catch (Exception e) {
					// Catching here keeps the Timer alive, since an exception escaping a TimerTask
					// cancels the whole Timer.
					logger.error(e.getMessage());
				}
			}
		};
		// A daemon thread, so the timer does not keep the JVM running.
		Timer timer = new Timer("ai-cvp-localTempFile-cleaner", true);// 创建定时器
		timer.schedule(task, 1000, temp_file_schdule_period);
	}
}
