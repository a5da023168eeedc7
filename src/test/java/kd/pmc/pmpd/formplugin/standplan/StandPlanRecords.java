package kd.pmc.pmpd.formplugin.standplan;

import static org.junit.jupiter.api.Assertions.assertTrue;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.bos.mvc.form.FormView;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.stub.Host;

/** Records the stand-plan tests need, made by opening their forms and saving. */
final class StandPlanRecords {

    private StandPlanRecords() {
    }

    /** The monthly hour calculation schedule the month hour forms work on (made once). */
    static synchronized void monthHourSchedule() {
        Host.boot();
        if (QueryServiceHelper.exists("sch_schedule", "2S+FNV4EUWJ=")) {
            return;
        }
        DynamicObject schedule = BusinessDataServiceHelper.newDynamicObject("sch_schedule");
        schedule.set("id", "2S+FNV4EUWJ=");
        schedule.set("number", "pmpd_monthhour_SKDP_S");
        schedule.set("name", "Monthly hours");
        schedule.set("repeatmode", "m");
        schedule.set("plan", "0 30 2 1 * ?");
        schedule.set("status", "1");
        SaveServiceHelper.save(new DynamicObject[] {schedule});
    }

    /** A base data record: number and name, then field/value pairs. */
    static Object base(String form, String number, Object... fieldValues) {
        BaseShowParameter p = new BaseShowParameter();
        p.setFormId(form);
        return save(p, "number", number, "name", number, fieldValues);
    }

    /** A bill (with the plug-ins of its form): bill number, then field/value pairs. */
    static Object bill(String form, String billNo, Object... fieldValues) {
        BillShowParameter p = new BillShowParameter();
        p.setFormId(form);
        return save(p, "billno", billNo, null, null, fieldValues);
    }

    private static Object save(FormShowParameter p, String key, Object value, String key2, Object value2, Object[] fieldValues) {
        FormView view = Host.open(p, null);
        view.getModel().setValue(key, value);
        if (key2 != null) {
            view.getModel().setValue(key2, value2);
        }
        for (int i = 0; i < fieldValues.length; i += 2) {
            view.getModel().setValue((String) fieldValues[i], fieldValues[i + 1]);
        }
        assertTrue(view.invokeOperation("save").isSuccess(), view.getShown().toString());
        view.close();
        return view.getModel().getDataEntity().getPkValue();
    }
}
