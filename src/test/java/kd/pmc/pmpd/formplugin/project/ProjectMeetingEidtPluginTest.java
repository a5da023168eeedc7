/*
 * Types minutes into the meeting bill's rich-text editor, saves, and checks that the stored
 * content_tag column holds the HTML as typed. The bill is then reopened in edit status, and the
 * editor must be filled again without marking the model changed.
 */
package kd.pmc.pmpd.formplugin.project;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.form.control.RichTextEditor;
import kd.bos.mvc.form.FormView;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.stub.Host;

class ProjectMeetingEidtPluginTest {

    @Test
    void theMinutesTypedInTheEditorAreSavedAndShownAgain() {
        BillShowParameter p = new BillShowParameter();
        p.setFormId("pmpd_projectmeeting");
        FormView view = Host.open(p, null);
        view.getModel().setValue("billno", "PMT-1");
        view.<RichTextEditor>getControl("richtexteditorap").setText("<p>Kick-off</p>");
        assertTrue(view.invokeOperation("save").isSuccess());
        Object pk = view.getModel().getDataEntity().getPkValue();
        // The value is read through a query rather than the form model, so the stored column
        // itself is checked.
        assertEquals("<p>Kick-off</p>",
                QueryServiceHelper.queryOne("pmpd_projectmeeting", "content_tag", new kd.bos.orm.query.QFilter[] {
                        new kd.bos.orm.query.QFilter("id", "=", pk)}).getString("content_tag"));

        BillShowParameter again = new BillShowParameter();
        again.setFormId("pmpd_projectmeeting");
        again.setPkId(pk);
        // Edit status means the check covers a reopening in which the content can be edited.
        again.setStatus(OperationStatus.EDIT);
        FormView reopened = Host.open(again, null);
        assertEquals("<p>Kick-off</p>", reopened.<RichTextEditor>getControl("richtexteditorap").getText());
        // Loading the editor's text on open must leave the model unchanged.
        assertFalse(reopened.getModel().getDataChanged());
    }
}
