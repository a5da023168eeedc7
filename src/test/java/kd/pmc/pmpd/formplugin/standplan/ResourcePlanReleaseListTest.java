/*
 * Checks the pmpd_resourcerelease list, which pairs each unpublished resource plan with the
 * published plan of the same bill number. It lists a plan only when the two differ in the fields
 * named by the release setting. The test saves a setting limited to customer and entry_repair,
 * then three pairs: RPR-1 differs in customer, RPR-2 does not, and RPR-3 differs in its repair
 * section's work centre. It checks the listed rows, the difference texts and a red cell style,
 * then publishes RPR-1 with releasedata. The published copy must take the new customer, and RPR-1
 * must leave the list.
 */
package kd.pmc.pmpd.formplugin.standplan;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.BillShowParameter;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.report.CellStyle;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.stub.Host;

class ResourcePlanReleaseListTest {

    /**
     * Saves a plan billed RPR-3 with one repair section row whose sectionresource is the given
     * centre; createNewEntryRow returns the new row's index for setValue. It is called once per
     * publish status so both copies share the bill number.
     */
    private static Object planWithSection(String publishStatus, Object center, long org) {
        BillShowParameter p = new BillShowParameter();
        p.setFormId("pmpd_resourceplan");
        FormView view = Host.open(p, null);
        view.getModel().setValue("billno", "RPR-3");
        view.getModel().setValue("pulishstatus", publishStatus);
        view.getModel().setValue("projectorg", org);
        view.getModel().setValue("sectionresource", center, view.getModel().createNewEntryRow("entry_repair"));
        assertTrue(view.invokeOperation("save").isSuccess(), view.getShown().toString());
        view.close();
        return view.getModel().getDataEntity().getPkValue();
    }

    @Test
    void listsTheUnpublishedPlansThatDifferFromTheirPublishedVersion() {
        Host.boot();
        BaseShowParameter setting = new BaseShowParameter();
        setting.setFormId("pmpd_releasesetting");
        FormView settingView = Host.open(setting, null);
        settingView.getModel().setValue("number", "RPR-SETTING");
        DynamicObjectCollection fields = settingView.getModel().getEntryEntity("entryentity");
        // Keeps only the customer and entry_repair field entries of the setting, so differences in
        // any other field are not reported.
        fields.removeIf(r -> !"customer".equals(r.getString("field")) && !"entry_repair".equals(r.getString("field")));
        assertTrue(settingView.invokeOperation("save").isSuccess(), settingView.getShown().toString());

        long org = RequestContext.get().getOrgId();
        Object oldCustomer = StandPlanRecords.base("bd_customer", "RPR-CUST-OLD");
        Object newCustomer = StandPlanRecords.base("bd_customer", "RPR-CUST-NEW");
        // Published and unpublished copies of RPR-1 with different customers; the unpublished key
        // is kept because that is the row the list should show.
        StandPlanRecords.bill("pmpd_resourceplan", "RPR-1", "pulishstatus", "1", "customer", oldCustomer, "projectorg", org);
        Object changed = StandPlanRecords.bill("pmpd_resourceplan", "RPR-1", "pulishstatus", "0", "customer", newCustomer, "projectorg", org);
        // The RPR-2 copies agree in every compared field, so RPR-2 must not appear.
        StandPlanRecords.bill("pmpd_resourceplan", "RPR-2", "pulishstatus", "1", "customer", oldCustomer, "projectorg", org);
        StandPlanRecords.bill("pmpd_resourceplan", "RPR-2", "pulishstatus", "0", "customer", oldCustomer, "projectorg", org);
        Object oldCenter = StandPlanRecords.base("mpdm_workcenter_info", "RPR-WC-OLD");
        Object newCenter = StandPlanRecords.base("mpdm_workcenter_info", "RPR-WC-NEW");
        planWithSection("1", oldCenter, org);
        Object section = planWithSection("0", newCenter, org);

        ListShowParameter p = new ListShowParameter();
        p.setBillFormId("pmpd_resourcerelease");
        p.setCustomParam("opKey", "release");
        p.setCustomParam("orgId", org);
        ListView list = (ListView) Host.open(p, null);

        assertEquals(Boolean.TRUE, list.isVisible("releasedata"));
        List<String> billNos = list.getRows().stream().map(r -> r.getString("billno")).collect(Collectors.toList());
        assertTrue(billNos.contains("RPR-1"), billNos.toString());
        assertFalse(billNos.contains("RPR-2"), billNos.toString());
        // The index of RPR-1 in the list, reused below to find its cell style.
        int row = billNos.indexOf("RPR-1");
        DynamicObject shown = list.getRows().get(row);
        assertEquals(changed, shown.getPkValue());
        // The difference text gives the field key, then the old and new customer numbers.
        assertEquals("customer：由“RPR-CUST-OLD”改为“RPR-CUST-NEW”", shown.getString("pmpd_resourceplan_dif"));
        assertEquals("Resource plan\n", shown.getString("changeentity"));
        DynamicObject sectionRow = list.getRows().get(billNos.indexOf("RPR-3"));
        assertEquals(section, sectionRow.getPkValue());
        // startsWith is used because the entry difference text may carry more after the first
        // change.
        assertTrue(sectionRow.getString("entry_repair.entry_repair_dif").startsWith("sectionresource：由“RPR-WC-OLD”改为“RPR-WC-NEW”"),
                sectionRow.getString("entry_repair.entry_repair_dif"));
        List<CellStyle> styles = list.getBillList().getCellStyles();
        // The customer cell of the changed row must be coloured red.
        assertTrue(styles.stream().anyMatch(s -> s.getRow() == row && s.getFieldKey().startsWith("customer")
                && "red".equals(s.getForeColor())), styles.toString());

        // With no row selected, releasedata fails.
        assertFalse(list.invokeOperation("releasedata").isSuccess());
        list.select("RPR-1");
        assertTrue(list.invokeOperation("releasedata").isSuccess(), list.getShown().toString());
        // After release, the published RPR-1 holds the new customer, and the list drops RPR-1
        // because the two copies now agree.
        DynamicObject published = QueryServiceHelper.queryOne("pmpd_resourceplan", "customer", new QFilter[] {
                new QFilter("billno", "=", "RPR-1"), new QFilter("pulishstatus", "=", "1")});
        assertEquals(newCustomer, published.get("customer"));
        assertTrue(list.getRows().stream().noneMatch(r -> "RPR-1".equals(r.getString("billno"))), list.getRows().toString());
    }
}
