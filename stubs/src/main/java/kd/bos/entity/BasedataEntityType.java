// Stand-in for the platform's BasedataEntityType: basic data, with the names of its number and name properties.
package kd.bos.entity;

public class BasedataEntityType extends MainEntityType {
    private final String numberProperty = "number";

    public BasedataEntityType() {
    }

    public BasedataEntityType(String name) {
        super(name);
    }

    public String getNumberProperty() { return numberProperty; }
}
