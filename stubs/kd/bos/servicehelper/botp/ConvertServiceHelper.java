// Stand-in for the platform: written from the calls the project makes; not the platform's code.
package kd.bos.servicehelper.botp;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.botp.ConvertRuleCache;
import kd.bos.entity.botp.ConvertRuleElement;
import kd.bos.entity.botp.runtime.ConvertOperationResult;
import kd.bos.entity.botp.runtime.PushArgs;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * Push: one target bill for each selected source bill, filled by the rule's field map (source paths
 * dotted into basedata; entry rows to entry rows; custom params). A push does not save: each target waits
 * in a cached page, whose id the result reports, until a form opened with that page id takes it.
 */
public class ConvertServiceHelper {
    private static final Map<String, DynamicObject> PAGES = new java.util.concurrent.ConcurrentHashMap<>();

    /** The target a push left in the cached page, taken out of it; null when the page holds none. */
    public static DynamicObject takeCachedTarget(String cachePageId) {
        return cachePageId == null ? null : PAGES.remove(cachePageId);
    }

    public static ConvertOperationResult push(PushArgs args) {
        ConvertOperationResult result = new ConvertOperationResult();
        result.setSourceEntityNumber(args.getSourceEntityNumber());
        result.setTargetEntityNumber(args.getTargetEntityNumber());
        ConvertRuleElement rule = findRule(args);
        if (rule == null) {
            result.setMessage("No enabled conversion rule from " + args.getSourceEntityNumber() + " to "
                    + args.getTargetEntityNumber() + (isBlank(args.getRuleId()) ? "" : " with id " + args.getRuleId()) + ".");
            return result;
        }
        result.setRuleId(rule.getId());
        Set<Object> pks = new LinkedHashSet<>();
        for (ListSelectedRow row : args.getSelectedRows()) {
            pks.add(row.getPrimaryKeyValue());
        }
        List<DynamicObject> targets = new ArrayList<>();
        for (Object pk : pks) {
            DynamicObject source = pk == null ? null : BusinessDataServiceHelper.loadSingle(pk, args.getSourceEntityNumber());
            if (source == null) {
                result.getBillReports().add("Source bill " + pk + " of " + args.getSourceEntityNumber() + " not found.");
                continue;
            }
            targets.add(convert(rule, source, args.getCustomParams()));
        }
        for (DynamicObject target : targets) {
            String pageId = kd.bos.id.ID.genStringId();
            PAGES.put(pageId, target);
            result.getCachePageIds().add(pageId);
        }
        result.setSuccess(result.getBillReports().isEmpty() && !result.getCachePageIds().isEmpty());
        result.setMessage(result.getCachePageIds().size() + " " + args.getTargetEntityNumber() + " bill(s) made from "
                + pks.size() + " " + args.getSourceEntityNumber() + " bill(s) by rule " + rule.getId() + ".");
        return result;
    }

    private static ConvertRuleElement findRule(PushArgs args) {
        for (ConvertRuleElement rule : ConvertRuleCache.loadRules(args.getSourceEntityNumber(), args.getTargetEntityNumber())) {
            if (rule.isEnabled() && (isBlank(args.getRuleId()) || args.getRuleId().equals(rule.getId()))) {
                return rule;
            }
        }
        return null;
    }

    private static DynamicObject convert(ConvertRuleElement rule, DynamicObject source, Map<String, String> params) {
        DynamicObject target = BusinessDataServiceHelper.newDynamicObject(rule.getTargetEntityNumber());
        for (Map.Entry<String, String> field : rule.getFields().entrySet()) {
            copy(target, field.getKey(), resolve(source, field.getValue()));
        }
        for (Map.Entry<String, String> param : rule.getParams().entrySet()) {
            String value = params.get(param.getValue());
            if (!isBlank(value)) {
                copy(target, param.getKey(), value);
            }
        }
        for (Map.Entry<String, String> entry : rule.getEntrySources().entrySet()) {
            DynamicObjectCollection rows = target.getDynamicObjectCollection(entry.getKey());
            for (DynamicObject sourceRow : source.getDynamicObjectCollection(entry.getValue())) {
                DynamicObject row = rows.addNew();
                for (Map.Entry<String, String> field : rule.getEntryFields().get(entry.getKey()).entrySet()) {
                    String first = field.getValue().split("\\.")[0];
                    copy(row, field.getKey(), resolve(sourceRow.containsProperty(first) ? sourceRow : source, field.getValue()));
                }
            }
        }
        return target;
    }

    /** Follows a dotted path through basedata references; null where a step is empty. */
    private static Object resolve(DynamicObject obj, String path) {
        Object value = obj;
        for (String step : path.split("\\.")) {
            if (!(value instanceof DynamicObject)) {
                return null;
            }
            value = ((DynamicObject) value).get(step);
        }
        return value;
    }

    /** A referenced record is copied as its pk, so a basedata target field loads it from the store. */
    private static void copy(DynamicObject target, String field, Object value) {
        if (value != null) {
            target.set(field, value instanceof DynamicObject ? ((DynamicObject) value).getPkValue() : value);
        }
    }

    private static boolean isBlank(String s) {
        return s == null || s.trim().isEmpty();
    }
}
