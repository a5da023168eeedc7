/*
 * Opens the monthly hour auto-calculation settings form and checks that its fields are filled from
 * a stored schedule. It then sets an exception filter through the condition form, saves new values
 * with OK, and reads back the schedule and job parameter records.
 */
package kd.pmc.pmpd.formplugin.standplan;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Control;
import kd.bos.form.control.FilterGrid;
import kd.bos.mvc.form.FormView;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.stub.Host;

class AutocalHourSettingPluginTest {

    @Test
    void settingsComeFromTheScheduleAndOkWritesThemBack() {
        FormShowParameter p = new FormShowParameter();
        p.setFormId("pmpd_monthhoursetting");
        FormView view = Host.open(p, null);
        assertEquals(Boolean.TRUE, view.getModel().getValue("isenable"));
        assertEquals("1", view.getModel().getValue("updateday"));
        // Update time is held as seconds since midnight: 2 * 3600 + 30 * 60 = 9000, that is 02:30.
        assertEquals(2 * 3600 + 30 * 60, view.getModel().getValue("updatetime"));
        assertEquals("fixed", view.getModel().getValue("hourtype", 0));
        assertEquals("notfixed", view.getModel().getValue("hourtype", 1));

        view.<Control>getControl("exception").click();
        FormView conditionUi = Host.current();
        assertEquals("pmpd_rsplan_conditionui", conditionUi.getFormShowParameter().getFormId());
        conditionUi.<FilterGrid>getControl("filtergridap").SetValue(ResourcePlanConditionUiPluginTest.condition("pulishstatus", "0"));
        conditionUi.<Control>getControl("btnok").click();
        // The condition form hands back its filter as text, which lands in the exception field.
        assertEquals("pulishstatus = 0 ", view.getModel().getValue("exception"));

        view.getModel().setValue("isenable", Boolean.FALSE);
        view.getModel().setValue("updateday", "15");
        // 3 * 3600 + 5 = 10805 seconds, that is 03:00:05.
        view.getModel().setValue("updatetime", 3 * 3600 + 5);
        view.getModel().setValue("range", "1");
        view.<Control>getControl("btnok").click();

        assertTrue(view.getShown().contains("success: 自动计算设置成功。"), view.getShown().toString());
        DynamicObject schedule = BusinessDataServiceHelper.loadSingle("2S+FNV4EUWJ=", "sch_schedule");
        // The plan is cron text of seconds, minutes, hours, day of month, month and weekday, so
        // 03:00:05 on day 15 gives "5 0 3 15 * ?"; turning isenable off stores status "0".
        assertEquals("5 0 3 15 * ?", schedule.getString("plan"));
        assertEquals("0", schedule.getString("status"));
        DynamicObject params = BusinessDataServiceHelper.loadSingle(1541306945527403520L, "pmpd_schjobparams");
        // Range "1" is stored as the current-month flag, and the stored filter carries the field
        // chosen in the condition form.
        assertTrue(params.getBoolean("iscurmonth"));
        assertTrue(params.getString("filterstr_tag").contains("pulishstatus"), params.getString("filterstr_tag"));
    }
}
