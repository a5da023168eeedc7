// Stand-in for the platform: written from the calls the project makes; not the platform's code.
package kd.bos.stub;

import java.util.Date;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;

/**
 * The standard operations on stored records. A bill moves through billstatus A (saved), B (submitted),
 * C (audited), unsubmit back to A; base data through status, and enable/disable set enable. A form's operation plug-ins run
 * before the standard work. A save or
 * submit is refused when another record holds the values of a group of fields the metadata names "unique".
 */
public final class Operations {
    private Operations() {
    }

    public static boolean isStandard(String key) {
        switch (key) {
            case "save":
            case "submit":
            case "unsubmit":
            case "audit":
            case "unaudit":
            case "delete":
            case "enable":
            case "disable":
                return true;
            default:
                return false;
        }
    }

    public static OperationResult run(String key, DynamicObject[] objects) {
        return run(key, objects.length == 0 ? null : objects[0].getDataEntityType().getName(), objects, null);
    }

    /**
     * Runs the operation of the form on the records: the operation plug-ins that the form declares for the key
     * ("operations": {KEY: {"opPlugins": [class, ...]}}), then the standard work of a standard key.
     */
    public static OperationResult run(String key, String form, DynamicObject[] objects, kd.bos.dataentity.OperateOption option) {
        OperationResult result = new OperationResult();
        java.util.List<kd.bos.entity.plugin.AbstractOperationServicePlugIn> plugins = plugins(form, key,
                option == null ? kd.bos.dataentity.OperateOption.create() : option, result);
        if (!isStandard(key) && plugins.isEmpty()) {
            if (declared(form, key) == null) {
                result.addError(new OperateErrorInfo("The operation " + key + " is not declared on " + form + ".", null));
                result.setMessage(result.getAllErrorOrValidateInfo().get(0).getMessage());
            }
            return result;
        }
        // The platform also calls each operation plug-in's onPreparePropertys and onAddValidators
        // and runs the validators before beforeExecuteOperationTransaction. This stub calls
        // neither and checks only the unique field groups further down.
        try {
            kd.bos.entity.plugin.args.BeforeOperationArgs before = new kd.bos.entity.plugin.args.BeforeOperationArgs(key, objects);
            for (kd.bos.entity.plugin.AbstractOperationServicePlugIn plugin : plugins) {
                plugin.beforeExecuteOperationTransaction(before);
            }
            if (before.isCancel()) {
                result.addError(new OperateErrorInfo(before.getCancelMessage(), null));
                result.setMessage(before.getCancelMessage());
                return result;
            }
            for (kd.bos.entity.plugin.AbstractOperationServicePlugIn plugin : plugins) {
                plugin.beginOperationTransaction(new kd.bos.entity.plugin.args.BeginOperationTransactionArgs(key, objects));
            }
        } catch (kd.bos.exception.KDBizException e) {
            result.addError(new OperateErrorInfo(e.getMessage(), null));
            result.setMessage(e.getMessage());
            return result;
        }
        if (!isStandard(key)) {
            java.util.Set<Object> failed = new java.util.HashSet<>();
            result.getAllErrorOrValidateInfo().forEach(info -> failed.add(((OperateErrorInfo) info).getPkValue()));
            java.util.List<DynamicObject> done = new java.util.ArrayList<>();
            for (DynamicObject obj : objects) {
                if (!failed.contains(obj.getPkValue())) {
                    result.getSuccessPkIds().add(obj.getPkValue());
                    done.add(obj);
                }
            }
            after(plugins, key, done);
            result.setMessage(result.isSuccess() ? key + " succeeded" : result.toString());
            return result;
        }
        java.util.List<DynamicObject> done = new java.util.ArrayList<>();
        for (DynamicObject obj : objects) {
            kd.bos.entity.validate.GroupFieldsUniqueValidateResult duplicate =
                    "save".equals(key) || "submit".equals(key) ? duplicate(obj) : null;
            if (duplicate != null) {
                result.getValidateResult().getValidateErrors().add(duplicate);
                result.setSuccess(false);
                continue;
            }
            String error = runOne(key, obj);
            if (error == null) {
                result.getSuccessPkIds().add(obj.getPkValue());
                done.add(obj);
            } else {
                result.addError(new OperateErrorInfo(error, obj.getPkValue()));
            }
        }
        // The platform calls endOperationTransaction on each plug-in after the standard work and
        // before afterExecuteOperationTransaction. This stub never calls endOperationTransaction,
        // so code placed in that event does not run here.
        after(plugins, key, done);
        result.setMessage(result.isSuccess() ? key + " succeeded" : result.toString());
        return result;
    }

    private static void after(java.util.List<kd.bos.entity.plugin.AbstractOperationServicePlugIn> plugins, String key, java.util.List<DynamicObject> done) {
        kd.bos.entity.plugin.args.AfterOperationArgs after = new kd.bos.entity.plugin.args.AfterOperationArgs(key, done.toArray(new DynamicObject[0]));
        for (kd.bos.entity.plugin.AbstractOperationServicePlugIn plugin : plugins) {
            plugin.afterExecuteOperationTransaction(after);
        }
    }

    /** The operation plug-ins the form (else the entity's form) declares for the key, made for this run. */
    private static java.util.List<kd.bos.entity.plugin.AbstractOperationServicePlugIn> plugins(String form, String key,
            kd.bos.dataentity.OperateOption option, OperationResult result) {
        java.util.List<kd.bos.entity.plugin.AbstractOperationServicePlugIn> plugins = new java.util.ArrayList<>();
        com.alibaba.fastjson.JSONObject op = declared(form, key);
        com.alibaba.fastjson.JSONArray names = op == null ? null : op.getJSONArray("opPlugins");
        for (int i = 0; names != null && i < names.size(); i++) {
            try {
                kd.bos.entity.plugin.AbstractOperationServicePlugIn plugin = (kd.bos.entity.plugin.AbstractOperationServicePlugIn)
                        Class.forName(names.getString(i)).getDeclaredConstructor().newInstance();
                plugin.init(key, option, result);
                plugins.add(plugin);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("cannot create operation plug-in " + names.getString(i), e);
            }
        }
        return plugins;
    }

    /** The declaration of the operation on the form: "operations": {KEY: {...}}; null when the form has none. */
    public static com.alibaba.fastjson.JSONObject declared(String form, String key) {
        com.alibaba.fastjson.JSONObject meta = form == null ? null : Metadata.form(form);
        com.alibaba.fastjson.JSONObject ops = meta == null ? null : meta.getJSONObject("operations");
        return ops == null ? null : ops.getJSONObject(key);
    }

    /**
     * The first group of fields that the entity's metadata names unique ("unique": [["field", ...], ...]) whose
     * values, all filled in, another stored record already holds; null when there is none.
     */
    private static kd.bos.entity.validate.GroupFieldsUniqueValidateResult duplicate(DynamicObject obj) {
        String entity = obj.getDataEntityType().getName();
        com.alibaba.fastjson.JSONObject form = Metadata.form(entity);
        com.alibaba.fastjson.JSONArray groups = form == null ? null : form.getJSONArray("unique");
        for (int i = 0; groups != null && i < groups.size(); i++) {
            java.util.List<String> fields = groups.getJSONArray(i).toJavaList(String.class);
            java.util.List<kd.bos.orm.query.QFilter> filters = new java.util.ArrayList<>();
            filters.add(new kd.bos.orm.query.QFilter("id", "!=", obj.getPkValue()));
            java.util.List<Object> values = new java.util.ArrayList<>();
            for (String field : fields) {
                Object v = obj.get(field);
                v = v instanceof DynamicObject ? ((DynamicObject) v).getPkValue() : v;
                if (v != null && !"".equals(v)) {
                    values.add(v);
                    filters.add(new kd.bos.orm.query.QFilter(field, "=", v));
                }
            }
            if (values.size() == fields.size() && !Store.get().find(entity, filters.toArray(new kd.bos.orm.query.QFilter[0])).isEmpty()) {
                kd.bos.entity.validate.GroupFieldsUniqueValidateResult found = new kd.bos.entity.validate.GroupFieldsUniqueValidateResult();
                found.getFieldKeys().addAll(fields);
                found.getAllErrorInfo().add(new OperateErrorInfo(fields + " " + values + " already exists.", obj.getPkValue()));
                return found;
            }
        }
        return null;
    }

    /** billstatus, or the status of base data (a combo of A, B and C); other status fields are plain data. */
    private static String statusField(DynamicObject obj) {
        if (obj.containsProperty("billstatus")) {
            return "billstatus";
        }
        Object status = obj.getDataEntityType().getProperty("status");
        return status instanceof kd.bos.entity.property.ComboProp && ((kd.bos.entity.property.ComboProp) status).getComboItems()
                .stream().anyMatch(item -> "C".equals(item.getValue())) ? "status" : null;
    }

    private static String runOne(String key, DynamicObject obj) {
        String field = statusField(obj);
        String status = field == null ? null : obj.getString(field);
        if (status == null || status.isEmpty()) {
            status = "A";
        }
        String entity = obj.getDataEntityType().getName();
        switch (key) {
            case "save":
                if (!"A".equals(status) && !declaredFrom(entity, key).contains(status)) {
                    return "Only a saved record can be saved again: " + obj.getPkValue();
                }
                break;
            case "submit":
                if (!"A".equals(status)) {
                    return "Only a saved record can be submitted: " + obj.getPkValue();
                }
                status = "B";
                break;
            case "unsubmit":
                if (!"B".equals(status)) {
                    return "Only a submitted record can be unsubmitted: " + obj.getPkValue();
                }
                status = "A";
                break;
            case "audit":
                if (!"B".equals(status) && !declaredFrom(entity, key).contains(status)) {
                    return "Only a submitted record can be audited: " + obj.getPkValue();
                }
                status = "C";
                if (obj.containsProperty("auditor")) {
                    obj.set("auditor", RequestContext.get().getCurrUserId());
                    obj.set("auditdate", new Date());
                }
                break;
            case "unaudit":
                if (!"C".equals(status)) {
                    return "Only an audited record can be unaudited: " + obj.getPkValue();
                }
                status = "A";
                break;
            case "delete":
                if (!"A".equals(status)) {
                    return "Only a saved record can be deleted: " + obj.getPkValue();
                }
                Store.get().delete(entity, obj.getPkValue());
                return null;
            case "enable":
            case "disable":
                if (obj.containsProperty("enable")) {
                    obj.set("enable", "enable".equals(key) ? "1" : "0");
                }
                break;
            default:
                return null;
        }
        if (field != null) {
            obj.set(field, status);
        }
        touch(obj);
        Store.get().save(obj);
        return null;
    }

    /** The statuses an operation also acts on as the form's metadata declares them: "operations": {key: {"from": "B,D"}}. */
    private static java.util.List<String> declaredFrom(String entity, String key) {
        com.alibaba.fastjson.JSONObject op = declared(entity, key);
        return op == null || op.getString("from") == null ? java.util.Collections.<String>emptyList()
                : java.util.Arrays.asList(op.getString("from").split(","));
    }

    /** Sets creator and modifier as a save does. */
    public static void touch(DynamicObject obj) {
        if (obj.containsProperty("creator") && obj.getLong("creator_id") == 0L) {
            obj.set("creator", RequestContext.get().getCurrUserId());
        }
        if (obj.containsProperty("modifier")) {
            obj.set("modifier", RequestContext.get().getCurrUserId());
            obj.set("modifytime", new Date());
        }
    }
}
