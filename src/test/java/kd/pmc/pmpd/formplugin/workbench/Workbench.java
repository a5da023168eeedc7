package kd.pmc.pmpd.formplugin.workbench;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.time.LocalDate;
import java.time.ZoneId;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bd.mpdm.common.gantt.ganttmodel.GanttTaskModel;
import kd.bos.base.BaseShowParameter;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.control.Toolbar;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.stub.Host;

/** Records and views the workbench tests share: work centres, resource plans with their sections, the gantt lists. */
public final class Workbench {

    private Workbench() {
    }

    /** A base data record saved through its form: number, name, then field/value pairs. */
    public static Object base(String form, String number, String name, Object... fieldValues) {
        BaseShowParameter p = new BaseShowParameter();
        p.setFormId(form);
        FormView view = Host.open(p, null);
        view.getModel().setValue("number", number);
        view.getModel().setValue("name", name);
        for (int i = 0; i < fieldValues.length; i += 2) {
            view.getModel().setValue((String) fieldValues[i], fieldValues[i + 1]);
        }
        assertTrue(view.invokeOperation("save").isSuccess(), view.getShown().toString());
        view.close();
        return view.getModel().getDataEntity().getPkValue();
    }

    /** Grants the current user a permission item on resource plans in the current organization. */
    public static void grant(String permItem) {
        DynamicObject grant = BusinessDataServiceHelper.newDynamicObject("perm_userperm");
        grant.set("number", "wb-" + permItem);
        grant.set("user", RequestContext.get().getCurrUserId());
        grant.set("org", RequestContext.get().getOrgId());
        grant.set("app", "pmpd");
        grant.set("entity", "pmpd_resourceplan");
        grant.set("permitem", permItem);
        SaveServiceHelper.save(new DynamicObject[] {grant});
    }

    /** Eight o'clock of the day this many days from today. */
    public static Date day(int offset) {
        return Date.from(LocalDate.now().plusDays(offset).atTime(8, 0).atZone(ZoneId.systemDefault()).toInstant());
    }

    /**
     * A resource plan of the current organization, current version, with a section per {work centre or null,
     * start day, end day}; the first section is the main one, the plan runs from the first start to the last end.
     */
    public static DynamicObject plan(String billNo, String billStatus, Object[]... sections) {
        Host.boot();
        DynamicObject plan = BusinessDataServiceHelper.newDynamicObject("pmpd_resourceplan");
        plan.set("billno", billNo);
        plan.set("billstatus", billStatus);
        plan.set("org", RequestContext.get().getOrgId());
        plan.set("projectorg", RequestContext.get().getOrgId());
        plan.set("workcenter", sections[0][0]);
        plan.set("estiapproachtime", day((Integer) sections[0][1]));
        plan.set("estideparttime", day((Integer) sections[sections.length - 1][2]));
        DynamicObjectCollection rows = plan.getDynamicObjectCollection("entry_repair");
        for (int i = 0; i < sections.length; i++) {
            DynamicObject row = rows.addNew();
            row.set("sectionresource", sections[i][0]);
            row.set("mianworkcenter", i == 0);
            row.set("sectionstarttime", day((Integer) sections[i][1]));
            row.set("sectionendtime", day((Integer) sections[i][2]));
        }
        SaveServiceHelper.save(new DynamicObject[] {plan});
        return load(plan);
    }

    public static DynamicObject load(DynamicObject plan) {
        return BusinessDataServiceHelper.loadSingle(plan.getPkValue(), "pmpd_resourceplan");
    }

    /** The id of a section (entry row) of the plan, which is the gantt bar's entry id. */
    public static String section(DynamicObject plan, int index) {
        return String.valueOf(plan.getDynamicObjectCollection("entry_repair").get(index).getPkValue());
    }

    /** Opens a gantt list by its bill form. */
    public static ListView open(String billFormId) {
        ListShowParameter p = new ListShowParameter();
        p.setBillFormId(billFormId);
        return (ListView) Host.open(p, null);
    }

    /** Saves a version of the current plans through the workbench's "save version" button; its pk. */
    public static Object saveVersion(ListView workbench, String number) {
        workbench.<Toolbar>getControl("toolbarap").itemClick("tblsaveversion", "tblsaveversion");
        FormView version = child(workbench);
        version.getModel().setValue("number", number);
        version.getModel().setValue("name", number);
        assertTrue(version.invokeOperation("save").isSuccess(), version.getShown().toString());
        version.close();
        return version.getModel().getDataEntity().getPkValue();
    }

    /** Opens the simulation list of a version through the workbench's "view version" button. */
    public static ListView viewVersion(ListView workbench, String number) {
        workbench.<Toolbar>getControl("toolbarap").itemClick("tblviewversion", "tblviewversion");
        ListView versions = (ListView) child(workbench);
        versions.select(number);
        versions.returnSelectedRows();
        return (ListView) child(workbench);
    }

    /** The form that the view opened last and that is still open (found through the forms that form opened). */
    public static FormView child(FormView parent) {
        FormView view = Host.current();
        while (view != null && view.getParentView() != parent) {
            view = (FormView) view.getParentView();
        }
        return view;
    }

    /** What the gantt last received for "pageData" (placed bars) or "todo" (to-do bars): its rows and tasks. */
    @SuppressWarnings("unchecked")
    public static Map<String, Object> gantt(FormView view, String ganttType) {
        return (Map<String, Object>) view.getControlMetadata("ganttap").get(ganttType);
    }

    /** The bar of a section that the gantt shows under "pageData" or "todo", or null. */
    @SuppressWarnings("unchecked")
    public static GanttTaskModel bar(FormView view, String ganttType, String sectionId) {
        for (GanttTaskModel task : (List<GanttTaskModel>) gantt(view, ganttType).get("tasks")) {
            if (sectionId.equals(task.getTaskEntryId())) {
                return task;
            }
        }
        return null;
    }

    /** The menu numbers a bar offers. */
    public static List<String> menus(GanttTaskModel bar) {
        return bar.getMenus().stream().map(m -> m.getCbNumber()).collect(Collectors.toList());
    }
}
