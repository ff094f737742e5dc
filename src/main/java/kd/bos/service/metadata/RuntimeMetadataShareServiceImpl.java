package kd.bos.service.metadata;

/**
 * Hands out the runtime metadata the rebuilder wrote, as the metadata reader reads it.
 */
public class RuntimeMetadataShareServiceImpl implements RuntimeMetadataShareService {

	private final MetadataServiceReader reader = new MetadataServiceReader();

	@Override
	public String loadFormRuntimeMeta(String number, short formMetaType, String key) {
		// Passes the arguments through unchanged, so this answers exactly what the metadata reader
		// reads.
		return reader.loadFormRuntimeMeta(number, formMetaType, key);
	}
}
