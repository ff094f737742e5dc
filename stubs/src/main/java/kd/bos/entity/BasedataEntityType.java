// Stand-in for the platform's BasedataEntityType: basic data, with the names of its number and name properties.
package kd.bos.entity;

public class BasedataEntityType extends MainEntityType {
    private String numberProperty = "number";
    private String nameProperty = "name";

    public BasedataEntityType() {
    }

    public BasedataEntityType(String name) {
        super(name);
    }

    public String getNumberProperty() { return numberProperty; }
    public void setNumberProperty(String numberProperty) { this.numberProperty = numberProperty; }
    public String getNameProperty() { return nameProperty; }
    public void setNameProperty(String nameProperty) { this.nameProperty = nameProperty; }
}
