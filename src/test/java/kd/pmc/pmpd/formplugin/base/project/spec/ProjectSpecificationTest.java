/*
 * Drives the project specification form through its field changes and operations, using
 * SimilarProjects to open and save the pages each test needs. Each test first saves the related
 * data, such as contracts, projects, job cards with tool demands, work packs, resource plans or
 * planning areas. It then sets fields on a new specification and checks what the form filled in or
 * produced. The save helpers take field names and values as alternating pairs, and column reads
 * the referenced primary key from every row of an entry.
 */
package kd.pmc.pmpd.formplugin.base.project.spec;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.pmc.pmpd.formplugin.calcsml.SimilarProjects;

class ProjectSpecificationTest {

    /**
     * Even positions of fieldValues are field names cast to String and odd positions are their
     * values, so "billno", "PSPEC-K1" sets one field; an odd-length array throws on its last name.
     * The returned value is whatever SimilarProjects.save gives back, and the tests use it as a
     * primary key.
     */
    private static Object save(String form, boolean base, Object... fieldValues) {
        FormView view = SimilarProjects.open(form, base);
        for (int i = 0; i < fieldValues.length; i += 2) {
            view.getModel().setValue((String) fieldValues[i], fieldValues[i + 1]);
        }
        return SimilarProjects.save(view);
    }

    private static Object project(String number, Object customer, Object contract) {
        FormView view = SimilarProjects.open("pmpd_project", true);
        view.getModel().setValue("number", number);
        view.getModel().setValue("customer", customer);
        // The expected start and finish dates are fixed twenty days apart, which is where the
        // specification later gets its period of 20 and its finish date.
        view.getModel().setValue("expstartdate", "2024-05-01");
        view.getModel().setValue("expfinshdate", "2024-05-21");
        view.getModel().createNewEntryRow("entryentity");
        // The contract goes on row 0, the row created just above, so each project carries exactly
        // one contract.
        view.getModel().setValue("saleconstract", contract, 0);
        return SimilarProjects.save(view);
    }

    /**
     * Every row must have the field filled, since getPkValue is called on the referenced object
     * without a null check. An empty entry gives an empty list, and the list order follows the
     * entry rows.
     */
    private static List<Object> column(IDataModel model, String entry, String field) {
        List<Object> values = new ArrayList<>();
        for (DynamicObject row : model.getEntryEntity(entry)) {
            values.add(row.getDynamicObject(field).getPkValue());
        }
        return values;
    }

    @Test
    void chosenProjectsFillTheSpecificationAndAResourcePlanBringsItsProjects() throws Exception {
        Object customer = SimilarProjects.customer("pspec-c");
        Object k1 = save("conm_salcontractf7", false, "billno", "PSPEC-K1");
        Object k2 = save("conm_salcontractf7", false, "billno", "PSPEC-K2");
        Object p1 = project("PSPEC-P1", customer, k1);
        // Only p1 has a customer, so the customer read from the specification must come from p1;
        // p2 is the project listed on the resource plan below.
        Object p2 = project("PSPEC-P2", null, k2);
        Object card = save("mpdm_mrocardroute", true, "number", "PSPEC-JC", "name", "Door check");
        FormView tools = SimilarProjects.open("mpdm_cardtooldemand", true);
        tools.getModel().setValue("number", "PSPEC-TD");
        tools.getModel().setValue("jobcard", card);
        // createNewEntryRow returns the new row index, and that row receives the tool remark later
        // expected as todesc.
        tools.getModel().setValue("entryremark", "two jacks", tools.getModel().createNewEntryRow("entryentity"));
        SimilarProjects.save(tools);
        FormView pack = SimilarProjects.open("pmpd_exec_workpack", false);
        pack.getModel().setValue("billno", "PSPEC-WP");
        pack.getModel().setValue("project", p1);
        pack.getModel().setValue("jobcard", card, pack.getModel().createNewEntryRow("entryentity"));
        Object workpack = SimilarProjects.save(pack);
        FormView plan = SimilarProjects.open("pmpd_resourceplan", false);
        plan.getModel().setValue("billno", "PSPEC-RP");
        plan.getModel().setValue("estiapproachtime", "2024-05-01");
        plan.getModel().setValue("estideparttime", "2024-05-21");
        plan.getModel().createNewEntryRow("entry_project");
        // "projcet" on row 0 links the plan to p2 alone, which is why choosing the plan again
        // later leaves only p2.
        plan.getModel().setValue("projcet", p2, 0);
        Object resourcePlan = SimilarProjects.save(plan);

        FormView spec = SimilarProjects.open("pmpd_project_spec", false);
        IDataModel model = spec.getModel();
        model.setValue("org", RequestContext.get().getOrgId());
        // Setting the multi-select project field to both projects is the single change behind
        // every fill checked below: customer, dates, period, contracts from both projects,
        // resource plan, work pack id, and the job card and tool rows.
        model.setValue("project", new Object[] {p1, p2});
        assertEquals(customer, ((DynamicObject) model.getValue("customer")).getPkValue());
        assertEquals(new SimpleDateFormat("yyyy-MM-dd").parse("2024-05-21"), model.getValue("expfinshdate"));
        // Worked number: the projects' expected dates span 20 days, so estperiod is 20.
        assertEquals(20, model.getValue("estperiod"));
        assertEquals(new HashSet<>(Arrays.asList(k1, k2)), new HashSet<>(column(model, "contractentryentity", "ctcontract")));
        assertEquals(resourcePlan, ((DynamicObject) model.getValue("resourceplan")).getPkValue());
        // The work pack id is compared as text, because the form holds it as a string and not as a
        // reference.
        assertEquals(String.valueOf(workpack), model.getValue("workpackid"));
        assertEquals(Arrays.asList(card), column(model, "jcentryentity", "jobcard"));
        assertEquals(Arrays.asList(card), column(model, "toentryentity", "jobcardto"));
        assertEquals("two jacks", model.getValue("todesc", 0));
        // The new row gets index 1, and choosing the card there copies the card's tool remark into
        // that row's todesc, just as for row 0.
        model.setValue("jobcardto", card, model.createNewEntryRow("toentryentity"));
        assertEquals("two jacks", model.getValue("todesc", 1));

        // The plan is already set, so it is cleared first. Setting it again then replaces the
        // project list with the plan's projects, leaving only p2 and, with it, only contract k2.
        model.setValue("resourceplan", null);
        model.setValue("resourceplan", resourcePlan);
        DynamicObjectCollection projects = (DynamicObjectCollection) model.getValue("project");
        assertEquals(1, projects.size());
        assertEquals(p2, projects.get(0).getDynamicObject("fbasedataid").getPkValue());
        assertEquals(Arrays.asList(k2), column(model, "contractentryentity", "ctcontract"));
    }

    @Test
    void theMainPlanGetsATaskPerProjectAndPlanningArea() {
        Object p1 = SimilarProjects.project("PSPEC-T1", null);
        Object p2 = SimilarProjects.project("PSPEC-T2", null);
        // Neither project has a customer, and the planning area names Body and Wing are the task
        // names expected later.
        Object body = save("fmm_planningarea", true, "number", "PSPEC-A1", "name", "Body");
        Object wing = save("fmm_planningarea", true, "number", "PSPEC-A2", "name", "Wing");

        FormView spec = SimilarProjects.open("pmpd_project_spec", false);
        IDataModel model = spec.getModel();
        model.setValue("org", RequestContext.get().getOrgId());
        model.setValue("project", new Object[] {p1, p2});
        // Package rows 0 and 1 each get one planning area, so each project should gain one task
        // per area, which means two tasks for p1.
        model.batchCreateNewEntryRow("pkgentryentity", 2);
        model.setValue("newplanningarea", body, 0);
        model.setValue("newplanningarea", wing, 1);
        spec.invokeOperation("createmaintask");

        assertTrue(spec.getShown().contains("success: 生成主计划成功。"), spec.getShown().toString());
        // Tasks are sorted by orderno, so the two rows must carry 1 and 2. Names are compared as a
        // set because the order of the areas is not asserted.
        DynamicObjectCollection tasks = QueryServiceHelper.query("pmts_task", "name,planarea,orderno",
                new QFilter[] {new QFilter("projectnum", "=", p1)}, "orderno");
        assertEquals(2, tasks.size());
        assertEquals(new HashSet<>(Arrays.asList("Body", "Wing")), new HashSet<>(Arrays.asList(tasks.get(0).getString("name"), tasks.get(1).getString("name"))));
        assertEquals(1, tasks.get(0).getInt("orderno"));
        assertEquals(2, tasks.get(1).getInt("orderno"));
        // For p2 only the existence of a task is checked, not the count.
        assertTrue(QueryServiceHelper.exists("pmts_task", new QFilter[] {new QFilter("projectnum", "=", p2)}));
    }

    @Test
    void generatingNeedsASavedSpecificationWithProjects() {
        // The specification is new, unsaved and has no projects. Each operation is refused with
        // its own error, and the errors are checked in the order the operations run.
        FormView spec = SimilarProjects.open("pmpd_project_spec", false);
        spec.invokeOperation("similarproject");
        assertTrue(spec.getShown().contains("error: 请先保存数据，在点击按相似项目生成。"), spec.getShown().toString());
        spec.invokeOperation("generatebyproject");
        assertTrue(spec.getShown().contains("error: 项目为空，不允许点击按项目生成。"), spec.getShown().toString());
    }

    @Test
    void aCardWithSeveralToolsEditedOnAnEarlierRowKeepsTheRowsAfterIt() {
        Object p1 = SimilarProjects.project("PSPEC-E1", null);
        Object card = save("mpdm_mrocardroute", true, "number", "PSPEC-EJC", "name", "Gear check");
        FormView tools = SimilarProjects.open("mpdm_cardtooldemand", true);
        tools.getModel().setValue("number", "PSPEC-ETD");
        tools.getModel().setValue("jobcard", card);
        tools.getModel().setValue("entryremark", "jack", tools.getModel().createNewEntryRow("entryentity"));
        // The card has two tool demand rows, jack then torque wrench, so choosing it on one tool
        // row yields two remarks.
        tools.getModel().setValue("entryremark", "torque wrench", tools.getModel().createNewEntryRow("entryentity"));
        SimilarProjects.save(tools);
        FormView pack = SimilarProjects.open("pmpd_exec_workpack", false);
        pack.getModel().setValue("billno", "PSPEC-EWP");
        pack.getModel().setValue("project", p1);
        pack.getModel().setValue("jobcard", card, pack.getModel().createNewEntryRow("entryentity"));
        SimilarProjects.save(pack);

        FormView spec = SimilarProjects.open("pmpd_project_spec", false);
        IDataModel model = spec.getModel();
        model.setValue("org", RequestContext.get().getOrgId());
        model.setValue("project", new Object[] {p1});
        // The tool rows filled by the project choice are removed, so the test starts from two
        // blank tool rows, 0 and 1.
        model.deleteEntryData("toentryentity");
        model.batchCreateNewEntryRow("toentryentity", 2);
        // Row 1 is edited before the card is chosen on row 0, which is the case under test.
        model.setValue("todesc", "ladder", 1);
        model.setValue("jobcardto", card, 0);

        // Trace: there are two rows, and the card is chosen on row 0. Row 0 takes jack, the second
        // tool adds a new row at index 2, and row 1 keeps ladder. That gives three rows with
        // nothing overwritten.
        assertEquals(3, model.getEntryRowCount("toentryentity"));
        assertEquals("jack", model.getValue("todesc", 0));
        assertEquals("ladder", model.getValue("todesc", 1));
        assertEquals("torque wrench", model.getValue("todesc", 2));
    }
}
