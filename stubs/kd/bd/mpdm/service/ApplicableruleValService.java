// Stand-in for another app's service: bd/mpdm ApplicableruleValService, written from the calls the project makes; not its code.
package kd.bd.mpdm.service;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * Checks applicability rules (mpdm_applicablerule) against an execute work package maintenance bill: a rule
 * applies when its customer and its maintenance model are empty or those of the bill (the model of its
 * equipment). "C" when every rule applies, "A" when one does not.
 */
public class ApplicableruleValService {

    public String applicableruleVal(Object billPkId, List<Long> ruleIds) {
        DynamicObject bill = billPkId == null ? null : BusinessDataServiceHelper.loadSingle(billPkId, "pmpd_exec_workpack_manage");
        long customerId = bill == null ? 0L : bill.getLong("customer_id");
        DynamicObject equipment = bill == null ? null : bill.getDynamicObject("equipment");
        long modelId = equipment == null ? 0L : equipment.getLong("maintenequipmodel_id");
        for (Long ruleId : ruleIds) {
            DynamicObject rule = BusinessDataServiceHelper.loadSingle(ruleId, "mpdm_applicablerule");
            if (rule == null || !fits(rule.getLong("customer_id"), customerId) || !fits(rule.getLong("maintenequipmodel_id"), modelId)) {
                return "A";
            }
        }
        return "C";
    }

    private static boolean fits(long ruleValue, long billValue) {
        return ruleValue == 0L || ruleValue == billValue;
    }
}
