// Stand-in for the platform's MobileListFormAp: the root control of a mobile list's design.
package kd.bos.metadata.form;

public class MobileListFormAp extends MobileFormAp {
}
