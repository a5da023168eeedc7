/*
 * Tests the pmps_clue list's cooperation toolbar item for a user recorded as a clue manager. While
 * the selected clue's creator has no useropenid, clicking shows an error and no chat. Once the
 * open id is saved, the click shows a chat createAndChat entry carrying it.
 */
package kd.pmc.pmps.formplugin.common;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.control.Toolbar;
import kd.bos.mvc.list.ListView;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.pmc.pmps.formplugin.PmpsRecords;

class YzjContextCommonPluginTest {

    @Test
    void chatOpensWithTheRegistrantsOpenIdAndAMissingOneIsReported() {
        DynamicObject registrant = PmpsRecords.user();
        String billno = PmpsRecords.unique("YZJ");
        PmpsRecords.store("pmps_clue", "billno", billno, "creator", registrant.getPkValue());
        Object manager = PmpsRecords.user().getPkValue();
        // manager is entered in a pmps_cluemanagerorg record under the group numbered
        // administrator, and the test then runs as that user.
        Object group = PmpsRecords.store("pmps_cluemanagergroup", "number", "administrator", "name", "Administrators").getPkValue();
        PmpsRecords.store("pmps_cluemanagerorg", "number", PmpsRecords.unique("yzj-manager"), "managernumber", manager, "group", group);
        // The original user is kept so the finally block can restore it, even when an assertion
        // fails, for the tests that follow.
        long self = RequestContext.get().getCurrUserId();
        RequestContext.get().setCurrUserId((Long) manager);
        try {
            ListView list = PmpsRecords.list("pmps_clue");
            Toolbar toolbar = list.getControl("toolbarap");
            list.select(billno);

            // itemClick reports true both times; the first click only adds the error message, with
            // no chat entry.
            assertTrue(toolbar.itemClick("cooperation", "cooperation"));
            assertTrue(list.getShown().contains("error: 当前选中用户中存在用户云之家OpenID为空的，请联系管理员处理。"), list.getShown().toString());
            assertFalse(list.getShown().stream().anyMatch(s -> s.startsWith("chat:")), list.getShown().toString());

            // Saving the open id on the clue's creator is all that changes between the two clicks.
            registrant.set("useropenid", "open-yzj-1");
            SaveServiceHelper.save(new DynamicObject[] {registrant});
            assertTrue(toolbar.itemClick("cooperation", "cooperation"));
            assertTrue(list.getShown().stream().anyMatch(s -> s.startsWith("chat: createAndChat") && s.contains("openId=open-yzj-1")),
                    list.getShown().toString());
        } finally {
            RequestContext.get().setCurrUserId(self);
        }
    }
}
