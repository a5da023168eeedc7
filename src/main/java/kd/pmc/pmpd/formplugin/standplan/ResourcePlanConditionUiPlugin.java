/*
 * Edits a filter condition over resource plans in a dialog. The parent may pass an earlier
 * condition as JSON in the custom parameter filterstr, which is loaded into the filter grid after
 * binding. Clicking OK serialises the grid's current condition back to JSON and returns that
 * string to the parent, so the same format goes in and comes out.
 */
package kd.pmc.pmpd.formplugin.standplan;

import java.util.EventObject;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.form.control.Control;
import kd.bos.form.control.FilterGrid;
import kd.bos.form.plugin.AbstractFormPlugin;

public class ResourcePlanConditionUiPlugin extends AbstractFormPlugin {
    private static final String BTNOK = "btnok";
    private static final String FILTERGRIDAP = "filtergridap";

    @Override
    public void registerListener(EventObject e)
    {
        super.registerListener(e);
        addClickListeners(BTNOK);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        // Binds the grid to the pmpd_resourceplan entity so the fields offered for filtering come
        // from resource plans.
        FilterGrid gird=(FilterGrid)getControl(FILTERGRIDAP);
        gird.setEntityNumber("pmpd_resourceplan");
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        Object value = getView().getFormShowParameter().getCustomParam("filterstr");
        // A blank or missing filterstr leaves the grid empty.
        if (StringUtils.isNotBlank(value)) {
            FilterGrid gird=(FilterGrid)getControl(FILTERGRIDAP);
            FilterCondition condition= SerializationUtils.fromJsonString(value.toString(), FilterCondition.class);
            gird.SetValue(condition);
        }
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control source=(Control) evt.getSource();
        if (StringUtils.equals(source.getKey(), BTNOK)){
            FilterGrid gird=(FilterGrid)getControl(FILTERGRIDAP);
            String str=SerializationUtils.toJsonString(gird.getFilterGridState().getFilterCondition());
            getView().returnDataToParent(str);
            getView().close();
        }
    }
}
