package kd.pmc.pmps.formplugin.basedata;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.bill.BillShowParameter;
import kd.bos.mvc.form.FormView;
import kd.bos.stub.Host;

class BusinessFollowModelEditPluginTest {

    @Test
    void followUpTemplateLookupsGetNoExtraFilter() {
        long follower = ClueFixtures.save("bos_user", "number", "bfm-user", "name", "Follower");
        BillShowParameter p = new BillShowParameter();
        p.setFormId("pmps_businessfollow");
        FormView view = Host.open(p, null);
        assertTrue(view.getPlugins().stream().anyMatch(pl -> pl instanceof BusinessFollowModelEditPlugin));

        view.getModel().createNewEntryRow("entryentity");
        assertTrue(view.f7("followuser", 0).stream().anyMatch(u -> u.getPkValue().equals(follower)));
    }
}
