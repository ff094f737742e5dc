// Stand-in for the platform's RuntimeMetaType: the kinds of runtime metadata rows, each with its short code.
package kd.bos.entity;

public enum RuntimeMetaType {
    Form(1), Client(2), TabLayout(3), PluginScript(4), Config(5), EnabledControls(6),
    Entity(11), Operation(12), NetCtrlOperation(13), PrincipalRelation(14), PermissionItem(15), BaseDataFieldFilter(16),
    App(21);

    private final short value;

    RuntimeMetaType(int value) {
        this.value = (short) value;
    }

    public short getValue() { return value; }
}
