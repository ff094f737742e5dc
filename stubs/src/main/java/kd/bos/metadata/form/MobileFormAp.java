// Stand-in for the platform's MobileFormAp: the root control of a mobile form's design.
package kd.bos.metadata.form;

public class MobileFormAp extends FormAp {
}
