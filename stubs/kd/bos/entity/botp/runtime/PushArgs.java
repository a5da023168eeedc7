// Stand-in for the platform: written from the calls the project makes; not the platform's code.
package kd.bos.entity.botp.runtime;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSONObject;

import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.stub.Metadata;

/** A push request: source and target entities, the rule (optional), the source rows and custom params. */
public class PushArgs {
    private String sourceEntityNumber;
    private String targetEntityNumber;
    private boolean hasRight;
    private String ruleId;
    private List<ListSelectedRow> selectedRows = new ArrayList<>();
    private final Map<String, String> customParams = new LinkedHashMap<>();

    public String getSourceEntityNumber() {
        return sourceEntityNumber;
    }

    public void setSourceEntityNumber(String sourceEntityNumber) {
        this.sourceEntityNumber = sourceEntityNumber;
    }

    public String getTargetEntityNumber() {
        return targetEntityNumber;
    }

    public void setTargetEntityNumber(String targetEntityNumber) {
        this.targetEntityNumber = targetEntityNumber;
    }

    public void setHasRight(boolean hasRight) {
        this.hasRight = hasRight;
    }

    public String getRuleId() {
        return ruleId;
    }

    public void setRuleId(String ruleId) {
        this.ruleId = ruleId;
    }

    public List<ListSelectedRow> getSelectedRows() {
        return selectedRows;
    }

    public void setSelectedRows(List<ListSelectedRow> selectedRows) {
        this.selectedRows = selectedRows;
    }

    public Map<String, String> getCustomParams() {
        return customParams;
    }

    public void addCustomParam(String key, String value) {
        customParams.put(key, value);
    }

    /** The app of the source entity, as its metadata names it. */
    public String getAppId() {
        JSONObject form = Metadata.form(sourceEntityNumber);
        return form == null ? null : form.getString("app");
    }
}
