/*
 * Builds the org data the project-org lookup tests need. One org is tied to the
 * ProjectManageSchemeDefault view and gets a permission record for the current user; a second org
 * gets neither. save is the shared way to create each record through its own form.
 */
package kd.pmc.pmps.formplugin.tpl;

import static org.junit.jupiter.api.Assertions.assertTrue;

import kd.bos.bill.BillShowParameter;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.stub.Host;

/** Organizations for the project-org lookups: one the current user may manage, one outside the project org view. */
public final class ManageableOrgs {
    /**
     * Pk of the org placed in the view, with a perm_userperm record for the current user.
     */
    public final long managed;
    /**
     * Pk of an org with no structure or permission records.
     */
    public final long outside;

    private ManageableOrgs(long managed, long outside) {
        this.managed = managed;
        this.outside = outside;
    }

    /** A managed org is in the ProjectManageSchemeDefault view and the current user holds a permission in it. */
    public static ManageableOrgs make(String prefix) {
        // Boot comes first, before the current user is read from RequestContext.
        Host.boot();
        long user = RequestContext.get().getCurrUserId();
        // Reuses a view with this number if one exists, and creates it only otherwise, so repeated
        // calls share one view.
        DynamicObject found = QueryServiceHelper.queryOne("bos_org_view", "id",
                new QFilter("number", "=", "ProjectManageSchemeDefault").toArray());
        long view = found != null ? found.getLong("id")
                : save("bos_org_view", "number", "ProjectManageSchemeDefault", "name", "Project management");
        // prefix keeps the numbers apart between callers, for example "tpll" and "tplb". The
        // managed org is linked to the view through bos_org_structure and to the user through
        // perm_userperm.
        long managed = save("bos_org", "number", prefix + "-managed", "name", prefix + " managed org");
        save("bos_org_structure", "number", prefix + "-s", "name", prefix, "org", managed, "view", view);
        save("perm_userperm", "number", prefix + "-p", "name", prefix, "user", user, "org", managed);
        long outside = save("bos_org", "number", prefix + "-outside", "name", prefix + " org outside the view");
        return new ManageableOrgs(managed, outside);
    }

    /**
     * Opens form, sets each field and value pair in turn, and asserts that save succeeded. It then
     * closes the form and returns the pk as a Long. For example, save("bos_org", "number",
     * "x-managed", "name", "x managed org") sets two fields.
     */
    public static long save(String form, Object... fieldValues) {
        BillShowParameter p = new BillShowParameter();
        p.setFormId(form);
        FormView view = Host.open(p, null);
        // Even indexes hold field names and odd ones hold values; an odd-length array throws
        // ArrayIndexOutOfBoundsException at the last name.
        for (int i = 0; i < fieldValues.length; i += 2) {
            view.getModel().setValue((String) fieldValues[i], fieldValues[i + 1]);
        }
        assertTrue(view.invokeOperation("save").isSuccess(), view.getShown().toString());
        // The pk is read from the model after the close.
        view.close();
        return (Long) view.getModel().getDataEntity().getPkValue();
    }
}
