package kd.pmc.pmpd.formplugin.standplan;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.control.Toolbar;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.bos.stub.Host;

class MonthHourBillListPluginTest {

    private static ListView open() {
        ListShowParameter p = new ListShowParameter();
        p.setBillFormId("pmpd_monthhourbill");
        return (ListView) Host.open(p, null);
    }

    @Test
    void resourcePlanFilterOffersCurrentUnpublishedPlansAndFiltersTheBills() {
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

        assertTrue(list.filterF7Select("resourceplanf7.billno", current));
        List<String> bills = list.getRows().stream().map(r -> r.getString("billno")).collect(Collectors.toList());
        assertTrue(bills.contains("MHB-1"), bills.toString());
        assertFalse(bills.contains("MHB-2"), bills.toString());
    }

    @Test
    void autoCalculationSettingsOpenForTheDefinedSchedule() {
        StandPlanRecords.monthHourSchedule();
        ListView list = open();

        list.<Toolbar>getControl("toolbarap").itemClick("autocalset", "autocalset");

        FormView setting = Host.current();
        assertEquals("pmpd_monthhoursetting", setting.getFormShowParameter().getFormId());
        assertEquals("2S+FNV4EUWJ=", setting.getFormShowParameter().getCustomParam("taskplanobj"));
    }
}
