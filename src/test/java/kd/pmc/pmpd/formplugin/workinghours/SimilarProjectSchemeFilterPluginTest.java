/*
 * Checks the lookup of similar-project schemes on an estimate template: it offers nothing before
 * the template is saved, then only audited schemes of the same entity and creating organization.
 */
package kd.pmc.pmpd.formplugin.workinghours;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.mvc.form.FormView;

class SimilarProjectSchemeFilterPluginTest {

    /**
     * Audits a scheme for the entity given; a null org keeps the current organization that
     * template() fills in.
     */
    private static void scheme(String number, String entity, Object org) {
        FormView view = WorkHours.template("pmpd_similarproject", number);
        view.getModel().setValue("entityobject", entity);
        if (org != null) {
            view.getModel().setValue("createorg", org);
        }
        WorkHours.audit(view);
    }

    @Test
    void offersTheSchemesOfTheTemplateEntityAndOrganizationOnceSaved() {
        Object otherOrg = WorkHours.base("bos_org", "SPF-ORG2");
        scheme("SPF-S-EST", "pmpd_estimate_workhour", null);
        scheme("SPF-S-STAGE", "pmpd_stage_workhour", null);
        scheme("SPF-S-ORG2", "pmpd_estimate_workhour", otherOrg);

        FormView view = WorkHours.template("pmpd_estimate_workhour", "SPF-T1");
        assertTrue(view.f7("similarprojectscheme", -1).isEmpty());
        assertTrue(view.getShown().contains("tip: 保存后才可选择相似项目方案。"), view.getShown().toString());

        // The SPF- prefix filter ignores other records in the store; of the three schemes made,
        // only SPF-S-EST shares both entity and organization with the template.
        WorkHours.run(view, "save");
        List<String> offered = view.f7("similarprojectscheme", -1).stream()
                .map(s -> s.getString("number")).filter(n -> n.startsWith("SPF-")).collect(Collectors.toList());
        assertEquals(java.util.Arrays.asList("SPF-S-EST"), offered);
    }
}
