package kd.pmc.pmps.formplugin.basedata;

import static org.junit.jupiter.api.Assertions.assertTrue;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.stub.Host;

/** Records the clue tests need, made through their forms. */
final class ClueFixtures {

    private ClueFixtures() {
    }

    /** Saves a new record of the form with the given field/value pairs; returns its pk. */
    static long save(String form, Object... fieldValues) {
        BillShowParameter p = new BillShowParameter();
        p.setFormId(form);
        FormView view = Host.open(p, null);
        for (int i = 0; i < fieldValues.length; i += 2) {
            view.getModel().setValue((String) fieldValues[i], fieldValues[i + 1]);
        }
        assertTrue(view.invokeOperation("save").isSuccess(), view.getShown().toString());
        view.close();
        return (Long) view.getModel().getDataEntity().getPkValue();
    }

    static FormView openBill(String form, Object pk) {
        BillShowParameter p = new BillShowParameter();
        p.setFormId(form);
        p.setPkId(pk);
        p.setStatus(OperationStatus.EDIT);
        return Host.open(p, null);
    }

    static long currentUser() {
        Host.boot();
        return RequestContext.get().getCurrUserId();
    }

    /** The pk of the clue manager group with this number, made when missing. */
    static long group(String number) {
        DynamicObject g = QueryServiceHelper.queryOne("pmps_cluemanagergroup", "id", new QFilter("number", "=", number).toArray());
        return g != null ? g.getLong("id") : save("pmps_cluemanagergroup", "number", number, "name", number);
    }

    /** Makes the current user a clue manager of the administrator group (once); returns that record's pk. */
    static long currentUserIsAdministrator() {
        long user = currentUser();
        DynamicObject m = QueryServiceHelper.queryOne("pmps_cluemanagerorg", "id", new QFilter("managernumber", "=", user).toArray());
        if (m != null) {
            return m.getLong("id");
        }
        return save("pmps_cluemanagerorg", "number", "cm-admin-" + user, "name", "Clue administrator",
                "managernumber", user, "group", group("administrator"));
    }

    static String text(String entity, long pk, String field) {
        return QueryServiceHelper.queryOne(entity, field, new QFilter("id", "=", pk).toArray()).getString(field);
    }
}
