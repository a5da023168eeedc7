/*
 * Saves, submits and audits one project specification and creates a second one, then edits
 * pmpd_smlarprojrecs. Clicking entityno first asks for the entity object. Once pmpd_project_spec
 * is set, the lookup lists the audited bill and not SPR-SAVED. Picking it fills entityno with the
 * bill number and entityid with the pk, and changing the entity object clears both fields.
 */
package kd.pmc.pmpd.formplugin.base.project;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.control.Control;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.bos.stub.Host;
import kd.pmc.pmpd.formplugin.calcsml.SimilarProjects;

class SmlarProjectRecsEditPluginTest {

    @Test
    void theReferenceIsChosenAmongTheAuditedRecordsOfTheEntity() {
        FormView audited = SimilarProjects.open("pmpd_project_spec", false);
        audited.getModel().setValue("billno", "SPR-AUDITED");
        audited.getModel().setValue("org", RequestContext.get().getOrgId());
        // The three operations must run in this order, and on any failure the form's messages are
        // printed.
        for (String op : new String[] {"save", "submit", "audit"}) {
            assertTrue(audited.invokeOperation(op).isSuccess(), audited.getShown().toString());
        }
        audited.close();
        SimilarProjects.spec("SPR-SAVED", null);

        FormView recs = SimilarProjects.open("pmpd_smlarprojrecs", false);
        IDataModel model = recs.getModel();
        // With no entity object chosen yet, the click only shows a tip.
        recs.<Control>getControl("entityno").click();
        assertTrue(recs.getShown().contains("tip: 请先填写实体对象。"), recs.getShown().toString());

        model.setValue("entityobject", "pmpd_project_spec");
        recs.<Control>getControl("entityno").click();
        ListView list = (ListView) Host.current();
        List<String> shown = list.getRows().stream().map(r -> r.getString("billno")).collect(Collectors.toList());
        assertTrue(shown.contains("SPR-AUDITED"), shown.toString());
        assertFalse(shown.contains("SPR-SAVED"), shown.toString());
        // The row is selected by bill number, and returning it writes both the number and the pk
        // of the record.
        list.select("SPR-AUDITED");
        list.returnSelectedRows();
        assertEquals("SPR-AUDITED", model.getValue("entityno"));
        assertEquals(audited.getModel().getDataEntity().getPkValue(), model.getValue("entityid"));

        // Switching to another entity object must blank both fields, since they refer to a record
        // of the previous entity.
        model.setValue("entityobject", "pmpd_project");
        assertTrue(StringUtils.isBlank(model.getValue("entityno")));
        assertTrue(StringUtils.isBlank(model.getValue("entityid")));
    }
}
