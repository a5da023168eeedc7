/*
 * Each factory fills a new form's model and hands it to save. Save asserts success, closes the
 * view and returns the saved key, which callers pass into later records, for example the customer
 * key into project and spec. The scheme is built at most once per class load and cached in a
 * static field. openCalc calls scheme first so that the audited scheme exists before any
 * calculation form opens.
 */
package kd.pmc.pmpd.formplugin.calcsml;

import static org.junit.jupiter.api.Assertions.assertTrue;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.BillShowParameter;
import kd.bos.context.RequestContext;
import kd.bos.form.FormShowParameter;
import kd.bos.mvc.form.FormView;
import kd.bos.stub.Host;

/**
 * Records the similar-project tests need, made through their forms: customers, projects, project
 * specifications and the similar-project scheme of the specification (one element: same customer, 10
 * points, score line 10), and the calculation form opened as the specification opens it.
 */
public final class SimilarProjects {
    /**
     * Key of the saved scheme; it stays null until the first scheme call sets it while holding the
     * class lock.
     */
    private static Object scheme;

    private SimilarProjects() {
    }

    /**
     * If save does not succeed, the test fails with the view's shown messages. The key is read
     * after close, from the model the view still holds.
     */
    public static Object save(FormView view) {
        assertTrue(view.invokeOperation("save").isSuccess(), view.getShown().toString());
        view.close();
        return view.getModel().getDataEntity().getPkValue();
    }

    /**
     * When base is true, BaseShowParameter is used for base-data forms such as customers, projects
     * and the scheme; when false, BillShowParameter is used for the specification bill.
     */
    public static FormView open(String form, boolean base) {
        BillShowParameter p = base ? new BaseShowParameter() : new BillShowParameter();
        p.setFormId(form);
        return Host.open(p, null);
    }

    /**
     * The number doubles as the name, so each test passes its own number to keep customers
     * distinct.
     */
    public static Object customer(String number) {
        FormView view = open("bd_customer", true);
        view.getModel().setValue("number", number);
        view.getModel().setValue("name", number);
        return save(view);
    }

    public static Object project(String number, Object customer) {
        FormView view = open("pmpd_project", true);
        view.getModel().setValue("number", number);
        view.getModel().setValue("name", number);
        view.getModel().setValue("customer", customer);
        return save(view);
    }

    /**
     * The org is the current request's org, the same org that openCalc passes as projectorg.
     */
    public static Object spec(String billno, Object customer) {
        FormView view = open("pmpd_project_spec", false);
        view.getModel().setValue("billno", billno);
        view.getModel().setValue("org", RequestContext.get().getOrgId());
        view.getModel().setValue("customer", customer);
        return save(view);
    }

    /** The audited scheme of the specification, made once. */
    public static synchronized Object scheme() {
        // The null check runs inside the synchronized method, so concurrent callers share one
        // scheme instead of each saving one numbered SPC-SPEC-SCHEME.
        if (scheme == null) {
            FormView view = open("pmpd_similarproject", true);
            view.getModel().setValue("number", "SPC-SPEC-SCHEME");
            view.getModel().setValue("name", "Same customer");
            view.getModel().setValue("entityobject", "pmpd_project_spec");
            view.getModel().setValue("createorg", RequestContext.get().getOrgId());
            view.getModel().setValue("scoreline", 10);
            // The single element row is created first so that its columns can be set at index 0.
            view.getModel().createNewEntryRow("mainelement");
            view.getModel().setValue("isuseable", true, 0);
            view.getModel().setValue("elementname", "Customer", 0);
            view.getModel().setValue("entityfield", "Customer", 0);
            // The specification side and the project side both use the customer expression, which
            // is what lets a project with the same customer earn the element's 10 points.
            view.getModel().setValue("entityfieldprop", "{\"expression\":\"customer\",\"fullName\":\"Customer\"}", 0);
            view.getModel().setValue("projectfield", "Customer", 0);
            view.getModel().setValue("projectfieldprop", "{\"expression\":\"customer\",\"fullName\":\"Customer\"}", 0);
            view.getModel().setValue("score", 10, 0);
            // Save, submit and audit run in that order, each asserted, so a failing step stops the
            // test with the shown messages.
            assertTrue(view.invokeOperation("save").isSuccess(), view.getShown().toString());
            assertTrue(view.invokeOperation("submit").isSuccess(), view.getShown().toString());
            assertTrue(view.invokeOperation("audit").isSuccess(), view.getShown().toString());
            view.close();
            scheme = view.getModel().getDataEntity().getPkValue();
        }
        return scheme;
    }

    /** The calculation form as the specification opens it ("similarproject"): for this specification. */
    public static FormView openCalc(Object spec) {
        // Called only for its side effect of making sure the scheme exists; its return value is
        // not used here.
        scheme();
        FormShowParameter p = new FormShowParameter();
        p.setFormId("pmpd_calcsimilarproj");
        // projectorg is passed as text, while sourceid passes the specification key unchanged.
        p.setCustomParam("projectorg", String.valueOf(RequestContext.get().getOrgId()));
        p.setCustomParam("entitynumber", "pmpd_project_spec");
        p.setCustomParam("sourceid", spec);
        return Host.open(p, null);
    }
}
