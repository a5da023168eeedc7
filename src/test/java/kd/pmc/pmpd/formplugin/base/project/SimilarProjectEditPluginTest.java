/*
 * Edits a similar-project scheme through its dialogs, with pick answering each one. A main element
 * row takes its entity and project fields from the mpdm_valueexpression dialog; a second row with
 * the same pair gets a tip and a blank project field, and clearing the entity field clears its
 * prop too. A hold element row rejects an object without a project field. Its botp_condition
 * filter, repeated on another row with the same object, is refused.
 */
package kd.pmc.pmpd.formplugin.base.project;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Collections;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.mvc.form.FormView;
import kd.bos.stub.Host;
import kd.pmc.pmpd.formplugin.calcsml.SimilarProjects;

class SimilarProjectEditPluginTest {
    /**
     * The expression JSON that the dialog returns: fullName is what the field displays, and the
     * whole string is stored in the matching prop field.
     */
    private static final String CUSTOMER = "{\"expression\":\"customer\",\"fullName\":\"Customer\"}";

    /** Clicks a field, answers the dialog it opens with the data given, and returns that dialog. */
    private static FormView pick(FormView scheme, String field, Object answer) {
        scheme.<Control>getControl(field).click();
        FormView dialog = Host.current();
        // The answer is set before the dialog closes, because the parent receives it when the
        // dialog closes.
        dialog.returnDataToParent(answer);
        dialog.close();
        return dialog;
    }

    @Test
    void elementFieldsComeFromTheExpressionDialogAndAPairIsTakenOnce() {
        FormView scheme = SimilarProjects.open("pmpd_similarproject", true);
        IDataModel model = scheme.getModel();
        model.setValue("entityobject", "pmpd_project_spec");
        model.createNewEntryRow("mainelement");

        // The expression dialog's answer is a map with the JSON under "prop", and the dialog gets
        // the chosen entity as entityNumber.
        FormView dialog = pick(scheme, "entityfield", Collections.singletonMap("prop", CUSTOMER));
        assertEquals("mpdm_valueexpression", dialog.getFormShowParameter().getFormId());
        assertEquals("pmpd_project_spec", dialog.getFormShowParameter().getCustomParam("entityNumber"));
        pick(scheme, "projectfield", Collections.singletonMap("prop", CUSTOMER));
        assertEquals("Customer", model.getValue("entityfield", 0));
        assertEquals(CUSTOMER, model.getValue("projectfieldprop", 0));

        model.createNewEntryRow("mainelement");
        // Clicking row 1 makes it the current row, so both picks write to it rather than to row 0.
        scheme.<EntryGrid>getControl("mainelement").entryRowClick(1);
        pick(scheme, "entityfield", Collections.singletonMap("prop", CUSTOMER));
        pick(scheme, "projectfield", Collections.singletonMap("prop", CUSTOMER));
        assertTrue(scheme.getShown().contains("tip: 已存在相同实体字段和项目字段的主要素，请重新填写。"), scheme.getShown().toString());
        // The duplicate pair is refused by leaving row 1's projectfieldprop blank.
        assertTrue(StringUtils.isBlank(model.getValue("projectfieldprop", 1)));

        // Clearing the display field must also clear its stored prop.
        model.setValue("entityfield", null, 1);
        assertTrue(StringUtils.isBlank(model.getValue("entityfieldprop", 1)));
    }

    @Test
    void aHoldObjectMustReferToProjectsAndItsConditionIsTakenOnce() {
        FormView scheme = SimilarProjects.open("pmpd_similarproject", true);
        IDataModel model = scheme.getModel();
        model.batchCreateNewEntryRow("holdelement", 2);
        scheme.<EntryGrid>getControl("holdelement").entryRowClick(0);

        // bos_user has no project field, so the choice is refused with a tip and the value is
        // reset to null.
        model.setValue("holdobject", "bos_user", 0);
        assertTrue(scheme.getShown().contains("tip: 所选阈值对象不包含项目字段，请检查。"), scheme.getShown().toString());
        assertNull(model.getValue("holdobject", 0));

        model.setValue("holdobject", "pmpd_smlarprojrecs", 0);
        // The hold object is a base-data value whose pk is the entity number.
        assertEquals("pmpd_smlarprojrecs", ((DynamicObject) model.getValue("holdobject", 0)).getPkValue());
        String condition = "{\"exprDesc\":\"Score = 10\"}";
        FormView dialog = pick(scheme, "holdfilteralias", condition);
        assertEquals("botp_condition", dialog.getFormShowParameter().getFormId());
        assertEquals("Score = 10", model.getValue("holdfilteralias", 0));
        assertEquals(condition, model.getValue("holdfilterjson_tag", 0));

        scheme.<EntryGrid>getControl("holdelement").entryRowClick(1);
        model.setValue("holdobject", "pmpd_smlarprojrecs", 1);
        // The same object with the same condition on row 1 is refused, and its alias is left
        // blank.
        pick(scheme, "holdfilteralias", condition);
        assertTrue(scheme.getShown().contains("tip: 已存在相同阈值对象相同过滤条件的阈值要素，请重新填写。"), scheme.getShown().toString());
        assertTrue(StringUtils.isBlank(model.getValue("holdfilteralias", 1)));
    }
}
