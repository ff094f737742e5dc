package kd.bos.service.metadata;

/**
 * Runtime metadata shared between the services that read it.
 */
public interface RuntimeMetadataShareService {

	/**
	 * Returns the runtime metadata text of the form with this number, for this meta type and key.
	 */
	String loadFormRuntimeMeta(String number, short formMetaType, String key);
}
