/*
 * Checks that the tblproject item on the pmps_bismanage list goes ahead for an opportunity made
 * with status "0" and is refused once a status "9" one is in the selection. The boolean from
 * itemClick tells whether the click was allowed, and a refusal leaves a tip naming the offending
 * bill number.
 */
package kd.pmc.pmps.formplugin.businessmanage;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.form.control.Toolbar;
import kd.bos.mvc.list.ListView;
import kd.pmc.pmps.formplugin.PmpsRecords;

class BusinessManageCtrlPushListPluginTest {

    @Test
    void projectCanBeSetUpOnlyFromActiveOpportunities() {
        String active = PmpsRecords.unique("CPL-ACTIVE");
        String won = PmpsRecords.unique("CPL-WON");
        PmpsRecords.opportunity(active, "0");
        PmpsRecords.opportunity(won, "9");
        ListView list = PmpsRecords.list("pmps_bismanage");
        Toolbar toolbar = list.getControl("toolbarap");

        list.select(active);
        assertTrue(toolbar.itemClick("tblproject", "tblproject"));
        // The allowed bill number must not appear in any tip.
        assertFalse(list.getShown().toString().contains(active), list.getShown().toString());

        list.select(active, won);
        assertFalse(toolbar.itemClick("tblproject", "tblproject"));
        assertTrue(list.getShown().contains("tip: 单据：" + won + " 商机非活动状态，无法立项。\n"), list.getShown().toString());
    }
}
