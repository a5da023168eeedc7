package kd.pmc.pmpd.formplugin.workpackage;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Map;

import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.list.BillList;
import kd.bos.mvc.form.FormView;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.stub.Host;

/** Records the work package tests need, made by opening their forms and saving. */
final class WorkPackData {
    private static int counter;

    private WorkPackData() {
    }

    static synchronized String unique(String prefix) {
        return prefix + "-" + System.nanoTime() % 100000 + "-" + (++counter);
    }

    /** Opens a new record of the form with these custom params, sets the values (field, value pairs) and saves it. */
    static Object save(String form, Map<String, Object> params, Object... values) {
        BillShowParameter p = new BillShowParameter();
        p.setFormId(form);
        if (params != null) {
            p.getCustomParams().putAll(params);
        }
        FormView view = Host.open(p, null);
        for (int i = 0; i < values.length; i += 2) {
            view.getModel().setValue((String) values[i], values[i + 1]);
        }
        assertTrue(view.invokeOperation("save").isSuccess(), view.getShown().toString());
        view.close();
        return view.getModel().getDataEntity().getPkValue();
    }

    /** Like save, with rows of an entry: each row is field, value pairs. */
    static Object saveWithRows(String form, Map<String, Object> params, Object[] values, String entry, Object[]... rows) {
        BillShowParameter p = new BillShowParameter();
        p.setFormId(form);
        if (params != null) {
            p.getCustomParams().putAll(params);
        }
        FormView view = Host.open(p, null);
        for (int i = 0; i < values.length; i += 2) {
            view.getModel().setValue((String) values[i], values[i + 1]);
        }
        view.getModel().deleteEntryData(entry);
        for (Object[] row : rows) {
            int index = view.getModel().createNewEntryRow(entry);
            for (int i = 0; i < row.length; i += 2) {
                view.getModel().setValue((String) row[i], row[i + 1], index);
            }
        }
        assertTrue(view.invokeOperation("save").isSuccess(), view.getShown().toString());
        view.close();
        return view.getModel().getDataEntity().getPkValue();
    }

    static Object save(String form, Object... values) {
        return save(form, null, values);
    }

    /** Opens a saved record for editing. */
    static FormView edit(String form, Object pk, Map<String, Object> params) {
        BillShowParameter p = new BillShowParameter();
        p.setFormId(form);
        p.setPkId(pk);
        if (params != null) {
            p.getCustomParams().putAll(params);
        }
        return Host.open(p, null);
    }

    static DynamicObject load(String entity, Object pk) {
        return BusinessDataServiceHelper.loadSingle(pk, entity);
    }

    /** The index of the row of a list whose id is pk. */
    static int rowOf(BillList list, Object pk) {
        for (int i = 0; i < list.getRows().size(); i++) {
            if (String.valueOf(pk).equals(String.valueOf(list.getRows().get(i).get("id")))) {
                return i;
            }
        }
        throw new AssertionError(pk + " is not in " + list.getKey());
    }
}
