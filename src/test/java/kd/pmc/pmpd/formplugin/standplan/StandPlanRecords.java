package kd.pmc.pmpd.formplugin.standplan;

import static org.junit.jupiter.api.Assertions.assertTrue;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.BillShowParameter;
import kd.bos.form.FormShowParameter;
import kd.bos.mvc.form.FormView;
import kd.bos.stub.Host;

/** Records the stand-plan tests need, made by opening their forms and saving. */
final class StandPlanRecords {

    private StandPlanRecords() {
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
