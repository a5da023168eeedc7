// Stand-in for the platform: written from the calls the project makes; not the platform's code.
package kd.bos.entity.botp;

import java.util.ArrayList;
import java.util.List;

import com.alibaba.fastjson.JSONObject;

import kd.bos.stub.Metadata;

/** The conversion rules: the "convertRules" arrays of the metadata files. */
public class ConvertRuleCache {
    private static List<ConvertRuleElement> rules;

    private static synchronized List<ConvertRuleElement> all() {
        if (rules == null) {
            rules = new ArrayList<>();
            for (JSONObject rule : Metadata.all("convertRules")) {
                rules.add(new ConvertRuleElement(rule));
            }
        }
        return rules;
    }

    /** The rules from the source entity to the target entity, in the order the metadata gives them. */
    public static List<ConvertRuleElement> loadRules(String sourceEntityNumber, String targetEntityNumber) {
        List<ConvertRuleElement> list = new ArrayList<>();
        for (ConvertRuleElement rule : all()) {
            if (rule.getSourceEntityNumber().equals(sourceEntityNumber)
                    && (targetEntityNumber == null || rule.getTargetEntityNumber().equals(targetEntityNumber))) {
                list.add(rule);
            }
        }
        return list;
    }
}
