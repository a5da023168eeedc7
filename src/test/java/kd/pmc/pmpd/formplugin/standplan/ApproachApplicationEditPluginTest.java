/*
 * Exercises the approach application edit form: duration worked out from entry start and end
 * times, the check that the end follows the start, the overlap error for rows with the same
 * equipment and model, the customer change confirmation that guards the equipment column, and the
 * row close operation. Each test opens a fresh bill through newApplication, which other test
 * classes in this package also use.
 */
package kd.pmc.pmpd.formplugin.standplan;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.EntryGrid;
import kd.bos.mvc.form.FormView;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.stub.Host;

class ApproachApplicationEditPluginTest {

    /**
     * Opens an empty new application bill; callers set fields and save it themselves.
     */
    static FormView newApplication() {
        BillShowParameter p = new BillShowParameter();
        p.setFormId("pmpd_approachapplication");
        return Host.open(p, null);
    }

    /**
     * Reuses the measure unit numbered "hour" when one exists and creates it otherwise, so
     * durations are figured in hours whatever data is already present.
     */
    private static Object hourUnit() {
        DynamicObject unit = QueryServiceHelper.queryOne("bd_measureunits", "id",
                new kd.bos.orm.query.QFilter[] {new kd.bos.orm.query.QFilter("number", "=", "hour")});
        return unit != null ? unit.get("id") : StandPlanRecords.base("bd_measureunits", "hour");
    }

    @Test
    void entryTimesGiveTheDurationRoundedToTheUnitLengthAndOverlapsAreReported() {
        Object equipment = StandPlanRecords.base("mpdm_equipment", "AAE-EQ-1");
        Object model = StandPlanRecords.base("mpdm_maintenequipmodel", "AAE-M-1");
        FormView view = newApplication();
        view.getModel().setValue("durationunit", hourUnit());
        view.getModel().createNewEntryRow("entryentity");
        view.getModel().setValue("unitlength", 1, 0);
        view.getModel().setValue("starttime", "2031-06-01 08:00:00", 0);
        view.getModel().setValue("endtime", "2031-06-01 18:30:00", 0);
        // 08:00 to 18:30 is 10.5 hours, which is the exact duration, and with unit length 1 the
        // duration stays 10.5.
        assertEquals(0, new BigDecimal("10.5").compareTo((BigDecimal) view.getModel().getValue("exactduration", 0)));
        assertEquals(0, new BigDecimal("10.5").compareTo((BigDecimal) view.getModel().getValue("duration", 0)));
        // With unit length 0 the same 10.5 hours gives a duration of 11.
        view.getModel().setValue("unitlength", 0, 0);
        assertEquals(0, new BigDecimal("11").compareTo((BigDecimal) view.getModel().getValue("duration", 0)));

        // An end time earlier than the start is refused: the field is left empty and a tip names
        // row 1 of the entry.
        view.getModel().setValue("endtime", "2031-06-01 07:00:00", 0);
        assertNull(view.getModel().getValue("endtime", 0));
        assertTrue(view.getShown().contains("tip: “进场信息”第1行, “预计离场时间”需大于“预计进场时间”。"), view.getShown().toString());
        view.getModel().setValue("endtime", "2031-06-01 18:30:00", 0);

        // Row 2 runs from 12:00 to 12:00 the next day and so overlaps row 1, which ends at 18:30.
        view.getModel().createNewEntryRow("entryentity");
        view.getModel().setValue("starttime", "2031-06-01 12:00:00", 1);
        view.getModel().setValue("endtime", "2031-06-02 12:00:00", 1);
        // Equipment and model are set last on both rows; the error naming row 1 appears once the
        // second row gets the same pair.
        view.getModel().setValue("equipment", equipment, 0);
        view.getModel().setValue("model", model, 0);
        view.getModel().setValue("equipment", equipment, 1);
        view.getModel().setValue("model", model, 1);
        assertTrue(view.getShown().contains("error: “检修设备注册号”: AAE-EQ-1，“检修设备类型”: AAE-M-1，存在重叠的预计时间行：第1行。"),
                view.getShown().toString());
    }

    @Test
    void changingTheCustomerAsksAndClearsOrKeepsTheEquipment() {
        Object first = StandPlanRecords.base("bd_customer", "AAE-CUST-1");
        Object second = StandPlanRecords.base("bd_customer", "AAE-CUST-2");
        Object owned = StandPlanRecords.base("mpdm_equipment", "AAE-EQ-OWNED", "operator", first);
        Object foreign = StandPlanRecords.base("mpdm_equipment", "AAE-EQ-FOREIGN", "operator", second);
        FormView view = newApplication();
        view.getModel().createNewEntryRow("entryentity");
        // Opening the equipment picker before any customer is chosen shows a tip asking for the
        // customer first.
        view.f7("equipment", 0);
        assertTrue(view.getShown().contains("tip: 请先选择客户。"), view.getShown().toString());

        view.getModel().setValue("customer", first);
        // The picker offers only equipment whose operator is the chosen customer.
        List<Object> offered = view.f7("equipment", 0).stream().map(DynamicObject::getPkValue).collect(Collectors.toList());
        assertTrue(offered.contains(owned) && !offered.contains(foreign), offered.toString());
        view.f7Select(owned);

        view.getModel().setValue("customer", second);
        // Cancel on the confirm puts the first customer back and keeps the picked equipment.
        view.answerConfirm(MessageBoxResult.Cancel);
        assertEquals(first, ((DynamicObject) view.getModel().getValue("customer")).getPkValue());
        assertEquals(owned, ((DynamicObject) view.getModel().getValue("equipment", 0)).getPkValue());

        view.getModel().setValue("customer", second);
        // OK keeps the new customer and clears the equipment, which belonged to the first one.
        view.answerConfirm(MessageBoxResult.OK);
        assertEquals(second, ((DynamicObject) view.getModel().getValue("customer")).getPkValue());
        assertNull(view.getModel().getValue("equipment", 0));
    }

    @Test
    void rowCloseNeedsSelectedRowsAndFixModelSetsTheModelType() {
        // The type record has level modelone, and the fix model takes it as parent.
        Object type = StandPlanRecords.base("mpdm_maintenequipmodel", "AAE-TYPE", "level", "modelone");
        Object fixModel = StandPlanRecords.base("mpdm_maintenequipmodel", "AAE-FIX", "parent", type);
        FormView view = newApplication();
        view.getModel().createNewEntryRow("entryentity");

        // Setting the fix model fills the model column with that parent type.
        view.getModel().setValue("fixmodel", fixModel, 0);
        assertEquals(type, ((DynamicObject) view.getModel().getValue("model", 0)).getPkValue());
        // Row close with no row selected fails with a tip asking to pick data.
        assertTrue(!view.invokeOperation("rowclose").isSuccess());
        assertTrue(view.getShown().contains("tip: 请选择要执行的数据。"), view.getShown().toString());

        view.getModel().setValue("billno", "AAE-ROWCLOSE");
        assertTrue(view.invokeOperation("save").isSuccess(), view.getShown().toString());
        // After saving, clicking row 0 selects it, so row close succeeds and stores row close
        // status B.
        view.<EntryGrid>getControl("entryentity").entryRowClick(0);
        assertTrue(view.invokeOperation("rowclose").isSuccess(), view.getShown().toString());
        assertEquals("B", QueryServiceHelper.queryOne("pmpd_approachapplication", "entryentity.rowclosestatus rowclosestatus",
                new kd.bos.orm.query.QFilter[] {new kd.bos.orm.query.QFilter("billno", "=", "AAE-ROWCLOSE")}).getString("rowclosestatus"));
        // Running row close a second time on the same row fails.
        assertTrue(!view.invokeOperation("rowclose").isSuccess());
    }
}
