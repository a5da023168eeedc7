// Stand-in for the platform: written from the calls the project makes; not the platform's code.
package kd.bos.form.plugin.impt;

import java.util.ArrayList;
import java.util.List;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.api.ApiResult;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.ImportLogger;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.stub.Store;

/**
 * The import plug-in of a form: it gets the bills read from the file in one batch, beforeSave and then save.
 * save makes a record of each bill (for an override import the stored one with the same id, number or bill
 * number), gives a bill that names no main organization the current one, saves it and logs the outcome under
 * the bill's row number.
 */
public class BatchImportPlugin {
    protected ImportContext ctx;
    protected MainEntityType mainEntityType;

    public void setContext(ImportContext ctx, MainEntityType mainEntityType) {
        this.ctx = ctx;
        this.mainEntityType = mainEntityType;
    }

    /** Runs the hooks on a batch: beforeSave, then save of the bills it leaves. */
    public ApiResult importData(List<ImportBillData> rowdatas, ImportLogger logger) {
        beforeSave(rowdatas, logger);
        return rowdatas.isEmpty() ? ApiResult.fail("no bill left to save") : save(rowdatas, logger);
    }

    protected void beforeSave(List<ImportBillData> billDatas, ImportLogger logger) {
    }

    protected ApiResult save(List<ImportBillData> rowdatas, ImportLogger logger) {
        List<Object> pks = new ArrayList<>();
        for (ImportBillData rowdata : rowdatas) {
            JSONObject data = rowdata.getData();
            Integer rowNum = data.getInteger("rowNum");
            DynamicObject obj;
            try {
                Object pk = existing(data);
                obj = pk == null ? new DynamicObject(mainEntityType) : Store.get().loadSingle(mainEntityType.getName(), pk);
                fill(obj, data, pk != null);
                String mainOrg = mainEntityType instanceof BillEntityType ? ((BillEntityType) mainEntityType).getMainOrg() : null;
                if (mainOrg != null && obj.get(mainOrg) == null) {
                    obj.set(mainOrg, RequestContext.get().getOrgId());
                }
            } catch (IllegalArgumentException e) {
                logger.log(rowNum, e.getMessage()).fail();
                continue;
            }
            OperationResult result = SaveServiceHelper.saveOperate(mainEntityType.getName(), new DynamicObject[] {obj},
                    OperateOption.create());
            if (result.isSuccess()) {
                pks.add(obj.getPkValue());
                logger.log(rowNum, "saved " + obj.getPkValue());
            } else {
                List<String> msgs = new ArrayList<>();
                for (IOperateInfo info : result.getAllErrorOrValidateInfo()) {
                    msgs.add(info.getMessage());
                }
                logger.log(rowNum, String.join("; ", msgs)).fail();
            }
        }
        return pks.size() == rowdatas.size() ? ApiResult.success(pks)
                : ApiResult.fail((rowdatas.size() - pks.size()) + " of " + rowdatas.size() + " bills not saved");
    }

    /** For an override import, the pk of the stored record that the bill names by id, number or bill number. */
    private Object existing(JSONObject data) {
        String type = (String) ctx.getOption().get("importtype");
        if (type == null || !type.contains("override")) {
            return null;
        }
        String entity = mainEntityType.getName();
        if (data.get("id") != null && Store.get().contains(entity, data.get("id"))) {
            return Store.normalizePk(data.get("id"));
        }
        for (String key : new String[] {"number", "billno"}) {
            if (mainEntityType.getProperty(key) != null && data.getString(key) != null) {
                List<DynamicObject> found = Store.get().find(entity, new QFilter(key, "=", data.getString(key)));
                if (!found.isEmpty()) {
                    return found.get(0).getPkValue();
                }
            }
        }
        return null;
    }

    /** Sets the declared fields given in the data; entry rows replace the entry, keeping their ids when asked. */
    private static void fill(DynamicObject obj, JSONObject data, boolean keepRowIds) {
        for (String key : data.keySet()) {
            IDataEntityProperty p = obj.getDynamicObjectType().getProperty(key);
            Object v = data.get(key);
            if (p == null || "id".equals(key) || "seq".equals(key)) {
                continue;
            }
            if (p instanceof MulBasedataProp) {
                DynamicObjectCollection rows = obj.getDynamicObjectCollection(key);
                rows.clear();
                for (Object ref : refs(v)) {
                    rows.addNew().set("fbasedataid", pk(((MulBasedataProp) p).getBaseEntityId(), key, ref));
                }
            } else if (p instanceof EntryProp) {
                DynamicObjectCollection rows = obj.getDynamicObjectCollection(key);
                rows.clear();
                for (Object r : data.getJSONArray(key)) {
                    DynamicObject row = rows.addNew();
                    JSONObject rowData = (JSONObject) r;
                    if (keepRowIds && rowData.get("id") != null) {
                        row.set("id", Store.normalizePk(rowData.get("id")));
                    }
                    fill(row, rowData, keepRowIds);
                }
            } else if (p instanceof BasedataProp) {
                obj.set(key, pk(((BasedataProp) p).getBaseEntityId(), key, v));
            } else {
                obj.set(key, AbstractFormDataModel.convert(p, v));
            }
        }
    }

    /** The references of a multi-select value: an array, or one value whose key holds comma-separated values. */
    private static List<Object> refs(Object v) {
        List<Object> list = new ArrayList<>();
        if (v instanceof JSONArray) {
            list.addAll((JSONArray) v);
        } else if (v instanceof JSONObject) {
            JSONObject o = (JSONObject) v;
            String key = refKey(o);
            for (String part : String.valueOf(o.get(key)).split(",")) {
                JSONObject one = new JSONObject();
                one.put(key, part.trim());
                list.add(one);
            }
        } else if (v != null && !v.toString().isEmpty()) {
            for (String part : v.toString().split(",")) {
                list.add(part.trim());
            }
        }
        return list;
    }

    private static String refKey(JSONObject ref) {
        String key = ref.getString("importprop");
        if (key == null) {
            key = ref.containsKey("id") ? "id" : ref.containsKey("number") ? "number" : "name";
        }
        return key;
    }

    /**
     * The pk of the record a reference names: an object {importprop, id|number|name: value} or {number: ...},
     * or a plain value taken as a pk, number or bill number. An empty value gives null.
     */
    private static Object pk(String entity, String field, Object ref) {
        String key = ref instanceof JSONObject ? refKey((JSONObject) ref) : null;
        Object value = ref instanceof JSONObject ? ((JSONObject) ref).get(key) : ref;
        if (value == null || "".equals(value)) {
            return null;
        }
        if ((key == null || "id".equals(key)) && Store.get().contains(entity, value)) {
            return Store.normalizePk(value);
        }
        for (String k : key == null ? new String[] {"number", "billno"} : new String[] {key}) {
            List<DynamicObject> found = Store.get().find(entity, new QFilter(k, "=", value.toString()));
            if (!found.isEmpty()) {
                return found.get(0).getPkValue();
            }
        }
        throw new IllegalArgumentException(field + ": no " + entity + " with " + (key == null ? "pk or number" : key) + " " + value);
    }
}
