/*
 * Checks that the board's filter requires exactly one applying organization.
 */
package kd.pmc.pmpd.formplugin.standplan;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.filter.CommonFilterColumn;
import kd.bos.filter.FilterContainer;
import kd.bos.mvc.list.ListView;

class PlanRoomOrgListPluginTest {

    @Test
    void boardFiltersByOneApplyingOrganizationAndNamesOnlyTheOrgField() {
        ListView board = PlanRoomGanttListPluginTest.board();

        // The page cache lists the field as org.name even though the filter column is
        // applyorg.name; the test pins both strings.
        assertEquals("[\"org.name\"]", board.getPageCache().get("needFilterFields"));
        CommonFilterColumn org = (CommonFilterColumn) ((FilterContainer) board.getControl("filtercontainerap")).getColumn("applyorg.name");
        assertTrue(org.isMustInput());
        assertFalse(org.isMulti());
    }
}
