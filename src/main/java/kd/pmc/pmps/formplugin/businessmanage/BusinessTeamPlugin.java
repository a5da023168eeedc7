/*
 * Fills the "boteam" entry's member, department and position from the JSON array passed in as the
 * form's "obj" custom parameter when the form binds data. When a row's member changes, it copies
 * department and position onto that row from the member's first job that is not part-time. Before
 * rows are deleted, it loads the "pmps_bismanage" record keyed by the form's "fid" and cancels the
 * deletion if a removed row holds that record's business manager. The entry name is set before the
 * parent's beforeBindData runs.
 */
package kd.pmc.pmps.formplugin.businessmanage;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.BeforeDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.mvc.form.FormView;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class BusinessTeamPlugin extends BusinessManagePlugin {

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String key = e.getProperty().getName();
        if(key.equals("memberid")){
           // Only the first entry of the change set is read, and its row index says which team row
           // gets the copied values.
           int index = e.getChangeSet()[0].getRowIndex();
            DynamicObject obj = (DynamicObject) e.getChangeSet()[0].getNewValue();
            if(obj != null){
                // The selected member's own "entryentity" holds its jobs, each with an "ispartjob"
                // flag, a "dpt" reference and a "position".
                DynamicObjectCollection enCol = (DynamicObjectCollection)obj.get("entryentity");
                // take department and position from the first non-part-time job
                for (DynamicObject dynamicObject : enCol) {
                    if (dynamicObject.getBoolean("ispartjob")) {
                        continue;
                    }
                    getModel().setValue("dptid",dynamicObject.get("dpt.id"),index);
                    getModel().setValue("position",dynamicObject.get("position"),index);
                    // Stops after the first full-time job. If every job is part-time, the row's
                    // department and position are left unchanged.
                    return;
                }
            }
        }
    }

    @Override
    public void beforeBindData(EventObject e) {
        super.setEntityName("boteam");
        super.beforeBindData(e);
        FormView view = (FormView) e.getSource();
        JSONArray array =  (JSONArray)view.getFormShowParameter().getCustomParam("obj");
        if(!array.isEmpty()){
            // Element i of the array fills entry row i, and each field is written only when its
            // JSON object is present.
            for (int i = 0; i < array.size();i++){
                JSONObject o = array.getJSONObject(i);
               if(o.getJSONObject("memberid") != null) {
                   getModel().setValue("memberid",o.getJSONObject("memberid").getLongValue("id"),i);
               }
                if(o.getJSONObject("dptid") != null) {
                    getModel().setValue("dptid",o.getJSONObject("dptid").getLongValue("id"),i);
                }
                if(o.getJSONObject("position") != null) {
                    // Position is taken from the "zh_CN" text of a localized object, not from an
                    // id.
                    getModel().setValue("position",o.getJSONObject("position").getString("zh_CN") ,i);
                }
            }
        }
    }

    /**
     * Works in two passes. If the manager is not a member anywhere in the team, the deletion goes
     * ahead unchecked. Otherwise only the ids in the rows being deleted are compared. For example,
     * with members A, B (the manager) and C, deleting rows 0 and 2 gives [A, C] and is allowed,
     * while deleting row 1 is cancelled.
     */
    public void beforeDeleteRow(BeforeDeleteRowEventArgs e) {
        Long id = getModel().getDataEntity().getLong("fid");
        int[] delrows = e.getRowIndexs();
        List<Long> idsList = new ArrayList<>(8);
        DynamicObject bismanage = BusinessDataServiceHelper.loadSingle(id, "pmps_bismanage");
        DynamicObject businessmid = bismanage.getDynamicObject("businessmid");
        DynamicObjectCollection eboteams = getModel().getEntryEntity("boteam");
        List<DynamicObject> selectObjs = new ArrayList<>(8);
        for (DynamicObject obj: eboteams) {
            if (Objects.nonNull(obj.get("memberid"))){
                selectObjs.add(obj.getDynamicObject("memberid"));
            }
        }
        for (DynamicObject obj: selectObjs) {
            Long memberid = obj.getLong("id");
            idsList.add(memberid);
        }
        if (!idsList.contains(businessmid.getLong("id"))){
            return;
        }
        // The same lists are reused for the second pass and now hold only the rows chosen for
        // deletion.
        selectObjs.clear();
        idsList.clear();
        for (int i :delrows) {
            selectObjs.add(eboteams.get(i));
        }
        for (DynamicObject obj: selectObjs) {
            if (obj.getDynamicObject("memberid") != null){
                Long memberid = obj.getDynamicObject("memberid").getLong("id");
                idsList.add(memberid);
            }
        }
        if (idsList.contains(businessmid.getLong("id"))){
            this.getView().showErrorNotification(ResManager.loadKDString("团队中的商机经理不可删除。","BusinessTeamPlugin_0", "mmc-pmpd-formplugin", new Object[0]));
            e.setCancel(true);
        }
    }


}
