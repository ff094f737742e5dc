// Stand-in for the platform's DataEntitySerializer: a data object as JSON, all its properties included.
package kd.bos.dataentity.serialization;

public class DataEntitySerializer {
    public static String serializerToString(Object dataEntity, DataEntitySerializerOption option) {
        // The option is ignored here; the platform's serializer honors it.
        return SerializationUtils.toJsonString(dataEntity);
    }
}
