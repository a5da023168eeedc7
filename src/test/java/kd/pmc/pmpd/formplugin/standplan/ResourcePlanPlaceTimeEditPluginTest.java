/*
 * Opens the pmpd_resplantime form on a saved plan, tagged as coming from pmpd_resourceplan_pre,
 * and checks its display texts, the repair cycle it derives, and what its update operation writes
 * to mpdm_gantt_log. A first update succeeds and logs one "breakup" entry carrying the source form
 * tag. A second update, made after a section is moved to start before the planned approach time,
 * fails and logs that cause with result "0".
 */
package kd.pmc.pmpd.formplugin.standplan;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;

import org.junit.jupiter.api.Test;

import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.stub.Host;

class ResourcePlanPlaceTimeEditPluginTest {

    @Test
    void showsThePlannedTimesAndReportsTheSplitToTheGanttLog() {
        // The two times are 36 hours apart, which is 1.5 days and matches the repaircycle value
        // asserted below.
        Object pk = StandPlanRecords.bill("pmpd_resourceplan", "RP-PLACE-1", "unitlength", 2,
                "estiapproachtime", "2031-03-01 08:00:00", "estideparttime", "2031-03-02 20:00:00");
        BillShowParameter p = new BillShowParameter();
        p.setFormId("pmpd_resplantime");
        p.setPkId(pk);
        // billFormTag reaches the log as its billformid, so the entry records which form started
        // the split.
        p.setCustomParam("billFormTag", "pmpd_resourceplan_pre");
        FormView view = Host.open(p, null);

        assertEquals("2031-03-01 08:00:00", view.getControlMetadata("estiapproachtimeval").get("text"));
        assertEquals("2031-03-02 20:00:00", view.getControlMetadata("estideparttimeval").get("text"));
        // compareTo ignores scale, so 1.5 matches however many decimals the model keeps, while the
        // label text must show exactly two decimals.
        assertEquals(0, new BigDecimal("1.5").compareTo((BigDecimal) view.getModel().getValue("repaircycle")));
        assertEquals("1.50", view.getControlMetadata("repaircycleval").get("text"));

        assertTrue(view.invokeOperation("update").isSuccess());
        assertEquals("ok", view.getReturnData());
        DynamicObjectCollection logs = QueryServiceHelper.query("mpdm_gantt_log", "number,billformid,result",
                new QFilter[] {new QFilter("billno", "=", "RP-PLACE-1")});
        assertEquals(1, logs.size());
        assertEquals("breakup", logs.get(0).getString("number"));
        assertEquals("pmpd_resourceplan_pre", logs.get(0).getString("billformid"));

        // Adds a repair section row only when the plan has none, so that row 0 exists for the
        // setValue below.
        if (view.getModel().getEntryRowCount("entry_repair") == 0) {
            view.getModel().createNewEntryRow("entry_repair");
        }
        // This time is a day before the planned approach and so outside the approach–departure
        // window, which makes update fail.
        view.getModel().setValue("sectionstarttime", "2031-02-28 08:00:00", 0);
        assertTrue(!view.invokeOperation("update").isSuccess());
        DynamicObjectCollection failed = QueryServiceHelper.query("mpdm_gantt_log", "result,failcause",
                new QFilter[] {new QFilter("billno", "=", "RP-PLACE-1"), new QFilter("result", "=", "0")});
        assertEquals(1, failed.size());
        assertTrue(failed.get(0).getString("failcause").contains("分段占用时间需在预计进场时间与预计离场时间之间"), failed.toString());
    }
}
