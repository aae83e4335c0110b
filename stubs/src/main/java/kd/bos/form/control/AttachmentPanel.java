// Stand-in for the host platform: an attachment panel.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.control.events.UploadEvent;
import kd.bos.form.control.events.UploadListener;

public class AttachmentPanel extends Control {
    private final List<UploadListener> listeners = new ArrayList<>();

    public void addUploadListener(UploadListener l) {
        listeners.add(l);
    }

    public void upload(Object[] files, boolean remove) {
        for (UploadListener l : new ArrayList<>(listeners)) {
            if (remove) {
                l.afterRemove(new UploadEvent(this, files));
            } else {
                l.afterUpload(new UploadEvent(this, files));
            }
        }
    }
}
