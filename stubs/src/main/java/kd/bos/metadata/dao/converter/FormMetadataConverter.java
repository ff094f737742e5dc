// Stand-in for the platform's FormMetadataConverter: a designer's content (or its "formmeta" part) read as a form design.
package kd.bos.metadata.dao.converter;

import java.util.Map;

import kd.bos.dataentity.serialization.DcJsonSerializer;
import kd.bos.metadata.AbstractMetadata;

public class FormMetadataConverter {
    public AbstractMetadata convertTo(Map<String, Object> content) {
        Object formMeta = content.containsKey("formmeta") ? content.get("formmeta") : content;
        return (AbstractMetadata) new DcJsonSerializer(null).deserializeFromMap((Map<String, Object>) formMeta, null);
    }
}
