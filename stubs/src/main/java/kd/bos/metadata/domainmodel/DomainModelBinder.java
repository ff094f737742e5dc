// Stand-in for the platform's DomainModelBinder: binds a type name to the class (PackageName + "." + Id) of the model
// type's element type with that Id, and keeps the write-inherit flag.
package kd.bos.metadata.domainmodel;

public class DomainModelBinder {
    private final DomainModelType modelType;
    private boolean writeInheritFlag;

    public DomainModelBinder(DomainModelType modelType) {
        this.modelType = modelType;
    }

    public boolean isWriteInheritFlag() { return writeInheritFlag; }
    public void setWriteInheritFlag(boolean writeInheritFlag) { this.writeInheritFlag = writeInheritFlag; }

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
