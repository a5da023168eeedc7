/*
 * Overrides listener registration, data binding, new-data creation, operations, row adding,
 * property changes and hyperlink clicks with empty bodies that do not call super, so none of the
 * base-class handling for them runs. The private helpers do nothing, and getRuleNumbers and
 * getRuleNumber return null whatever organization or count they are given.
 */
package kd.pmc.pmpd.formplugin.workpackage;

import java.util.EventObject;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;

public class CustomerWorkPackageEditPlugin extends AbstractBillPlugIn implements HyperLinkClickListener {



    /**
     * Nothing is registered here, so this class does not add its own hyperLinkClick as a listener.
     */
    @Override
    public void registerListener(EventObject e) {
    }

    @Override
    public void beforeBindData(EventObject e) {

    }

    @Override
    public void afterCreateNewData(EventObject e) {
    }


    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {

    }

    private void beforeEntryAddRow(BeforeDoOperationEventArgs args,String entryName) {

    }

    @Override
    public void afterAddRow(AfterAddRowEventArgs e) {

    }

    private void initEntryPackageNumber(String field, int index) {
    }


    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {

    }

    private void createTypeChanged(String key,PropertyChangedArgs e) {

    }


    @Override
    public void hyperLinkClick(HyperLinkClickEvent event) {
    }

    public String[] getRuleNumbers(Long orgId, int count) {
        return null;
    }

    public String getRuleNumber(Long orgId){
            return null;
    }

}
