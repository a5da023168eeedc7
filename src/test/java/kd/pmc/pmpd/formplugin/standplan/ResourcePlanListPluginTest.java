/*
 * Drives the resource-plan list through open, which passes the pulishstatus custom parameter that
 * selects a list entry point. The tests check that entry "1" lists only published plans and
 * toggles toolbar items, and that entry "0" uses its own caption. They check that enternumupdate
 * writes a per-equipment entered count and that enternumset opens the configuration form. They
 * also check that the entrance and cancel validations demand exactly one selected row. Records are
 * saved through StandPlanRecords before each list opens so they appear in its rows.
 */
package kd.pmc.pmpd.formplugin.standplan;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bos.list.ListShowParameter;
import kd.bos.mvc.list.ListView;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.stub.Host;

class ResourcePlanListPluginTest {

    /**
     * Opens the plan list with the given publish status as a custom parameter; tests pass null
     * where the entry point does not matter.
     */
    private static ListView open(String publishStatus) {
        ListShowParameter p = new ListShowParameter();
        p.setBillFormId("pmpd_resourceplan");
        p.setCustomParam("pulishstatus", publishStatus);
        return (ListView) Host.open(p, null);
    }

    @Test
    void executionEntryListsPublishedPlansAndHidesTheCreationButtons() {
        StandPlanRecords.bill("pmpd_resourceplan", "RP-LIST-PRE", "pulishstatus", "0");
        StandPlanRecords.bill("pmpd_resourceplan", "RP-LIST-EXE", "pulishstatus", "1");

        ListView list = open("1");

        List<String> billNos = list.getRows().stream().map(r -> r.getString("billno")).collect(Collectors.toList());
        assertTrue(billNos.contains("RP-LIST-EXE"), billNos.toString());
        assertFalse(billNos.contains("RP-LIST-PRE"), billNos.toString());
        // isVisible returns a Boolean: FALSE means the plug-in hid tblnew, while the null checked
        // next means barpush's visibility was never set on this entry.
        assertEquals(Boolean.FALSE, list.isVisible("tblnew"));
        assertNull(list.isVisible("barpush"));

        ListView pre = open("0");
        assertEquals("检修主资源计划—预排", pre.getFormShowParameter().getCaption());
        assertEquals(Boolean.FALSE, pre.isVisible("barpush"));
    }

    @Test
    void enteredCountUpdateCountsTheEnteredPlansOfEachEquipment() {
        Object equipment = StandPlanRecords.base("mpdm_equipment", "RPL-EQ-1");
        // Only this plan is marked entered with executestatus "1"; the plan saved next shares the
        // same equipment but stays unentered.
        Object entered = StandPlanRecords.bill("pmpd_resourceplan", "RP-LIST-IN", "overdevice", equipment, "executestatus", "1");
        Object planned = StandPlanRecords.bill("pmpd_resourceplan", "RP-LIST-PLAN", "overdevice", equipment);

        ListView list = open(null);
        list.invokeOperation("enternumupdate");

        // Both plans of the equipment get entertotalnumber 1, so the count of entered plans is
        // written to every plan of that equipment, not just the entered one.
        assertEquals(1, BusinessDataServiceHelper.loadSingle(entered, "pmpd_resourceplan").getInt("entertotalnumber"));
        assertEquals(1, BusinessDataServiceHelper.loadSingle(planned, "pmpd_resourceplan").getInt("entertotalnumber"));

        // enternumset does no counting here; it only opens the configuration form checked next.
        list.invokeOperation("enternumset");
        assertEquals("pmpd_resourceplanconf", Host.current().getFormShowParameter().getFormId());
    }

    @Test
    void cancelAndEntranceNeedExactlyOneSelectedPlan() {
        StandPlanRecords.bill("pmpd_resourceplan", "RP-LIST-A");
        StandPlanRecords.bill("pmpd_resourceplan", "RP-LIST-B");
        ListView list = open(null);
        list.select("RP-LIST-A", "RP-LIST-B");

        // With two rows selected, both validations fail and each shows its own tip. Selecting a
        // single row then lets cancelvalidation open the cancel form.
        assertFalse(list.invokeOperation("entrancevalidation").isSuccess());
        assertFalse(list.invokeOperation("cancelvalidation").isSuccess());
        assertTrue(list.getShown().contains("tip: 请选择一条数据执行入场操作。"), list.getShown().toString());
        assertTrue(list.getShown().contains("tip: 请选择一条数据执行取消操作。"), list.getShown().toString());

        list.select("RP-LIST-A");
        list.invokeOperation("cancelvalidation");
        assertEquals("pmpd_resourceplan_cancel", Host.current().getFormShowParameter().getFormId());
    }
}
