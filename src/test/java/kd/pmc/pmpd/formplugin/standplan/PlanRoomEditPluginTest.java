/*
 * Tests the plan-room use form on the stub host: choosing rooms and a start time, saving, and
 * loading a saved use linked to a resource plan. The two static helpers are shared with the other
 * standplan tests. Each test creates its own records under distinct numbers so they do not
 * collide.
 */
package kd.pmc.pmpd.formplugin.standplan;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bos.bill.BillShowParameter;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.mvc.form.FormView;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.stub.Host;

class PlanRoomEditPluginTest {

    /**
     * Opens a new, unsaved use bill with no parent view; callers fill its model and invoke
     * operations on the returned view.
     */
    static FormView newUse() {
        BillShowParameter p = new BillShowParameter();
        p.setFormId("pmpd_planroomuse");
        return Host.open(p, null);
    }

    /**
     * Maps each row's reference field to the referenced record's primary key, in row order. A row
     * whose field is empty or is not a record gives null instead of being dropped, so the list is
     * always as long as the row count.
     */
    static List<Object> pks(DynamicObjectCollection rows, String field) {
        return rows.stream().map(r -> r.get(field) instanceof DynamicObject ? ((DynamicObject) r.get(field)).getPkValue() : null)
                .collect(Collectors.toList());
    }

    @Test
    void chosenRoomsAndTimesShapeTheUseAndAPlanMayBeUsedOnce() {
        Object room1 = StandPlanRecords.base("mpdm_planroom", "PRU-ROOM-1");
        Object room2 = StandPlanRecords.base("mpdm_planroom", "PRU-ROOM-2");
        FormView view = newUse();
        assertEquals(RequestContext.get().getOrgId(), ((DynamicObject) view.getModel().getValue("applyorg")).getPkValue());
        // Choosing two rooms in the multi-select field is expected to create one entry row per
        // room, in the order chosen.
        view.getModel().setValue("planroom", new Object[] {room1, room2});
        assertEquals(java.util.Arrays.asList(room1, room2), pks(view.getModel().getEntryEntity("entryentity"), "resource"));
        // The start is set as text. The end control's earliest allowed date must then be exactly
        // 1000 ms after the parsed start, so 08:00:00 gives 08:00:01.
        view.getModel().setValue("occstarttime", "2031-11-01 08:00:00");
        assertEquals(new Date(((Date) view.getModel().getValue("occstarttime")).getTime() + 1000),
                view.getControlMetadata("occendtime").get("mindate"));

        view.getModel().setValue("billno", "PRU-1");
        view.getModel().setValue("resplannum", "PRU-RP-1");
        assertTrue(view.invokeOperation("save").isSuccess(), view.getShown().toString());
        FormView second = newUse();
        second.getModel().setValue("billno", "PRU-2");
        // Reusing the plan number already saved on PRU-1 must make this save fail with a message
        // naming that number.
        second.getModel().setValue("resplannum", "PRU-RP-1");
        assertFalse(second.invokeOperation("save").isSuccess());
        assertTrue(second.getShown().stream().anyMatch(s -> s.contains("检修主资源计划编码 值 “PRU-RP-1” 已存在计划室占用单，请重新选择。")),
                second.getShown().toString());
    }

    @Test
    void aChosenPlanBringsItsProjectsAndClearingItsNumberClearsThem() {
        DynamicObject project = BusinessDataServiceHelper.newDynamicObject("pmpd_project");
        project.set("number", "PRU-PROJ");
        SaveServiceHelper.save(new DynamicObject[] {project});
        FormView draft = ResourcePlanEditPluginTest.newPlan();
        draft.getModel().setValue("billno", "PRU-RP-2");
        draft.getModel().createNewEntryRow("entry_project");
        draft.getModel().setValue("projcet", project.getPkValue(), 0);
        draft.invokeOperation("save");
        Object plan = draft.getModel().getDataEntity().getPkValue();
        // The use is written directly with both the plan number and the plan reference, so its
        // project rows can only come from the form when it loads the bill.
        Object use = StandPlanRecords.bill("pmpd_planroomuse", "PRU-3", "resplannum", "PRU-RP-2", "resplan", plan);

        BillShowParameter p = new BillShowParameter();
        p.setFormId("pmpd_planroomuse");
        p.setPkId(use);
        FormView view = Host.open(p, null);
        DynamicObjectCollection projects = view.getModel().getEntryEntity("projects");
        assertEquals(java.util.Collections.singletonList(project.getPkValue()), pks(projects, "fbasedataid"));

        // Clearing the number is expected to clear the plan reference and empty the projects field
        // in the same change.
        view.getModel().setValue("resplannum", "");
        assertNull(view.getModel().getValue("resplan"));
        assertTrue(view.getModel().getEntryEntity("projects").isEmpty());
    }
}
