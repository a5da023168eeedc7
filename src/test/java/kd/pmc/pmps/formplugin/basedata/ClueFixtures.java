package kd.pmc.pmps.formplugin.basedata;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.function.LongConsumer;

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

    /** Runs the steps as the given user, then gives the context back to the user before. */
    static void asUser(long user, Runnable steps) {
        long self = currentUser();
        RequestContext.get().setCurrUserId(user);
        try {
            steps.run();
        } finally {
            RequestContext.get().setCurrUserId(self);
        }
    }

    /** Runs the steps as a clue administrator (a clue manager of the administrator group); hands them that manager record's pk. */
    static void asAdministrator(LongConsumer steps) {
        DynamicObject m = QueryServiceHelper.queryOne("pmps_cluemanagerorg", "id,managernumber",
                new QFilter("number", "=", "clue-admin").toArray());
        long record = m != null ? m.getLong("id") : 0L;
        long admin = m != null ? m.getLong("managernumber") : save("bos_user", "number", "clue-admin", "name", "Clue administrator");
        if (m == null) {
            record = save("pmps_cluemanagerorg", "number", "clue-admin", "name", "Clue administrator",
                    "managernumber", admin, "group", group("administrator"));
        }
        long pk = record;
        asUser(admin, () -> steps.accept(pk));
    }

    /** A field of the clue claim with this bill number. */
    static String claim(String billNo, String field) {
        return QueryServiceHelper.queryOne("pmps_clueget", field, new QFilter("billno", "=", billNo).toArray()).getString(field);
    }

    static String text(String entity, long pk, String field) {
        return QueryServiceHelper.queryOne(entity, field, new QFilter("id", "=", pk).toArray()).getString(field);
    }
}
