// Stand-in for the platform: written from the calls the project makes; not the platform's code.
package kd.bos.servicehelper.botp;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSONObject;

import kd.bos.entity.botp.ConvertBill;
import kd.bos.entity.botp.ConvertOpType;
import kd.bos.entity.botp.ConvertRuleCache;
import kd.bos.entity.botp.ConvertRuleElement;
import kd.bos.stub.Metadata;

public class ConvertMetaServiceHelper {
    /** The target bills that the source entity's rules lead to (a push); each once, rules left to the caller. */
    public static List<ConvertBill> loadConvertBills(String sourceEntityNumber, ConvertOpType opType) {
        Map<String, ConvertBill> bills = new LinkedHashMap<>();
        for (ConvertRuleElement rule : ConvertRuleCache.loadRules(sourceEntityNumber, null)) {
            String target = rule.getTargetEntityNumber();
            if (!bills.containsKey(target)) {
                ConvertBill bill = new ConvertBill();
                bill.setEntityNumber(target);
                JSONObject form = Metadata.form(target);
                bill.setEntityName(form == null || form.getString("name") == null ? target : form.getString("name"));
                bills.put(target, bill);
            }
        }
        return new ArrayList<>(bills.values());
    }
}
