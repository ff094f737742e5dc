// Stand-in for the platform's IAttachmentModelProxy: the attachments of a form's record, by attachment panel.
package kd.bos.mservice.svc.attach;

import java.util.List;
import java.util.Map;

public interface IAttachmentModelProxy {
    List<Map<String, Object>> getAttachments(String formId, String pkId, String attachKey);
}
