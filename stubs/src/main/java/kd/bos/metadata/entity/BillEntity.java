// Stand-in for the platform's BillEntity: the root entity of a bill, with the key of its bill-number field.
package kd.bos.metadata.entity;

public class BillEntity extends Entity {
    private String billNo;

    public String getBillNo() { return billNo; }
    public void setBillNo(String billNo) { this.billNo = billNo; }
}
