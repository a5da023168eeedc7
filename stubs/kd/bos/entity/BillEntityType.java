// Stand-in for the platform: written from the calls the project makes; not the platform's code.
package kd.bos.entity;

public class BillEntityType extends MainEntityType {
    public BillEntityType(String name) {
        super(name);
    }

    private String mainOrg;

    /** The key of the bill's main organization field, from the metadata's "mainOrg". */
    public String getMainOrg() {
        return mainOrg;
    }

    public void setMainOrg(String mainOrg) {
        this.mainOrg = mainOrg;
    }
}
