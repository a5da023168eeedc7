/*
 * Exercises behaviour shared by the work-hour template forms through the WorkHours helpers, which
 * create base data, open templates, run operations and audit records. The tests cover four things:
 * the industry F7 that hides an industry already used on another row, and the check level carried
 * over from a check type; the mutual clearing of similar projects and similar-project scheme,
 * together with the source-type flag set on save; the project lookup driven by the scoring
 * elements of a scheme; and the rule that the expiration date must follow the effective date.
 */
package kd.pmc.pmpd.formplugin.workinghours;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.control.Toolbar;
import kd.bos.mvc.form.FormView;
import kd.pmc.pmpd.formplugin.calcsml.SimilarProjects;

class AbstractWorkHourTemplateEditPluginTest {

    @Test
    void anIndustryOfARowIsNotOfferedAgainAndACheckTypeBringsItsLevel() {
        Object used = WorkHours.industry("AWT-IND1");
        Object free = WorkHours.industry("AWT-IND2");
        Object level = WorkHours.base("mpdm_checklevel", "AWT-LEVEL");
        // The check type is created on its own form and audited so that it carries its level and
        // can be picked on the template.
        FormView type = WorkHours.open("mpdm_checktype", null);
        type.getModel().setValue("number", "AWT-CHECK");
        type.getModel().setValue("checklevel", level);
        Object checkType = WorkHours.audit(type);

        FormView view = WorkHours.template("pmpd_stage_workhour", "AWT-T1");
        // Row 0 takes the used industry. The F7 opened for row 1 must leave that industry out
        // while still offering the other one.
        view.getModel().createNewEntryRow("entryentity");
        view.getModel().setValue("industry", used, 0);
        view.getModel().createNewEntryRow("entryentity");
        List<Object> offered = view.f7("industry", 1).stream().map(DynamicObject::getPkValue).collect(Collectors.toList());
        assertTrue(offered.contains(free), offered.toString());
        assertFalse(offered.contains(used), offered.toString());

        // Choosing the check type copies its level into checklevel, and clearing the check type
        // empties checklevel again.
        view.getModel().setValue("checktype", checkType);
        assertEquals(level, ((DynamicObject) view.getModel().getValue("checklevel")).getPkValue());
        view.getModel().setValue("checktype", null);
        assertNull(view.getModel().getValue("checklevel"));
    }

    @Test
    void similarProjectsAndTheSchemeReleaseEachOtherAndMarkTheSource() {
        Object project = WorkHours.project("AWT-P1", 10);
        FormView schemeForm = WorkHours.template("pmpd_similarproject", "AWT-SCHEME");
        // The scheme's entityobject names the estimate template form, which ties the scheme to
        // that form.
        schemeForm.getModel().setValue("entityobject", "pmpd_estimate_workhour");
        Object scheme = WorkHours.audit(schemeForm);

        FormView view = WorkHours.template("pmpd_estimate_workhour", "AWT-T2");
        // Saving with neither similar projects nor a scheme marks the source type "B".
        WorkHours.run(view, "save");
        assertEquals("B", view.getModel().getValue("tempsourcetype"));
        // With nothing chosen, calculate and the project button each stop with a tip naming what
        // is missing: the similar projects for calculate, the scheme for the project button.
        view.<Toolbar>getControl("tbmain").itemClick("bar_calculate", "bar_calculate");
        assertTrue(view.getShown().contains("tip: 相似项目为空，请先选择相似项目。"), view.getShown().toString());
        view.<Toolbar>getControl("tbmain").itemClick("bar_project", "bar_project");
        assertTrue(view.getShown().contains("tip: 相似项目方案为空，请先选择相似项目方案。"), view.getShown().toString());

        // Setting the scheme fills similar projects (one row here). Choosing projects by hand then
        // clears the scheme, and the next save changes the source type to "A".
        view.getModel().setValue("similarprojectscheme", scheme);
        DynamicObjectCollection projects = (DynamicObjectCollection) view.getModel().getValue("similarproject");
        assertEquals(1, projects.size());
        view.getModel().setValue("similarproject", new Object[] {project});
        assertNull(view.getModel().getValue("similarprojectscheme"));
        WorkHours.run(view, "save");
        assertEquals("A", view.getModel().getValue("tempsourcetype"));
    }

    @Test
    void theProjectButtonTakesTheProjectsThatTheSchemesUsableElementsScoreOnFilledValues() {
        // Only the "same" project shares the template's customer. The check-type project is saved
        // with fixlevel set to the template's check type, and "other" has a different customer.
        Object customer = SimilarProjects.customer("AWT-CUST1");
        Object checkType = WorkHours.base("mpdm_checktype", "AWT-CT1");
        Object same = SimilarProjects.project("AWT-P-SAME", customer);
        Object other = SimilarProjects.project("AWT-P-OTHER", SimilarProjects.customer("AWT-CUST2"));
        FormView projectForm = WorkHours.open("pmpd_project", SimilarProjects.project("AWT-P-CHECK", null));
        projectForm.getModel().setValue("fixlevel", checkType);
        Object sameCheckType = WorkHours.run(projectForm, "save");
        FormView schemeForm = WorkHours.template("pmpd_similarproject", "AWT-SCHEME-CUST");
        schemeForm.getModel().setValue("entityobject", "pmpd_estimate_workhour");
        assertNotNull(schemeForm.getModel().getValue("entityobject"));
        schemeForm.getModel().setValue("scoreline", 10);
        // Each row is {isuseable, template field, project field}. The scoreline is 10 and each
        // element scores 10, so a matching customer alone reaches the line. The check-type element
        // is not usable, so the project that matches only on fixlevel scores 0. Equipment type is
        // empty on the template, so it adds nothing.
        String[][] elements = {{"true", "customer", "customer"}, {"false", "checktype", "fixlevel"}, {"true", "equipmenttype", "engineequipmodel"}};
        for (int row = 0; row < elements.length; row++) {
            schemeForm.getModel().createNewEntryRow("mainelement");
            schemeForm.getModel().setValue("isuseable", Boolean.valueOf(elements[row][0]), row);
            // Field properties are stored as JSON whose expression key names the field.
            schemeForm.getModel().setValue("entityfieldprop", "{\"expression\":\"" + elements[row][1] + "\"}", row);
            schemeForm.getModel().setValue("projectfieldprop", "{\"expression\":\"" + elements[row][2] + "\"}", row);
            schemeForm.getModel().setValue("score", 10, row);
        }
        Object scheme = WorkHours.audit(schemeForm);

        FormView view = WorkHours.template("pmpd_estimate_workhour", "AWT-T4");
        view.getModel().setValue("customer", customer);
        view.getModel().setValue("checktype", checkType);
        view.getModel().setValue("similarprojectscheme", scheme);
        view.<Toolbar>getControl("tbmain").itemClick("bar_project", "bar_project");

        // similarproject is a multi-select collection, and each row's fbasedataid_id holds the id
        // of a chosen project.
        List<Object> projects = ((DynamicObjectCollection) view.getModel().getValue("similarproject")).stream()
                .map(d -> d.get("fbasedataid_id")).collect(Collectors.toList());
        assertTrue(projects.contains(same), projects.toString());
        assertFalse(projects.contains(sameCheckType), projects.toString());
        assertFalse(projects.contains(other), projects.toString());
        // The lookup keeps the scheme selected, unlike a manual choice of projects, which clears
        // it.
        assertEquals(scheme, ((DynamicObject) view.getModel().getValue("similarprojectscheme")).getPkValue());
    }

    @Test
    void theExpirationDateMustFollowTheEffectiveDate() {
        FormView view = WorkHours.template("pmpd_estimate_workhour", "AWT-T3");
        // An effective date later than the expiration date shows the tip and clears the expiration
        // date. It also raises the minimum date of the expiration field to the effective date.
        view.getModel().setValue("expirationdate", "2024-03-01");
        view.getModel().setValue("effectivedate", "2024-06-01");
        assertTrue(view.getShown().contains("tip: 时间不合理，需满足：失效日期>生效日期。"), view.getShown().toString());
        assertNull(view.getModel().getValue("expirationdate"));
        assertEquals(view.getModel().getValue("effectivedate"), view.getControlMetadata("expirationdate").get("mindate"));

        // The history button opens the list F7 form over pmpd_estimate_workhour records.
        view.<Toolbar>getControl("tbmain").itemClick("bar_viewhistory", "bar_viewhistory");
        assertTrue(view.getShown().contains("opened: pmpd_view_listf7 (list of pmpd_estimate_workhour)"), view.getShown().toString());
    }
}
