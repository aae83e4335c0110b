// Stand-in for the host platform: the type of a base-data entity.
package kd.bos.entity;

public class BasedataEntityType extends MainEntityType {
    private final String nameProperty;

    public BasedataEntityType(String name, String nameProperty) {
        super(name);
        this.nameProperty = nameProperty;
    }

    public String getNameProperty() {
        return nameProperty;
    }
}
