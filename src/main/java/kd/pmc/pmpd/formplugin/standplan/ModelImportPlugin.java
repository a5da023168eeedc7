/*
 * Before each import row is written, replaces a model reference given by number or name with the
 * primary key of a matching maintenance or engine model record. entryCode and the two field keys
 * are not set in this class, and a null key skips that kind of lookup. With entryCode set, the
 * lookup runs on each element of that entry array; otherwise it runs on the top-level data.
 * Lookups can be narrowed by a level code mapped to a group id, and when a level is given but no
 * record matches, the import row is cancelled with a message.
 */
package kd.pmc.pmpd.formplugin.standplan;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.events.BeforeImportDataEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * @desc 机型数据导入
 */
public class ModelImportPlugin extends AbstractFormPlugin {

    /**
     * Entity queried for maintenance models; ENGMODEL_ENTITYNAME is used for engine models.
     */
    private static final String MODEL_ENTITYNAME = "mpdm_maintenequipmodel";
    private static final String ENGMODEL_ENTITYNAME = "mpdm_engineequipmodel";

    /**
     * Names the entry array to scan, or null to process the top-level data.
     */
    protected String entryCode;
    protected String fixModelNumberField;
    protected String fixEngModelNumberField;
    // 检修机型类型及分组默认值
    private static Map<String, Long> MODELLEVEL = new HashMap(4);
    static {

        // Maps a level code from the import data to a maintenance-model group primary key; a code
        // not in the map adds no group filter.
        MODELLEVEL.put("L1", 1539702903093082112L);
        MODELLEVEL.put("L1-MPD", 1539703216357259264L);
        MODELLEVEL.put("L2", 1539703538169428992L);
        MODELLEVEL.put("L3", 1539703862640785408L);
    }
    // 发动机机型类型及分组默认值
    private static Map<String, Long> ENGMODELLEVEL=new HashMap(4);
    static{
        // The engine map has no "L1-MPD" code, so that code adds no group filter for engines.
        ENGMODELLEVEL.put("L1", 1547002459732362240L);
        ENGMODELLEVEL.put("L2", 1547003402418962432L);
        ENGMODELLEVEL.put("L3", 1547003655025115136L);
    }


    @Override
    public void beforeImportData(BeforeImportDataEventArgs e) {
        Map<String, Object> data = e.getSourceData();
        // The source data is cast to JSONObject, so it must be a fastjson object.
        if (this.entryCode != null) {
            dealEntryModel((JSONObject) data, e);
        } else {
            dealModel((JSONObject) data, e);
        }
    }


    /**
     * 导入机型数据主实体
     */
    private void dealModel(JSONObject data, BeforeImportDataEventArgs e) {
        if (fixModelNumberField != null) {
            this.queryAndSetModel(data, true, e, 0);
        }
        if (fixEngModelNumberField != null) {
            queryAndSetModel(data, false, e, 0);
        }
    }

    /**
     * 导入机型数据分录中
     */
    private void dealEntryModel(JSONObject data, BeforeImportDataEventArgs e) {
        // A missing or empty entry array leaves the row untouched.
        JSONArray entry = data.getJSONArray(this.entryCode);
        if (entry == null || entry.size() == 0) {
            return;
        }
        int index = 0;
        // index counts entry elements and is passed to setCancelMessages, whereas the top-level
        // path always passes 0.
        for (Object obj : entry) {
            if (fixModelNumberField != null) {
                queryAndSetModel((JSONObject) obj, true, e, index);
            }
            if (fixEngModelNumberField != null) {
                queryAndSetModel((JSONObject) obj, false, e, index);
            }
            index++;
        }

    }

    private void queryAndSetModel(JSONObject obj, boolean model, BeforeImportDataEventArgs e, int index){
        String modelName = this.fixModelNumberField;
        if (!model) {
            modelName = this.fixEngModelNumberField;
        }
        JSONObject fixModel = obj.getJSONObject(modelName);
        if (fixModel == null) {
            return;
        }
        String fieldName = null;
        // 获取机型的编码或者名称
        if (fixModel.containsKey("number")) {
            fieldName = "number";
        } else if (fixModel.containsKey("name")) {
            fieldName = "name";
        }
        if (fieldName == null) {
            return;
        }
        // 获取机型值
        String fieldValue = fixModel.getString(fieldName);
        String group = fixModel.getString("group");
        Object pk;
        if (model) {
            pk = queryModel(fieldName, fieldValue, group);
            // The row is cancelled only when a level was given; without one, an unmatched model is
            // left as imported.
            if (StringUtils.isNotEmpty(group) && pk == null) {
                List<String> msgs = new ArrayList<>(1);
                msgs.add(String.format(modelErrorMsg(), group, fieldValue));
                e.setCancelMessages(index, 0, msgs);
                e.setCancel(true);
                return;
            }
        } else {
            pk = queryEngModel(fieldName, fieldValue, group);
            if (StringUtils.isNotEmpty(group) && pk == null) {
                List<String> msgs = new ArrayList<>(1);
                msgs.add(String.format(engModelErrorMsg(), group, fieldValue));
                e.setCancelMessages(index, 0, msgs);
                e.setCancel(true);
                return;
            }
        }

        if (pk != null) {
            // Marks the reference to be matched by id and stores the found key, so number or name
            // matching is bypassed.
            fixModel.put("importprop", "id");
            fixModel.put("id", pk);
        }
    }

    private Object queryEngModel(String fieldName, String fieldValue,String group) {
        QFilter qFilter = new QFilter(fieldName, "=", fieldValue);
        Object groupPk = ENGMODELLEVEL.get(group);
        if(groupPk!=null){
            qFilter.and("group","=",groupPk);
        }
        // Results are ordered by group, and the id of the first row is returned.
        try (DataSet dataSet = QueryServiceHelper.queryDataSet("queryModel", ENGMODEL_ENTITYNAME, "id,group", qFilter.toArray(), "group")) {
            if (dataSet.hasNext()) {
                Row row = dataSet.next();
                return row.get(0);
            }
            return null;
        }
    }

    /**
     * %1$s receives the level code and %2$s the model number or name.
     */
    public String modelErrorMsg(){
        return ResManager.loadKDString("通过层级类型：%1$s未到检修型号：%2$s。",
                "ModelImportPlugin_0", "mmc-pmpd-formplugin");

    }

    public String engModelErrorMsg(){
        return ResManager.loadKDString("通过层级类型：%1$s未找到发动机型号：%2$s。","ModelImportPlugin_1","mmc-pmpd-formplugin");
    }

    private Object queryModel(String fieldName, String fieldValue, String group) {
        QFilter qFilter = new QFilter(fieldName, "=", fieldValue);
        Long groupPk = MODELLEVEL.get(group);
        if (groupPk != null) {
            qFilter.and("group", "=", groupPk);
        }
        // Only maintenance models with status "C" are matched; the engine lookup has no status
        // filter.
        qFilter.and("status", "=", "C");
        try (DataSet dataSet = QueryServiceHelper.queryDataSet("queryModel", MODEL_ENTITYNAME, "id,group", qFilter.toArray(), "group")) {
            if (dataSet.hasNext()) {
                // With no level, an L2 match is preferred, else the first row by group order is
                // used. With a level missing from MODELLEVEL, null is returned even though records
                // exist.
                if (StringUtils.isEmpty(group)) {
                    // 默认按L2处理
                    group = "L2";
                    groupPk = MODELLEVEL.get(group);
                }
                if (groupPk == null) {
                    return null;
                }
                int index = 0;
                Object firstVal = null;
                // With a known level, the query is already narrowed to that group, so the first
                // row matches and is returned.
                for (Row row : dataSet) {
                    if (index == 0) {
                        firstVal = row.get(0);
                    }
                    if (groupPk != null && groupPk.longValue() == row.getLong(1).longValue()) {
                        return row.get(0);
                    }
                    index++;
                }
                return firstVal;
            }
            return null;
        }
    }

}
