/*
 * Opens the low-dosage configuration form with two entry rows and clicks the filter text on each.
 * Row 0 has no entity yet, so the click only shows a tip. Row 1, set to pmpd_projectteam, opens
 * botp_condition for that entity, with the team's member-status path among its tree nodes. The
 * returned condition must land on row 1's filtertext and filter_tag and leave row 0's tag empty.
 */
package kd.pmc.pmpd.formplugin.base.predict;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.base.BaseShowParameter;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.control.Control;
import kd.bos.mvc.form.FormView;
import kd.bos.stub.Host;

class LowDosageConfigEditTest {

    @Test
    void theConditionChosenForTheRowEntityIsKeptOnTheRow() {
        BaseShowParameter p = new BaseShowParameter();
        p.setFormId("pmpd_lowdosageconfig");
        FormView view = Host.open(p, null);
        IDataModel m = view.getModel();
        m.batchCreateNewEntryRow("entryentity", 2);
        // The filter click acts on the current row, so the index is set before each click.
        m.setEntryCurrentRowIndex("entryentity", 0);

        view.<Control>getControl("filtertext").click();
        assertTrue(view.getShown().contains("tip: 请先确定实体对象。"), view.getShown().toString());

        m.setValue("entity", "pmpd_projectteam", 1);
        m.setEntryCurrentRowIndex("entryentity", 1);
        view.<Control>getControl("filtertext").click();
        FormView condition = Host.current();
        assertEquals("botp_condition", condition.getEntityId());
        assertEquals("pmpd_projectteam", condition.getFormShowParameter().getCustomParams().get("entitynumber"));
        assertTrue(String.valueOf(condition.getFormShowParameter().getCustomParams().get("treenodes")).contains("entryentity.subentryentity.memberstatus"));

        // The exprDesc of the returned JSON becomes the row's display text, and the whole JSON is
        // kept in filter_tag.
        condition.returnDataToParent("{\"exprDesc\":\"成员状态 = 在团队\"}");
        condition.close();
        assertEquals("成员状态 = 在团队", m.getValue("filtertext", 1));
        assertEquals("{\"exprDesc\":\"成员状态 = 在团队\"}", m.getValue("filter_tag", 1));
        assertEquals("", m.getValue("filter_tag", 0));
    }
}
