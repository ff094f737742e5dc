// Stand-in for the platform's ElementType: an element of a model type (its Id, the PackageName of its class) and its
// properties.
package kd.bos.metadata.domainmodel;

import com.fasterxml.jackson.databind.PropertyNamingStrategies;
import com.fasterxml.jackson.databind.annotation.JsonNaming;

import java.util.ArrayList;
import java.util.List;

@JsonNaming(PropertyNamingStrategies.UpperCamelCaseStrategy.class)
public class ElementType {
    private String id;
    private String packageName;
    private List<Property> properties = new ArrayList<>();

    public String getId() { return id; }
    public String getPackageName() { return packageName; }
    public List<Property> getProperties() { return properties; }
}
