/*
 * Exercises the edit plug-in of a new pmps_businessstrategy form through the host stub. The first
 * test covers the eventsrelated combo: its items are hidden once a stage row uses them. It also
 * checks that the newentry operation adds one category row whose sub-entry is filled with every
 * assistant-data detail of the LEVEL_GROUP group. The second test checks that the category lookup
 * in one row leaves out a category already chosen in another row. Each test saves its own fixture
 * records through ClueFixtures.save before opening the form.
 */
package kd.pmc.pmps.formplugin.basedata;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.stub.Host;

class BusinessStageEditPluginTest {

    /** The assistant-data group of opportunity levels that the plugin reads. */
    private static final long LEVEL_GROUP = 2017351758048658432L;

    /**
     * Opens a fresh, unsaved strategy form on each call, so every entry starts empty and no test
     * sees rows from another test.
     */
    private static FormView newStrategy() {
        BillShowParameter p = new BillShowParameter();
        p.setFormId("pmps_businessstrategy");
        return Host.open(p, null);
    }

    /**
     * Reads the combo items, not the entry rows, and keeps the values of those the plug-in made
     * invisible, in the combo's own item order.
     */
    private static List<String> hiddenEvents(FormView view) {
        ComboEdit events = view.getControl("eventsrelated");
        return events.getComboItems().stream().filter(i -> !i.isItemVisible()).map(ComboItem::getValue).collect(Collectors.toList());
    }

    @Test
    void eventsUsedByAStageAreHiddenAndNewEntryAddsEveryOpportunityLevel() {
        // Two details go into LEVEL_GROUP and one into a separate new group, so the plug-in has a
        // detail it must skip.
        long other = ClueFixtures.save("bos_assistantdatagroup", "number", "bse-other", "name", "Other group");
        ClueFixtures.save("bos_assistantdata_detail", "number", "bse-l1", "name", "Level 1", "group", LEVEL_GROUP);
        ClueFixtures.save("bos_assistantdata_detail", "number", "bse-l2", "name", "Level 2", "group", LEVEL_GROUP);
        long foreign = ClueFixtures.save("bos_assistantdata_detail", "number", "bse-x", "name", "Not a level", "group", other);
        FormView view = newStrategy();
        IDataModel model = view.getModel();
        // Six items with none hidden before any stage row exists, so any hiding seen later comes
        // from entry values alone.
        assertEquals(6, ((ComboEdit) view.getControl("eventsrelated")).getComboItems().size());
        assertTrue(hiddenEvents(view).isEmpty());

        // Two stage rows that take events 2 and 5 should hide exactly those two items and leave
        // the other four visible.
        model.batchCreateNewEntryRow("businessstageentryentity", 2);
        model.setValue("eventsrelated", "2", 0);
        model.setValue("eventsrelated", "5", 1);
        assertEquals(List.of("2", "5"), hiddenEvents(view));

        // newentry must add exactly one category row and fill that row's level sub-entry.
        view.invokeOperation("newentry");
        assertEquals(1, model.getEntryRowCount("businesstypeentryentity"));
        List<Object> levels = model.getEntryEntity("subentryentity").stream()
                .map(r -> r.getDynamicObject("businessopportunitylevel").getPkValue()).collect(Collectors.toList());
        // The expected ids are read from the store in query order, so the assertion also requires
        // the plug-in to add the levels in that same order. Details that other tests saved in this
        // group count too, which is why the size check below only asks for at least two.
        List<Object> expected = QueryServiceHelper.query("bos_assistantdata_detail", "id",
                new QFilter("group", "=", LEVEL_GROUP).toArray()).stream().map(r -> r.get("id")).collect(Collectors.toList());
        assertEquals(expected, levels);
        assertTrue(!levels.contains(foreign) && levels.size() >= 2, levels.toString());
    }

    @Test
    void categoryLookupLeavesOutCategoriesAlreadyInTheEntry() {
        long used = ClueFixtures.save("pmps_businesstype", "number", "bse-t1", "name", "Project sale");
        long free = ClueFixtures.save("pmps_businesstype", "number", "bse-t2", "name", "Service sale");
        FormView view = newStrategy();
        view.getModel().batchCreateNewEntryRow("businesstypeentryentity", 2);
        // While row 0 is still empty, the category saved as used is offered there like any other.
        assertTrue(view.f7("bizopportunitycategory", 0).stream().anyMatch(c -> c.getPkValue().equals(used)));

        // Once row 0 holds the used category, the lookup in row 1 must drop it and still offer the
        // free one.
        view.getModel().setValue("bizopportunitycategory", used, 0);
        List<Object> offered = view.f7("bizopportunitycategory", 1).stream().map(DynamicObject::getPkValue).collect(Collectors.toList());
        assertTrue(offered.contains(free) && !offered.contains(used), offered.toString());
    }
}
