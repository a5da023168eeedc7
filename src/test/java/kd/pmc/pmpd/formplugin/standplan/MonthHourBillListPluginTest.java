/*
 * Tests the monthly hour bill list: its resource plan filter picker and the rows it narrows to,
 * the toolbar button that opens the auto-calculation settings, and the current-month action. That
 * action sums daily estimated hours from an estimate bill into a monthly hour bill per industry.
 */
package kd.pmc.pmpd.formplugin.standplan;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.time.Month;
import java.time.format.TextStyle;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.control.Toolbar;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.stub.Host;

class MonthHourBillListPluginTest {

    /**
     * Opens the monthly hour bill list on its own; each test opens a fresh list after seeding its
     * records.
     */
    private static ListView open() {
        ListShowParameter p = new ListShowParameter();
        p.setBillFormId("pmpd_monthhourbill");
        return (ListView) Host.open(p, null);
    }

    @Test
    void resourcePlanFilterOffersCurrentUnpublishedPlansAndFiltersTheBills() {
        // Two plans are at version 0 and one at version 7; the picker must offer the version 0
        // plans and leave out version 7.
        Object current = StandPlanRecords.bill("pmpd_resourceplan", "MHB-RP-1", "version", 0L);
        Object other = StandPlanRecords.bill("pmpd_resourceplan", "MHB-RP-2", "version", 0L);
        StandPlanRecords.bill("pmpd_resourceplan", "MHB-RP-OLD", "version", 7L);
        StandPlanRecords.bill("pmpd_monthhourbill", "MHB-1", "resourceplan", current);
        StandPlanRecords.bill("pmpd_monthhourbill", "MHB-2", "resourceplan", other);
        ListView list = open();

        List<String> offered = list.filterF7("resourceplanf7.billno").stream()
                .map(d -> d.getString("billno")).collect(Collectors.toList());
        assertTrue(offered.contains("MHB-RP-1"), offered.toString());
        assertFalse(offered.contains("MHB-RP-OLD"), offered.toString());

        // Picking a plan in the filter leaves only bills linked to it, so MHB-1 stays and MHB-2,
        // tied to the other plan, drops out.
        assertTrue(list.filterF7Select("resourceplanf7.billno", current));
        List<String> bills = list.getRows().stream().map(r -> r.getString("billno")).collect(Collectors.toList());
        assertTrue(bills.contains("MHB-1"), bills.toString());
        assertFalse(bills.contains("MHB-2"), bills.toString());
    }

    @Test
    void autoCalculationSettingsOpenForTheDefinedSchedule() {
        ListView list = open();

        list.<Toolbar>getControl("toolbarap").itemClick("autocalset", "autocalset");

        FormView setting = Host.current();
        assertEquals("pmpd_monthhoursetting", setting.getFormShowParameter().getFormId());
        // The settings form receives the schedule key as its taskplanobj parameter.
        assertEquals("2S+FNV4EUWJ=", setting.getFormShowParameter().getCustomParam("taskplanobj"));
    }

    @Test
    void currentMonthSumsTheDailyEstimatedHoursPerIndustry() {
        Object plan = StandPlanRecords.bill("pmpd_resourceplan", "MHB-RP-CALC", "version", 0L);
        Object industry = StandPlanRecords.base("mpdm_industry", "MHB-IND");
        // Starting on the 1st keeps both daily rows inside the current month whatever today's date
        // is.
        Calendar day = Calendar.getInstance();
        day.set(Calendar.DAY_OF_MONTH, 1);
        DynamicObject estimate = BusinessDataServiceHelper.newDynamicObject("pmpd_hour_estimate");
        estimate.set("billno", "MHB-EST");
        estimate.set("resourceplanid", plan);
        DynamicObject row = estimate.getDynamicObjectCollection("entryentity").addNew();
        row.set("industry", industry);
        DynamicObjectCollection daily = row.getDynamicObjectCollection("subentryentity_daily");
        // Adds 8 hours on the 1st and 4 hours on the 2nd, and the loop leaves the calendar on the
        // 3rd.
        for (int hours : new int[] {8, 4}) {
            DynamicObject d = daily.addNew();
            d.set("daily_date", day.getTime());
            d.set("daily_workhour", new BigDecimal(hours));
            day.add(Calendar.DAY_OF_MONTH, 1);
        }
        // One month on, the 3rd of next month gets 100 hours, which must not be counted in this
        // month.
        day.add(Calendar.MONTH, 1);
        DynamicObject nextMonth = daily.addNew();
        nextMonth.set("daily_date", day.getTime());
        nextMonth.set("daily_workhour", new BigDecimal(100));
        SaveServiceHelper.save(new DynamicObject[] {estimate});
        ListView list = open();

        // The curmonth button builds the monthly hour bill for the plan from the saved estimate.
        list.<Toolbar>getControl("toolbarap").itemClick("curmonth", "curmonth");

        DynamicObject bill = BusinessDataServiceHelper.loadSingle("pmpd_monthhourbill", "id",
                new QFilter[] {new QFilter("resourceplan", "=", plan)});
        DynamicObject saved = BusinessDataServiceHelper.loadSingle(bill.getPkValue(), "pmpd_monthhourbill");
        DynamicObject hours = saved.getDynamicObjectCollection("entryentity").get(0);
        // Calendar months start at 0, so one is added for Month.of; the month column is the
        // lower-case English name, for example "july".
        String month = Month.of(Calendar.getInstance().get(Calendar.MONTH) + 1).getDisplayName(TextStyle.FULL, Locale.ENGLISH)
                .toLowerCase(Locale.ENGLISH);
        assertEquals(industry, hours.get("industry_id"));
        assertEquals(Calendar.getInstance().get(Calendar.YEAR), hours.getInt("year"));
        // 8 + 4 = 12 in the month column and in the total, with the 100 from next month left out.
        assertEquals(0, new BigDecimal(12).compareTo(hours.getBigDecimal(month)));
        assertEquals(0, new BigDecimal(12).compareTo(saved.getDynamicObjectCollection("entryentity_total").get(0).getBigDecimal("ttotal")));
        assertTrue(list.getShown().stream().anyMatch(s -> s.startsWith("success: ") && s.contains("工时计算完成")), list.getShown().toString());
    }
}

