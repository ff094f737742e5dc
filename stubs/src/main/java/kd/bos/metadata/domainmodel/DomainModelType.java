// Stand-in for the platform's DomainModelType: a designer's model type, its categories of element types, read anew for
// each call from the shipped data file /domainmodel-types.json (model type name -> {"Categories": [...]}).
package kd.bos.metadata.domainmodel;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.PropertyNamingStrategies;
import com.fasterxml.jackson.databind.annotation.JsonNaming;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

@JsonNaming(PropertyNamingStrategies.UpperCamelCaseStrategy.class)
public class DomainModelType {
    private List<Category> categories = new ArrayList<>();

    public static DomainModelType getDomainModelType(String name) {
        try (InputStream in = DomainModelType.class.getResourceAsStream("/domainmodel-types.json")) {
            Map<String, DomainModelType> types = new ObjectMapper().readValue(in, new TypeReference<Map<String, DomainModelType>>() { });
            return types.get(name);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public List<Category> getCategories() { return categories; }

    @JsonIgnore
    public Map<String, ElementType> getElementTypes() {
        Map<String, ElementType> elementTypes = new LinkedHashMap<>();
        for (Category category : categories) {
            for (ElementType elementType : category.getElementTypes()) {
                elementTypes.put(elementType.getId(), elementType);
            }
        }
        return elementTypes;
    }

    // Part of the DomainModelType stand-in: a category of the designer's toolbox and its element types.
    @JsonNaming(PropertyNamingStrategies.UpperCamelCaseStrategy.class)
    public static class Category {
        private String id;
        private List<ElementType> elementTypes = new ArrayList<>();

        public String getId() { return id; }
        public List<ElementType> getElementTypes() { return elementTypes; }
    }
}
