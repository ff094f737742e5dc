// Stand-in for the platform's Property: a designer property of an element type, its name and the action and hide
// settings put on it.
package kd.bos.metadata.domainmodel;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.databind.PropertyNamingStrategies;
import com.fasterxml.jackson.databind.annotation.JsonNaming;

import java.util.Map;

@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonNaming(PropertyNamingStrategies.UpperCamelCaseStrategy.class)
public class Property {
    private String propertyName;
    private Map<String, Object> action;
    private Map<String, Object> hide;

    public String getPropertyName() { return propertyName; }
    public Map<String, Object> getAction() { return action; }
    public void setAction(Map<String, Object> action) { this.action = action; }
    public Map<String, Object> getHide() { return hide; }
    public void setHide(Map<String, Object> hide) { this.hide = hide; }
}
