package kd.pmc.pmps.formplugin;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.concurrent.atomic.AtomicInteger;

import kd.bos.bill.BillShowParameter;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.control.Toolbar;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.stub.Host;

/** Records the pre-sales tests need: other apps' records straight in the store, the app's own bills through their forms. */
public final class PmpsRecords {
    private static final AtomicInteger SEQ = new AtomicInteger();

    static {
        // The host takes its current user and organization from the first ones in the store: start it before any is made.
        Host.boot();
    }

    private PmpsRecords() {
    }

    public static String unique(String prefix) {
        return prefix + "-" + SEQ.incrementAndGet();
    }

    /** A record of another app saved as it is: field and value pairs. */
    public static DynamicObject store(String entity, Object... fieldValues) {
        DynamicObject obj = BusinessDataServiceHelper.newDynamicObject(entity);
        for (int i = 0; i < fieldValues.length; i += 2) {
            obj.set((String) fieldValues[i], fieldValues[i + 1]);
        }
        SaveServiceHelper.save(new DynamicObject[] {obj});
        return obj;
    }

    /** A user with job rows given as department, position and part-time triples. */
    public static DynamicObject user(Object... jobs) {
        DynamicObject user = BusinessDataServiceHelper.newDynamicObject("bos_user");
        user.set("number", unique("user"));
        user.set("name", user.getString("number"));
        for (int i = 0; i < jobs.length; i += 3) {
            DynamicObject job = user.getDynamicObjectCollection("entryentity").addNew();
            job.set("dpt", jobs[i]);
            job.set("position", jobs[i + 1]);
            job.set("ispartjob", jobs[i + 2]);
        }
        SaveServiceHelper.save(new DynamicObject[] {user});
        return user;
    }

    public static Object org(String name) {
        return store("bos_org", "number", unique("org"), "name", name).getPkValue();
    }

    /** Opens a new bill and sets the field and value pairs. */
    public static FormView newBill(String form, Object... fieldValues) {
        BillShowParameter p = new BillShowParameter();
        p.setFormId(form);
        FormView view = Host.open(p, null);
        for (int i = 0; i < fieldValues.length; i += 2) {
            view.getModel().setValue((String) fieldValues[i], fieldValues[i + 1]);
        }
        return view;
    }

    /** Runs the operations on the bill, each of which must succeed; returns its pk. */
    public static Object run(FormView view, String... operations) {
        for (String op : operations) {
            assertTrue(view.invokeOperation(op).isSuccess(), op + " " + view.getShown());
        }
        return view.getModel().getDataEntity().getPkValue();
    }

    public static FormView open(String form, Object pk) {
        BillShowParameter p = new BillShowParameter();
        p.setFormId(form);
        p.setPkId(pk);
        return Host.open(p, null);
    }

    public static ListView list(String form) {
        ListShowParameter p = new ListShowParameter();
        p.setBillFormId(form);
        return (ListView) Host.open(p, null);
    }

    /** An opportunity of the current organization, audited, with the team rows of the users given. */
    public static FormView opportunity(String billno, String selfstatus, Object... teamMembers) {
        FormView view = newBill("pmps_bismanage", "billno", billno, "name", billno, "org", RequestContext.get().getOrgId(),
                "selfstatus", selfstatus);
        for (Object member : teamMembers) {
            int row = view.getModel().createNewEntryRow("boteam");
            view.getModel().setValue("memberid", member, row);
        }
        run(view, "save", "submit", "audit");
        return view;
    }

    /** Selects the opportunity in its list and clicks a toolbar item; returns the form opened last. */
    public static FormView clickOnOpportunity(String billno, String item) {
        ListView list = list("pmps_bismanage");
        list.select(billno);
        ((Toolbar) list.getControl("toolbarap")).itemClick(item, item);
        return Host.current();
    }
}
