package kd.pmc.pmpd.formplugin.workpackage;

import static kd.pmc.pmpd.formplugin.workpackage.WorkPackData.rowOf;
import static kd.pmc.pmpd.formplugin.workpackage.WorkPackData.save;
import static kd.pmc.pmpd.formplugin.workpackage.WorkPackData.unique;
import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

import kd.bos.list.ListShowParameter;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.bos.stub.Host;

class CustomerWorkPackageListPluginTest {

    @Test
    void aLinkOpensThePackageAsTheListUsuallyDoes() {
        Object pack = save("pmpd_customer_wkpkg_model", "billno", unique("CW"), "workpkgname", "Returned engine", "workpkgtype", "2");
        ListShowParameter p = new ListShowParameter();
        p.setBillFormId("pmpd_customer_wkpkg_model");
        ListView list = (ListView) Host.open(p, null);
        list.getBillList().hyperLinkClick("billno", rowOf(list.getBillList(), pack));
        FormView bill = (FormView) Host.current();
        assertEquals(pack, bill.getModel().getDataEntity().getPkValue());
        assertEquals("Returned engine", bill.getModel().getValue("workpkgname"));
    }
}
