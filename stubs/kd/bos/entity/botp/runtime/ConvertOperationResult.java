// Stand-in for the platform: written from the calls the project makes; not the platform's code.
package kd.bos.entity.botp.runtime;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * What a push did: the cached pages its targets wait in (a push does not save them) and a line for each
 * source bill that gave none.
 */
public class ConvertOperationResult {
    private String sourceEntityNumber;
    private String targetEntityNumber;
    private String ruleId;
    private boolean success;
    private String message;
    private final Set<Object> targetBillIds = new LinkedHashSet<>();
    private final List<String> cachePageIds = new ArrayList<>();
    private final List<String> billReports = new ArrayList<>();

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

    public String getRuleId() {
        return ruleId;
    }

    public void setRuleId(String ruleId) {
        this.ruleId = ruleId;
    }

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public Set<Object> getTargetBillIds() {
        return targetBillIds;
    }

    public List<String> getCachePageIds() {
        return cachePageIds;
    }

    public List<String> getBillReports() {
        return billReports;
    }

    /** The form the target bills open in: the target entity's own form. */
    public String loadTargetLayoutFormId() {
        return targetEntityNumber;
    }
}
