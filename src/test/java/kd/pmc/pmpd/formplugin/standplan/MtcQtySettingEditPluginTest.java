/*
 * Tests the maintenance quantity setting bill, which holds a coefficient row for each body type.
 * New body types appear with a default coefficient, and a deleted body type loses its row when the
 * bill is opened again.
 */
package kd.pmc.pmpd.formplugin.standplan;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.Optional;

import org.junit.jupiter.api.Test;

import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.stub.Host;

class MtcQtySettingEditPluginTest {

    /**
     * Always opens the same stored setting bill by its key, so both opens in the test see one
     * record.
     */
    private static FormView open() {
        BillShowParameter p = new BillShowParameter();
        p.setFormId("pmpd_mtcqtysetting");
        p.setPkId(1540705715805541376L);
        return Host.open(p, null);
    }

    /**
     * Returns the first row whose body type id matches, or an empty Optional when no row has it.
     */
    private static Optional<DynamicObject> row(FormView view, Object bodyType) {
        return view.getModel().getEntryEntity("entryentity").stream()
                .filter(r -> bodyType.equals(r.get("bodytypeid"))).findFirst();
    }

    @Test
    void coefficientRowsFollowTheBodyTypes() {
        Object kept = StandPlanRecords.base("mpdm_bodytype", "MTC-BT-1");
        Object dropped = StandPlanRecords.base("mpdm_bodytype", "MTC-BT-2");
        FormView view = open();
        // A body type with no saved row shows coefficient 1, and the row carries the body type
        // number.
        assertEquals(0, BigDecimal.ONE.compareTo(row(view, kept).get().getBigDecimal("coefficient")));
        assertEquals("MTC-BT-2", row(view, dropped).get().getString("btnumber"));
        int index = view.getModel().getEntryEntity("entryentity").indexOf(row(view, kept).get());
        view.getModel().setValue("coefficient", new BigDecimal("1.5"), index);
        assertTrue(view.invokeOperation("save").isSuccess(), view.getShown().toString());

        // Once the body type is deleted, reopening drops its row while the saved 1.5 on the other
        // row is kept.
        DeleteServiceHelper.delete("mpdm_bodytype", new QFilter[] {new QFilter("id", "=", dropped)});
        FormView again = open();

        assertFalse(row(again, dropped).isPresent());
        assertEquals(0, new BigDecimal("1.5").compareTo(row(again, kept).get().getBigDecimal("coefficient")));
    }
}
