// Stand-in for the platform: written from the calls the project makes; not the platform's code.
package kd.bos.entity.botp;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.botp.runtime.ConvertOpRule;

/** A target bill that rules lead to, with the rules offered for it. */
public class ConvertBill {
    private String entityNumber;
    private String entityName;
    private final List<ConvertOpRule> rules = new ArrayList<>();

    public String getEntityNumber() {
        return entityNumber;
    }

    public void setEntityNumber(String entityNumber) {
        this.entityNumber = entityNumber;
    }

    public String getEntityName() {
        return entityName;
    }

    public void setEntityName(String entityName) {
        this.entityName = entityName;
    }

    public List<ConvertOpRule> getRules() {
        return rules;
    }
}
