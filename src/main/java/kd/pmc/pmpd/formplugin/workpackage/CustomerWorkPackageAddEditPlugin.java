/*
 * Hooks the bill form's data-binding, property-change and row-add events with empty handlers that
 * do not call super, so those base-class steps are skipped. The private helpers do nothing or
 * return null. The public getRuleNumbers, getRuleNumber, createBillNo and countPushCount give
 * null, nothing or zero, so callers must handle null numbers and a zero count.
 */
package kd.pmc.pmpd.formplugin.workpackage;

import java.util.EventObject;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.Tuple;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;

/**
 * 客户工作包新增编辑界面
 */
public class CustomerWorkPackageAddEditPlugin extends AbstractBillPlugIn {

    @Override
    public void beforeBindData(EventObject e) {
    }

    @Override
    public void afterBindData(EventObject e) {
    }


    @Override
    public void propertyChanged(PropertyChangedArgs e) {
    }

    private void setVersion(PropertyChangedArgs e, String entryName) {

    }

    private Tuple<String,String> createVersionAddNo(String entryName, String createType) {
        return null;
    }

    private void initPushData() {
    }

    private void initPackageNo() {
    }

    public String[] getRuleNumbers() {
        return null;
    }

    public void createBillNo() {

    }


    public int countPushCount(){
        return 0;
    }

    @Override
    public void afterAddRow(AfterAddRowEventArgs e) {
    }

    public String getRuleNumber(Long orgId){
        return null;
    }
}
