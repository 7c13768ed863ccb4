/**
 * Stand-in for the Kingdee Cosmic platform (kd.bos): the file services. The attachment and the image service store
 * into the same local folder (system property {@code cvp.files.dir}), so a path written by one is readable by the other.
 */
package kd.bos.fileservice;

public final class FileServiceFactory {
	private static final FileService ATTACHMENT = new FileService("attachment");
	private static final FileService IMAGE = new FileService("image");

	private FileServiceFactory() {
	}

	public static FileService getAttachmentFileService() {
		return ATTACHMENT;
	}

	public static FileService getImageFileService() {
		return IMAGE;
	}
}
