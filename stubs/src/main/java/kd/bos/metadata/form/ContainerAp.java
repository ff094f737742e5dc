// Stand-in for the platform's ContainerAp: a control that holds other controls.
package kd.bos.metadata.form;

public abstract class ContainerAp<T> extends ControlAp<T> {
}
