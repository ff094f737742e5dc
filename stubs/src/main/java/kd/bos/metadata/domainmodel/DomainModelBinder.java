// Stand-in for the platform's DomainModelBinder: binds a type name to the class (PackageName + "." + Id) of the model
// type's element type with that Id.
package kd.bos.metadata.domainmodel;

public class DomainModelBinder {
    private final DomainModelType modelType;

    public DomainModelBinder(DomainModelType modelType) {
        this.modelType = modelType;
    }

    /** The design JSON here has no inheritance marks to write, so the flag changes nothing. */
    public void setWriteInheritFlag(boolean writeInheritFlag) {
    }

    public Class<?> bindToType(String typeName) {
        ElementType elementType = modelType.getElementTypes().get(typeName);
        if (elementType == null) {
            return null;
        }
        try {
            return Class.forName(elementType.getPackageName() + "." + typeName);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }
}
