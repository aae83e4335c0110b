// Stand-in for the host platform: listener of an attachment panel.
package kd.bos.form.control.events;

public interface UploadListener {
    default void afterUpload(UploadEvent e) {
    }

    default void afterRemove(UploadEvent e) {
    }
}
