// Stand-in for the platform: written from the calls the project makes; not the platform's code.
package kd.bos.servicehelper.coderule;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.stub.Metadata;
import kd.bos.stub.Store;

/**
 * Numbers from a bos_coderule record per entity: prefix, digits (length) and the last number given
 * (current). An entity without a rule gets one on its first number: the part of its number after the
 * first "_" in capitals, six digits, hand edits allowed. A number a record of the entity already has is
 * skipped.
 */
public class CodeRuleServiceHelper {
    public static String getNumber(String entity, DynamicObject obj, String orgId) {
        return getBatchNumber(entity, obj, orgId, 1)[0];
    }

    public static synchronized String[] getBatchNumber(String entity, DynamicObject obj, String orgId, int count) {
        DynamicObject rule = rule(entity);
        if (rule == null) {
            rule = new DynamicObject(Metadata.entityType("bos_coderule"));
            rule.set("entity", entity);
            rule.set("prefix", entity.substring(entity.indexOf('_') + 1).toUpperCase());
            rule.set("length", 6);
            rule.set("modifiable", true);
        }
        String field = Metadata.entityType(entity).getProperty("billno") != null ? "billno" : "number";
        String prefix = rule.getString("prefix") == null ? "" : rule.getString("prefix");
        long current = rule.getLong("current");
        String[] numbers = new String[count];
        for (int i = 0; i < count; i++) {
            String number;
            do {
                current++;
                number = prefix + String.format("%0" + Math.max(1, rule.getInt("length")) + "d", current);
            } while (!Store.get().find(entity, new QFilter(field, "=", number)).isEmpty());
            numbers[i] = number;
        }
        rule.set("current", current);
        Store.get().save(rule);
        return numbers;
    }

    /** Whether the number may be edited by hand: as the entity's rule says, and yes without a rule. */
    public static boolean isModifiable(String entity, DynamicObject obj, String orgId) {
        DynamicObject rule = rule(entity);
        return rule == null || rule.getBoolean("modifiable");
    }

    private static DynamicObject rule(String entity) {
        List<DynamicObject> rules = Store.get().find("bos_coderule", new QFilter("entity", "=", entity));
        return rules.isEmpty() ? null : rules.get(0);
    }
}
