/*
 * Checks the breakup menu on the pre list. A user without the permission item gets a tip, and a
 * failed gantt log entry numbered breakup is written. The granted current user gets the
 * pmpd_resplantime form, loaded with the plan and tagged with the list's bill form. The test
 * switches the current user only around the first send, since the check uses whoever is current
 * when the event arrives.
 */
package kd.pmc.pmpd.formplugin.workbench.command;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bd.mpdm.common.gantt.util.GanttCommandUtils;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.pmc.pmpd.formplugin.workbench.Workbench;

class ResourcePlanPlaceTimeSetCommandTest {

    @Test
    void splitOpensThePlanInThePlaceTimeFormOnlyForAUserWithThePermission() {
        Object center = Workbench.base("mpdm_workcenter_info", "PTS-WC1", "Hangar PTS1");
        DynamicObject plan = Workbench.plan("PTS-RP1", "A", new Object[] {center, 2, 4}, new Object[] {center, 4, 6});
        // A second user, who gets no grant; its pk is used as a user id below.
        Object other = Workbench.base("bos_user", "pts-noperm", "No permission");
        Workbench.grant("2GKZZCDCQZ3B");
        ListView view = Workbench.open("pmpd_resourceplan_pre");

        // The original user is restored in finally, so the second send and later code run as the
        // granted user even if the send throws.
        long me = RequestContext.get().getCurrUserId();
        RequestContext.get().setCurrUserId((Long) other);
        try {
            // Sent for the second section; the opened form still shows the whole plan, as its
            // billno shows.
            GanttCommandUtils.sendMenuEvent(view, "breakup", Workbench.section(plan, 1));
        } finally {
            RequestContext.get().setCurrUserId(me);
        }
        assertTrue(view.getShown().contains("tip: 无“拆分”权限，请联系管理员。"), view.getShown().toString());
        assertTrue(QueryServiceHelper.exists("mpdm_gantt_log", new QFilter[] {new QFilter("billno", "=", "PTS-RP1"),
            new QFilter("number", "=", "breakup"), new QFilter("result", "=", "0")}));

        GanttCommandUtils.sendMenuEvent(view, "breakup", Workbench.section(plan, 1));
        FormView split = Workbench.child(view);
        assertEquals("pmpd_resplantime", split.getFormShowParameter().getFormId());
        assertEquals("PTS-RP1", split.getModel().getValue("billno"));
        // The split form is told which list opened it through the billFormTag custom parameter.
        assertEquals("pmpd_resourceplan_pre", split.getFormShowParameter().getCustomParam("billFormTag"));
    }
}
