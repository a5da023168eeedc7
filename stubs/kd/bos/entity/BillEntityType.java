// Stand-in for the platform: written from the calls the project makes; not the platform's code.
package kd.bos.entity;

public class BillEntityType extends MainEntityType {
    public BillEntityType(String name) {
        super(name);
    }

    public String getBillNo() {
        return "billno";
    }

    public String getBillStatus() {
        return "billstatus";
    }
}
