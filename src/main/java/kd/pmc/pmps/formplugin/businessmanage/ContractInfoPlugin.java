/*
 * Fills the "contract" entry from the "obj" JSON array passed as a custom parameter, one row per
 * element. Each field is written only when its key is present.
 */
package kd.pmc.pmps.formplugin.businessmanage;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.EventObject;
import java.util.Objects;

import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.mvc.form.FormView;

public class ContractInfoPlugin extends BusinessManagePlugin {


    @Override
    public void beforeBindData(EventObject e) {
        super.setEntityName("contract");
        super.beforeBindData(e);
        FormView view = (FormView) e.getSource();
        JSONArray array =  (JSONArray)view.getFormShowParameter().getCustomParam("obj");
        if(!array.isEmpty()){
            for (int i = 0; i < array.size();i++){
                JSONObject o = array.getJSONObject(i);
                if(Objects.nonNull(o.get("contractnumber"))) {
                    getModel().setValue("contractnumber",o.getString("contractnumber"), i);
                }
                if(Objects.nonNull(o.get("signdate"))) {
                    // fastjson's getDate converts the stored value to a Date before it is set.
                    getModel().setValue("signdate", o.getDate("signdate"), i);
                }
                if(Objects.nonNull(o.get("signcustomerid"))) {
                    // The customer is set by the "masterid" of the nested object, not by its "id".
                    getModel().setValue("signcustomerid", o.getJSONObject("signcustomerid").getLong("masterid"), i);
                }
                if(Objects.nonNull(o.get("signamount"))){
                    // Amount and project number are passed on exactly as they came from the JSON,
                    // without any type conversion.
                    getModel().setValue("signamount",o.get("signamount"),i);
                }

                if(Objects.nonNull(o.get("projectno"))) {
                    getModel().setValue("projectno", o.get("projectno"), i);
                }
            }
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs e) {
        // Only delegates to the parent, so it adds no checks of its own.
        super.beforeDoOperation(e);
    }
}
