// Stand-in for the gantt framework: written from the calls the project makes; not the framework's code.
package kd.bd.mpdm.common.gantt.ganttmodel;

/** What a gantt action did to which bill; GanttLogUtils.saveLog keeps it. The result is "1" unless set to "0". */
public class GanttLogModel {
    private String metaKey;
    private String billNo;
    private Object billId;
    private String billFormId;
    private String number;
    private String name;
    private String result = "1";
    private String failCause;

    public GanttLogModel() {
    }

    public GanttLogModel(String metaKey, String billNo, Object billId, String failCause) {
        this.metaKey = metaKey;
        this.billNo = billNo;
        this.billId = billId;
        this.failCause = failCause;
    }

    public String getMetaKey() {
        return metaKey;
    }

    public String getBillNo() {
        return billNo;
    }

    public void setBillNo(String billNo) {
        this.billNo = billNo;
    }

    public Object getBillId() {
        return billId;
    }

    public String getBillFormId() {
        return billFormId;
    }

    public void setBillFormId(String billFormId) {
        this.billFormId = billFormId;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getResult() {
        return result;
    }

    public void setResult(String result) {
        this.result = result;
    }

    public String getFailCause() {
        return failCause;
    }

    public void setFailCause(String failCause) {
        this.failCause = failCause;
    }
}
