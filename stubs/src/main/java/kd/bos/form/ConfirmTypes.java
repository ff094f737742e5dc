// Stand-in for the platform's ConfirmTypes: the kinds of confirm box, with the value the client knows.
package kd.bos.form;

public enum ConfirmTypes {
    Default(0);

    private final int value;

    ConfirmTypes(int value) {
        this.value = value;
    }

    public int getValue() { return value; }
}
