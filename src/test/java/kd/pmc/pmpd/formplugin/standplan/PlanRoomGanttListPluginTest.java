/*
 * Tests the plan-room Gantt board list. It saves a use through the edit form, then opens the
 * board. It checks the title, the hidden toolbar items and that a Gantt bar carries the bill
 * number. A context-menu event on a bar must open that use.
 */
package kd.pmc.pmpd.formplugin.standplan;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.junit.jupiter.api.Test;

import kd.bd.mpdm.common.gantt.util.GanttCommandUtils;
import kd.bos.bill.BillShowParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.stub.Host;

class PlanRoomGanttListPluginTest {

    /**
     * Opens the board list on the stub host; the org-filter test reuses it.
     */
    static ListView board() {
        ListShowParameter p = new ListShowParameter();
        p.setBillFormId("pmpd_planroomuse_board");
        return (ListView) Host.open(p, null);
    }

    @Test
    void boardShowsTheUsesOnTheirRoomsAndOpensAUseFromItsBar() {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        Object room = StandPlanRecords.base("mpdm_planroom", "PRG-ROOM");
        FormView draft = PlanRoomEditPluginTest.newUse();
        draft.getModel().setValue("billno", "PRG-1");
        draft.getModel().setValue("planroom", new Object[] {room});
        // 86_400_000 ms is one day, so the use occupies the room from ten to eleven days after
        // now. Both times are formatted to the text layout the form accepts.
        draft.getModel().setValue("occstarttime", format.format(new Date(System.currentTimeMillis() + 10 * 86_400_000L)));
        draft.getModel().setValue("occendtime", format.format(new Date(System.currentTimeMillis() + 11 * 86_400_000L)));
        draft.invokeOperation("save");
        Object use = draft.getModel().getDataEntity().getPkValue();

        ListView board = board();

        assertEquals("计划室占用", board.getTitle());
        assertEquals(Boolean.FALSE, board.isVisible("tbldel"));
        assertEquals(Boolean.FALSE, board.isVisible("tblversiontype"));
        // The host records each rendering as text; the Gantt control's entry must start with its
        // key and include PRG-1.
        assertTrue(board.getShown().stream().anyMatch(s -> s.startsWith("gantt: ganttap") && s.contains("PRG-1")), board.getShown().toString());

        // The menu event is keyed by the use's first entry-row id, not the bill id, so the id is
        // read back from the stored bill.
        String entryId = String.valueOf(BusinessDataServiceHelper.loadSingle(use, "pmpd_planroomuse")
                .getDynamicObjectCollection("entryentity").get(0).getPkValue());
        GanttCommandUtils.sendMenuEvent(board, "viewplanroom", entryId);
        // The newest view on the host is expected to be the use form, opened on the same primary
        // key.
        FormView opened = Host.current();
        assertEquals("pmpd_planroomuse", opened.getFormShowParameter().getFormId());
        assertEquals(use, ((BillShowParameter) opened.getFormShowParameter()).getPkId());
    }
}
