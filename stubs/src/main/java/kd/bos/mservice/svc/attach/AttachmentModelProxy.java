// Stand-in for the platform's attachment service (IAttachmentModelProxy in kd-services.properties): keeps the
// attachments put in, by form, record and panel.
package kd.bos.mservice.svc.attach;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class AttachmentModelProxy implements IAttachmentModelProxy {
    private final Map<String, List<Map<String, Object>>> attachments = new ConcurrentHashMap<>();

    public void addAttachment(String formId, String pkId, String attachKey, Map<String, Object> attachment) {
        attachments.computeIfAbsent(formId + "|" + pkId + "|" + attachKey, k -> new CopyOnWriteArrayList<>()).add(attachment);
    }

    @Override
    public List<Map<String, Object>> getAttachments(String formId, String pkId, String attachKey) {
        return new ArrayList<>(attachments.getOrDefault(formId + "|" + pkId + "|" + attachKey, new ArrayList<>()));
    }
}
