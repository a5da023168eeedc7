/*
 * Tests the filter-condition dialog for resource plans. A condition goes in as a JSON custom
 * parameter and appears in the filter grid. The condition in the grid when OK is clicked comes
 * back to the caller as a JSON string.
 */
package kd.pmc.pmpd.formplugin.standplan;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Collections;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.entity.filter.FilterValue;
import kd.bos.entity.filter.SimpleFilterRow;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Control;
import kd.bos.form.control.FilterGrid;
import kd.bos.mvc.form.FormView;
import kd.bos.stub.Host;

class ResourcePlanConditionUiPluginTest {

    /**
     * Builds a one-row condition that compares field to a single value with "=".
     */
    static FilterCondition condition(String field, String value) {
        SimpleFilterRow row = new SimpleFilterRow();
        row.setFieldName(field);
        row.setCompareType("=");
        row.setValue(Collections.singletonList(new FilterValue(value)));
        FilterCondition condition = new FilterCondition();
        condition.getFilterRow().add(row);
        return condition;
    }

    @Test
    void theConditionGoesInAndComesBackAsJson() {
        FormShowParameter p = new FormShowParameter();
        p.setFormId("pmpd_rsplan_conditionui");
        // The dialog reads its starting condition from the filterstr parameter as serialized JSON.
        p.setCustomParam("filterstr", SerializationUtils.toJsonString(condition("pulishstatus", "0")));
        FormView view = Host.open(p, null);

        FilterGrid grid = view.getControl("filtergridap");
        assertEquals("pmpd_resourceplan", grid.getEntityNumber());
        assertEquals("pulishstatus", grid.getFilterGridState().getFilterCondition().getFilterRow().get(0).getFieldName());

        // Replacing the grid value before OK shows that the returned condition is the grid's
        // current one, not the one passed in.
        grid.SetValue(condition("executestatus", "1"));
        view.<Control>getControl("btnok").click();

        assertTrue(view.isClosed());
        // The return data is a JSON string, so it is parsed back into a condition before its first
        // row is checked.
        FilterCondition returned = SerializationUtils.fromJsonString((String) view.getReturnData(), FilterCondition.class);
        assertEquals("executestatus", returned.getFilterRow().get(0).getFieldName());
        assertEquals("1", returned.getFilterRow().get(0).getValue().get(0).getValue());
    }
}
