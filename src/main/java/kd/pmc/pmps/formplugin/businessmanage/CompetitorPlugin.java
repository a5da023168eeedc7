/*
 * Fills the "competitorinfo" entry from the "obj" JSON array, one row per element, after naming
 * the entry for the parent plugin. Before any operation it removes entry rows that hold no data.
 */
package kd.pmc.pmps.formplugin.businessmanage;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.EventObject;

import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.mvc.form.FormView;

public class CompetitorPlugin extends BusinessManagePlugin{

    @Override

    public void beforeBindData(EventObject e) {
        super.setEntityName("competitorinfo");
        super.beforeBindData(e);
        FormView view = (FormView) e.getSource();
        JSONArray array =  (JSONArray)view.getFormShowParameter().getCustomParam("obj");
        if(!array.isEmpty()){
            for (int i = 0; i < array.size();i++){
                JSONObject o = array.getJSONObject(i);
                    // All four text fields are written for every element with no presence check,
                    // so a missing key is written as null.
                    getModel().setValue("rivalname",o.getString("rivalname"),i);
                getModel().setValue("escale",o.getString("escale") ,i);
                    getModel().setValue("pcategory",o.getString("pcategory"),i);
                    getModel().setValue("difanalysis", o.getString("difanalysis") ,i);
            }
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs e) {
        super.beforeDoOperation(e);
        // Runs after the parent's handler, so empty rows are cleared before the operation
        // proceeds.
        getModel().clearNoDataRow();
    }
}
