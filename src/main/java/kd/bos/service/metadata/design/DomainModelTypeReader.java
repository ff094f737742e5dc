package kd.bos.service.metadata.design;

import java.util.Map;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.metadata.domainmodel.DomainModelType;

/**
 * 设计器领域模型：按当前设置重写，扩展设计器再做属性控制
 */
public class DomainModelTypeReader {

    /**
     * Answers the model type as the designer reads it (Categories > ElementTypes > Properties), or
     * null for an unknown model type. A light extension takes the light trimming, any other
     * extension the lock types.
     */
    public static Map<String, Object> getDomainModelType(String modelType, boolean isExtension, boolean isLightExtension) {
        DomainModelType type = DomainModelType.getDomainModelType(modelType);
        if (type == null) {
            return null;
        }
        // Rewritten before serializing, so the map reflects the current settings.
        DomainModelTypeRewriteHandler.rewriteDomainModelType(type);
        // The JSON round trip gives a plain nested map, which the extension handlers then edit.
        Map<String, Object> modelMap = SerializationUtils.fromJsonString(SerializationUtils.toJsonString(type), Map.class);
        // Checked first: a light extension gets only the light trimming, even when isExtension is
        // also true.
        if (isLightExtension) {
            DomainModelTypeExtHandler.lightExtHandler(modelMap, modelType);
        } else if (isExtension) {
            DomainModelTypeExtHandler.extHandler(modelMap, modelType);
        }
        return modelMap;
    }
}
