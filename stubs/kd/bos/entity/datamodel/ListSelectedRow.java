// Stand-in for the platform: written from the calls the project makes; not the platform's code.
package kd.bos.entity.datamodel;

public class ListSelectedRow {
    private Object primaryKeyValue;
    private Object entryPrimaryKeyValue;
    private String billNo;
    private String billStatus;
    private int rowKey;
    private String name;
    private String number;
    private long mainOrgId;

    public ListSelectedRow() {
    }

    public ListSelectedRow(Object primaryKeyValue) {
        this.primaryKeyValue = primaryKeyValue;
    }

    public Object getPrimaryKeyValue() {
        return primaryKeyValue;
    }

    public void setPrimaryKeyValue(Object primaryKeyValue) {
        this.primaryKeyValue = primaryKeyValue;
    }

    public Object getEntryPrimaryKeyValue() {
        return entryPrimaryKeyValue;
    }

    public void setEntryPrimaryKeyValue(Object entryPrimaryKeyValue) {
        this.entryPrimaryKeyValue = entryPrimaryKeyValue;
    }

    public String getBillNo() {
        return billNo;
    }

    public void setBillNo(String billNo) {
        this.billNo = billNo;
    }

    public String getBillStatus() {
        return billStatus;
    }

    public void setBillStatus(String billStatus) {
        this.billStatus = billStatus;
    }

    public int getRowKey() {
        return rowKey;
    }

    public void setRowKey(int rowKey) {
        this.rowKey = rowKey;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public long getMainOrgId() {
        return mainOrgId;
    }

    public void setMainOrgId(long mainOrgId) {
        this.mainOrgId = mainOrgId;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }
}
