/*
 * Covers the opportunity list pmps_bismanage: buttons that open child forms for a chosen
 * opportunity, which rows the current user sees, and which organizations the filter offers.
 * clickOnOpportunity takes a bill number and a toolbar item and returns the form shown afterwards,
 * which is the list itself when the button refuses.
 */
package kd.pmc.pmps.formplugin.businessmanage;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.filter.FilterContainer;
import kd.bos.form.field.ComboItem;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.pmc.pmps.formplugin.PmpsRecords;

class BusinessManageListPluginTest {

    @Test
    void teamButtonOpensTheTeamOfTheChosenWonOpportunity() {
        String billno = PmpsRecords.unique("BML-WON");
        Object pk = PmpsRecords.opportunity(billno, "9").getModel().getDataEntity().getPkValue();

        FormView team = PmpsRecords.clickOnOpportunity(billno, "tblboteam");

        assertEquals("pmps_boteam", team.getFormShowParameter().getFormId());
        // The team form holds the opportunity pk in fid, and its first boteam row has the current
        // user as member.
        assertEquals(pk, team.getModel().getValue("fid"));
        assertEquals(RequestContext.get().getCurrUserId(), team.getModel().getDataEntity().getDynamicObjectCollection("boteam")
                .get(0).getLong("memberid_id"));
    }

    @Test
    void buttonsRefuseAnOpportunityThatIsNotWon() {
        String billno = PmpsRecords.unique("BML-ACTIVE");
        PmpsRecords.opportunity(billno, "0");

        FormView shown = PmpsRecords.clickOnOpportunity(billno, "tblcontract");

        // No child form opened: the current form is still the list, which carries the
        // contract-signing tip.
        assertTrue(shown instanceof ListView);
        assertTrue(shown.getShown().contains("tip: 单据状态是已审核且商机处于赢单状态才能进行合同签订操作。"), shown.getShown().toString());
    }

    @Test
    void listShowsTheOpportunitiesOfTheUserAndOfHisTeams() {
        Object other = PmpsRecords.user().getPkValue();
        Object me = RequestContext.get().getCurrUserId();
        String mine = PmpsRecords.unique("BML-MINE");
        String team = PmpsRecords.unique("BML-TEAM");
        String foreign = PmpsRecords.unique("BML-FOREIGN");
        PmpsRecords.opportunity(mine, "0");
        // team and foreign are both managed by another user. They differ only in the first team
        // row's member, which is the current user for team.
        for (String billno : new String[] {team, foreign}) {
            FormView view = PmpsRecords.newBill("pmps_bismanage", "billno", billno, "org", RequestContext.get().getOrgId());
            view.getModel().setValue("businessmid", other);
            view.getModel().setValue("memberid", billno.equals(team) ? me : other, 0);
            PmpsRecords.run(view, "save");
        }

        List<String> shown = PmpsRecords.list("pmps_bismanage").getRows().stream().map(r -> r.getString("billno")).collect(Collectors.toList());

        // The current user sees mine, where he is manager by default, and team, where he is a
        // member, but not foreign, where he is neither.
        assertTrue(shown.contains(mine) && shown.contains(team), shown.toString());
        assertFalse(shown.contains(foreign), shown.toString());
    }

    @Test
    void organizationFilterOffersOnlyTheOrganizationsTheUserManages() {
        Object managed = PmpsRecords.org("Managed");
        Object outside = PmpsRecords.org("Outside the scheme");
        // An org view numbered ProjectManageSchemeDefault, a structure entry placing managed under
        // it, and a permission for the current user on managed set managed apart; outside gets
        // none of these.
        Object view = PmpsRecords.store("bos_org_view", "number", "ProjectManageSchemeDefault", "name", "Project scheme").getPkValue();
        PmpsRecords.store("bos_org_structure", "org", managed, "view", view);
        PmpsRecords.store("perm_userperm", "user", RequestContext.get().getCurrUserId(), "org", managed);

        ListView list = PmpsRecords.list("pmps_bismanage");

        CommonFilterColumn org = (CommonFilterColumn) ((FilterContainer) list.getControl("filtercontainerap")).getColumn("org.name");
        // The filter's combo values hold org pks as strings, hence String.valueOf.
        List<String> values = org.getComboItems().stream().map(ComboItem::getValue).collect(Collectors.toList());
        assertTrue(values.contains(String.valueOf(managed)), values.toString());
        assertFalse(values.contains(String.valueOf(outside)), values.toString());
    }
}
