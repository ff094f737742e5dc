// Stand-in for the platform's ExtensibleDao: the extension lock types ("type.modelType.element.property" -> lock) and
// the light-extension property sets (name -> element -> property names) of the shipped data file /extensible.json.
package kd.bos.metadata.extensible;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class ExtensibleDao {
    private static final Settings SETTINGS = read();

    static class Settings {
        public Map<String, ExtLockTypeEnum> lockTypes = new HashMap<>();
        public Map<String, Map<String, Set<String>>> lightProperties = new HashMap<>();
    }

    private static Settings read() {
        try (InputStream in = ExtensibleDao.class.getResourceAsStream("/extensible.json")) {
            return new ObjectMapper().readValue(in, Settings.class);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public static ExtLockTypeEnum getCommonExtLockType(String type, String modelType, String elementName, String propertyName) {
        return SETTINGS.lockTypes.get(type + "." + modelType + "." + elementName + "." + propertyName);
    }

    public static Map<String, Set<String>> getLightProperties(String name) {
        return SETTINGS.lightProperties.getOrDefault(name, Collections.emptyMap());
    }
}
