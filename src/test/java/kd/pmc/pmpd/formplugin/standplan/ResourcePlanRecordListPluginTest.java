/*
 * Checks the adjustment record list. Rows show adjustresult and remark filled from the record's
 * adjustresult_tag and remark_tag fields. The alterremark operation opens a remark dialog for the
 * selected record, receiving its current remark and id. On OK the dialog writes the edited remark
 * back, closes, and the list row then shows the new text.
 */
package kd.pmc.pmpd.formplugin.standplan;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.control.Control;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.stub.Host;

class ResourcePlanRecordListPluginTest {

    @Test
    void rowsShowTheFullAdjustmentTextsAndAlterRemarkOpensTheFocusedRecord() {
        Object record = StandPlanRecords.bill("pmpd_resourceplan_record", "RPREC-1",
                "adjustresult_tag", "Approach moved two days later", "remark_tag", "Late parts");
        ListShowParameter p = new ListShowParameter();
        p.setBillFormId("pmpd_resourceplan_record");
        ListView list = (ListView) Host.open(p, null);

        // Finds the row by primary key, which list rows carry; get() throws if the record is
        // missing from the list.
        DynamicObject row = list.getRows().stream().filter(r -> record.equals(r.getPkValue())).findFirst().get();
        assertEquals("Approach moved two days later", row.getString("adjustresult"));
        assertEquals("Late parts", row.getString("remark"));

        list.select("RPREC-1");
        list.invokeOperation("alterremark");
        FormView remark = Host.current();
        assertEquals("pmpd_alterremarkui", remark.getFormShowParameter().getFormId());
        assertEquals("Late parts", remark.getFormShowParameter().getCustomParam("remark"));
        assertEquals(record, remark.getFormShowParameter().getCustomParam("id"));
        // The dialog copies the remark parameter into its own remark field when it opens.
        assertEquals("Late parts", remark.getModel().getValue("remark"));

        remark.getModel().setValue("remark", "Parts arrived");
        remark.<Control>getControl("btnok").click();
        assertTrue(remark.isClosed());
        // The edit lands in remark_tag of the record, and the list's remark column shows it once
        // the rows are read again.
        assertEquals("Parts arrived", BusinessDataServiceHelper.loadSingle(record, "pmpd_resourceplan_record").getString("remark_tag"));
        row = list.getRows().stream().filter(r -> record.equals(r.getPkValue())).findFirst().get();
        assertEquals("Parts arrived", row.getString("remark"));
    }
}
