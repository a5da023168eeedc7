// Stand-in for the platform: written from the calls the project makes; not the platform's code.
package kd.bos.entity.botp.runtime;

public class ConvertOpRule {
    private final String ruleId;
    private final String ruleName;
    private boolean visibled = true;

    public ConvertOpRule(String ruleId, String ruleName) {
        this.ruleId = ruleId;
        this.ruleName = ruleName;
    }

    public String getRuleId() {
        return ruleId;
    }

    public String getRuleName() {
        return ruleName;
    }

    public boolean isVisibled() {
        return visibled;
    }

    public void setVisibled(boolean visibled) {
        this.visibled = visibled;
    }
}
