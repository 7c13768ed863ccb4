/** Stand-in for the Kingdee Cosmic platform (kd.bos): the platform's own error codes. */
package kd.bos.exception;

public final class BosErrorCode {
	public static final ErrorCode nullError = new ErrorCode("bos.nullError", "{0}");
	public static final ErrorCode uploadFailed = new ErrorCode("bos.uploadFailed", "文件上传失败。{0}");
	public static final ErrorCode downloadFailed = new ErrorCode("bos.downloadFailed", "文件下载失败：{0}");
	public static final ErrorCode deleteFailed = new ErrorCode("bos.deleteFailed", "文件删除失败：{0}");

	private BosErrorCode() {
	}
}
