/*
 * Checks that the updaterpthour operation of the estimate bill list writes reported hours into
 * saved bills, run with nothing selected in the list.
 */
package kd.pmc.pmpd.formplugin.workinghours;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.math.BigDecimal;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.form.FormView;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.stub.Host;

class WorkHourEstimateBillListTest {

    @Test
    void updatingTheReportedHoursFillsTheBillsOfTheList() {
        Object industry = WorkHours.industry("WRL-IND1");
        Object project = WorkHours.project("WRL-P1", 5);
        // One report of 7.5 hours on the plan's first day.
        WorkHours.report("2024-07-08", WorkHours.workOrder(project), new Object[] {industry, "7.5"});
        FormView bill = WorkHours.estimateBill("WRL-B1", WorkHours.resourcePlan("WRL-RP1", "2024-07-08", 5, project));
        Object billId = WorkHours.run(bill, "save");
        // The bill is saved and closed, so the list operation works on the stored bill.
        bill.close();

        ListShowParameter p = new ListShowParameter();
        p.setBillFormId("pmpd_hour_estimate");
        Host.open(p, null).invokeOperation("updaterpthour");

        // Reloading from storage shows what the list operation saved: one day of 7.5 hours and one
        // industry row with one daily sub-row.
        DynamicObject saved = BusinessDataServiceHelper.loadSingle(billId, "pmpd_hour_estimate");
        assertEquals(1, saved.getDynamicObjectCollection("r_entryentity_summary").size());
        assertEquals(0, new BigDecimal("7.5").compareTo(
                saved.getDynamicObjectCollection("r_entryentity_summary").get(0).getBigDecimal("r_summary_workhour")));
        DynamicObject industryRow = saved.getDynamicObjectCollection("r_entryentity").get(0);
        assertEquals(industry, industryRow.get("r_industry_id"));
        assertEquals(1, industryRow.getDynamicObjectCollection("r_subentryentity_daily").size());
    }
}
