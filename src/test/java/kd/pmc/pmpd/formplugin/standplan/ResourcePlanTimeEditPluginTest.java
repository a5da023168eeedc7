/*
 * Checks the time dialog opened by the resource-plan list's entrance and departure validations.
 * For entrance, the dialog hides the departure time and returns a map with startDate and
 * optionType "entrance". The plan then becomes executestatus "1" with the entered approach time.
 * For departure, the approach time is locked and a departure before it is cleared with a tip. A
 * valid departure returns endDate, sets executestatus "2" and stores a real repair cycle.
 * Confirming a departure with no time fails with a required-field error and keeps the dialog open.
 */
package kd.pmc.pmpd.formplugin.standplan;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.bos.stub.Host;

class ResourcePlanTimeEditPluginTest {

    /**
     * Opens the plan list with no custom parameters; each test saves its plan first so it is among
     * the rows.
     */
    private static ListView planList() {
        ListShowParameter p = new ListShowParameter();
        p.setBillFormId("pmpd_resourceplan");
        return (ListView) Host.open(p, null);
    }

    @Test
    void entranceAsksForTheApproachTimeAndReturnsIt() {
        StandPlanRecords.bill("pmpd_resourceplan", "RP-TIME-IN");
        ListView list = planList();
        list.select("RP-TIME-IN");

        list.invokeOperation("entrancevalidation");
        FormView dialog = Host.current();
        assertEquals("pmpd_resourceplan_time", dialog.getFormShowParameter().getFormId());
        assertEquals("入场操作", dialog.getFormShowParameter().getCaption());
        assertEquals(Boolean.FALSE, dialog.isVisible("realdeparttime"));
        // Entered as text in the same format the returned map and the SimpleDateFormat check below
        // use.
        dialog.getModel().setValue("realapproachtime", "2030-05-01 08:30:00");
        assertTrue(dialog.invokeOperation("confirm").isSuccess());

        Map<?, ?> returned = (Map<?, ?>) dialog.getReturnData();
        assertTrue(dialog.isClosed());
        assertEquals("2030-05-01 08:30:00", returned.get("startDate"));
        assertEquals("entrance", returned.get("optionType"));
        // Entrance returns no endDate key at all, rather than an empty one.
        assertFalse(returned.containsKey("endDate"));
        // The rows are read after the dialog closes, so they show the status and time the confirm
        // wrote.
        DynamicObject entered = list.getRows().stream().filter(r -> "RP-TIME-IN".equals(r.getString("billno"))).findFirst().get();
        assertEquals("1", entered.getString("executestatus"));
        assertEquals("2030-05-01 08:30:00", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(entered.getDate("realapproachtime")));
    }

    @Test
    void departureKeepsTheApproachTimeAndRefusesAnEarlierDeparture() {
        StandPlanRecords.bill("pmpd_resourceplan", "RP-TIME-OUT", "realapproachtime", "2030-05-01 08:30:00", "unitlength", 2);
        ListView list = planList();
        list.select("RP-TIME-OUT");
        list.invokeOperation("departurevalidation");
        FormView dialog = Host.current();
        assertEquals("离场操作", dialog.getFormShowParameter().getCaption());
        // Departure shows the saved approach time but disables editing it.
        assertEquals(Boolean.FALSE, dialog.isEnabled("realapproachtime"));

        // This is a day before the approach time, so the dialog clears the value and shows a tip
        // instead of keeping it.
        dialog.getModel().setValue("realdeparttime", "2030-04-30 10:00:00");
        assertNull(dialog.getModel().getValue("realdeparttime"));
        assertTrue(dialog.getShown().stream().anyMatch(s -> s.startsWith("tip: ")), dialog.getShown().toString());

        dialog.getModel().setValue("realdeparttime", "2030-05-02 18:00:00");
        dialog.invokeOperation("confirm");
        Map<?, ?> returned = (Map<?, ?>) dialog.getReturnData();
        assertEquals("departure", returned.get("optionType"));
        assertTrue(returned.containsKey("endDate"));
        DynamicObject departed = list.getRows().stream().filter(r -> "RP-TIME-OUT".equals(r.getString("billno"))).findFirst().get();
        assertEquals("2", departed.getString("executestatus"));
        // From 2030-05-01 08:30 to 2030-05-02 18:00 is 33.5 hours, about 1.396 days, which rounds
        // to the asserted 1.40; compareTo ignores scale.
        assertEquals(0, new BigDecimal("1.40").compareTo(departed.getBigDecimal("realrepaircycle")), departed.toString());
    }

    @Test
    void departureWithoutADepartureTimeAsksForIt() {
        StandPlanRecords.bill("pmpd_resourceplan", "RP-TIME-EMPTY", "realapproachtime", "2030-05-01 08:30:00");
        ListView list = planList();
        list.select("RP-TIME-EMPTY");
        list.invokeOperation("departurevalidation");
        FormView dialog = Host.current();

        // The plan has an approach time but no departure, so confirm fails on the empty
        // realdeparttime.
        assertFalse(dialog.invokeOperation("confirm").isSuccess());
        assertTrue(dialog.getShown().contains("error: Please fill in realdeparttime."), dialog.getShown().toString());
        assertFalse(dialog.isClosed());
    }
}
