package kd.pmc.pmps.formplugin.basedata;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.mvc.form.FormView;
import kd.bos.stub.Host;

class ClueManagerPluginTest {

    @Test
    void managerLookupOffersEveryUserAndTheChoiceIsSaved() {
        long user = ClueFixtures.save("bos_user", "number", "cmp-user", "name", "Clue manager to be");
        long group = ClueFixtures.group("cmp-group");

        BillShowParameter p = new BillShowParameter();
        p.setFormId("pmps_cluemanagerorg");
        FormView view = Host.open(p, null);
        view.getModel().setValue("number", "cmp-1");
        view.getModel().setValue("name", "Clue manager");
        view.getModel().setValue("group", group);
        List<Object> offered = view.f7("managernumber", 0).stream().map(DynamicObject::getPkValue).collect(Collectors.toList());
        assertTrue(offered.contains(user) && offered.contains(ClueFixtures.currentUser()), offered.toString());
        assertTrue(view.f7Select("cmp-user"));
        assertTrue(view.invokeOperation("save").isSuccess(), view.getShown().toString());

        Object pk = view.getModel().getDataEntity().getPkValue();
        assertEquals("cmp-user", ClueFixtures.text("pmps_cluemanagerorg", (Long) pk, "managernumber.number"));
    }
}
