/** Stand-in for the Kingdee Cosmic platform (kd.bos): a listener of file uploads. */
package kd.bos.form.control.events;

public interface UploadListener {
	default void beforeUpload(BeforeUploadEvent evt) {
	}

	default void upload(UploadEvent evt) {
	}

	default void afterUpload(UploadEvent evt) {
	}
}
