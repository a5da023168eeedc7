// Stand-in for the platform: written from the calls the project makes; not the platform's code.
package kd.bos.entity.botp.runtime;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.botp.ConvertBill;
import kd.bos.entity.botp.ConvertOpType;
import kd.bos.entity.datamodel.ListSelectedRowCollection;

/** What the push form is opened with (passed on as JSON): source, target bills with their rules, rows. */
public class ConvertOpParameter {
    private ConvertOpType opType;
    private String entityNumber;
    private final List<ConvertBill> bills = new ArrayList<>();
    private String appId;
    private String defSourceBill;
    private String defTargetBill;
    private boolean hasRight;
    private boolean mustSelectRule;
    private ListSelectedRowCollection selectedRows = new ListSelectedRowCollection();

    public ConvertOpType getOpType() {
        return opType;
    }

    public void setOpType(ConvertOpType opType) {
        this.opType = opType;
    }

    public String getEntityNumber() {
        return entityNumber;
    }

    public void setEntityNumber(String entityNumber) {
        this.entityNumber = entityNumber;
    }

    public List<ConvertBill> getBills() {
        return bills;
    }

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public String getDefSourceBill() {
        return defSourceBill;
    }

    public void setDefSourceBill(String defSourceBill) {
        this.defSourceBill = defSourceBill;
    }

    public String getDefTargetBill() {
        return defTargetBill;
    }

    public void setDefTargetBill(String defTargetBill) {
        this.defTargetBill = defTargetBill;
    }

    public boolean isHasRight() {
        return hasRight;
    }

    public void setHasRight(boolean hasRight) {
        this.hasRight = hasRight;
    }

    public boolean isMustSelectRule() {
        return mustSelectRule;
    }

    public void setMustSelectRule(boolean mustSelectRule) {
        this.mustSelectRule = mustSelectRule;
    }

    public ListSelectedRowCollection getSelectedRows() {
        return selectedRows;
    }

    public void setSelectedRows(ListSelectedRowCollection selectedRows) {
        this.selectedRows = selectedRows;
    }
}
