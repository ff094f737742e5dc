// Stand-in for the platform's MobileBillFormAp: the root control of a mobile bill's design.
package kd.bos.metadata.form;

public class MobileBillFormAp extends BillFormAp {
}
