// Stand-in for the platform's MessageBoxOptions: the buttons of a message box, with the value the client knows.
package kd.bos.form;

public enum MessageBoxOptions {
    None(0);

    private final int value;

    MessageBoxOptions(int value) {
        this.value = value;
    }

    public int getValue() { return value; }
}
