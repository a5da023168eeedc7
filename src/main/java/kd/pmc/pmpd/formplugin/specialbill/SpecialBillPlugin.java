/*
 * Bill plugin that lets the user pick a sales contract for the contractno field and keeps the
 * related fields and date limits consistent. Clicking contractno opens the conm_salcontractf7
 * list, filtered by bill and validity status. Its close callback, tagged with the same key, copies
 * the chosen row's id, number and name into contract, contractno and contractname. iscontract
 * decides whether contractno must be entered, supbegindate and supenddate limit each other's
 * pickers, and clearing contractno resets contract and contractname.
 */
package kd.pmc.pmpd.formplugin.specialbill;

import java.util.Date;
import java.util.EventObject;
import java.util.List;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.TextProp;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.DateTimeEdit;
import kd.bos.form.field.TextEdit;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;

/**
 * 专项申请单据插件
 */
public class SpecialBillPlugin extends AbstractBillPlugIn {

    /**
     * Field key of the contract number text box. It is also the close-callback action id, which
     * lets closedCallBack recognise the contract list's result.
     */
    protected static final String CONTRACTNO = "contractno";
    /**
     * Boolean field whose value decides whether contractno is mandatory.
     */
    protected static final String ISCONTRACT = "iscontract";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        //监听
        TextEdit saleconstractno = (TextEdit)this.getControl(CONTRACTNO);
        // Without this click listener, beforeClick would never see clicks on the text box and the
        // contract list could not open.
        saleconstractno.addClickListener(this);
    }


    @Override
    public void beforeClick(BeforeClickEvent evt) {
        super.beforeClick(evt);
        // The cast assumes every click source reaching here is a Control.
        String key = ((Control) evt.getSource()).getKey();
        if (StringUtils.equals(CONTRACTNO, key)) {
            showContractF7();
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent event) {
        super.closedCallBack(event);
        //绑定返回事件
        String actionId = event.getActionId();
        Object returnData = event.getReturnData();
        // Only callbacks tagged by showContractF7 are handled. A null return means the list closed
        // with no selection, and the fields keep their values.
        if (StringUtils.equals(CONTRACTNO, actionId)){
            if (returnData == null) {
                return;
            }
            ListSelectedRowCollection selectedRows = (ListSelectedRowCollection) returnData;
            // Only the first selected row is read; the list is opened for single selection.
            ListSelectedRow listSelectedRow = selectedRows.get(0);
            // Writing contractno here fires propertyChanged with a non-empty value, so contract
            // and contractname are not cleared again.
            this.getModel().setValue("contract",listSelectedRow.getPrimaryKeyValue());
            this.getModel().setValue("contractno",listSelectedRow.getNumber());
            this.getModel().setValue("contractname",listSelectedRow.getName());
        }
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        //根据是否填写合同设置合同编号是否必录
        this.setMustInput((Boolean) this.getModel().getValue(ISCONTRACT));
        //合同有效期开始->合同有效期截止
        this.setSupEndDate();
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String name = e.getProperty().getName();
        if (StringUtils.equals(ISCONTRACT,name)){
            // Re-applies the mandatory flag each time iscontract is toggled.
            this.setMustInput((Boolean) this.getModel().getValue(ISCONTRACT));
        }else if (StringUtils.equals(CONTRACTNO,name)){
            // Only the first change set is read. A null or empty new number sets contract to 0L
            // and blanks contractname, so the three contract fields never disagree.
            ChangeData changeData = e.getChangeSet()[0];
            Object newValue = changeData.getNewValue();
            if (newValue == null || StringUtils.isEmpty(newValue.toString())){
                this.getModel().setValue("contract",0L);
                this.getModel().setValue("contractname",null);
            }
        }else if (StringUtils.equals("supbegindate",name)){
            // A change to either date re-derives both pickers' limits.
            this.setSupEndDate();
        }else if (StringUtils.equals("supenddate",name)){
            this.setSupEndDate();
        }
    }

    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        super.beforeClosed(e);
        IDataModel dm = this.getModel();
        // No model means there is no state to adjust.
        if (dm == null) {
            return;
        }
        // Clearing the biz-changed flag on contract means a change to that field alone is not
        // treated as an unsaved edit when the form closes.
        int ordinal = dm.getProperty("contract").getOrdinal();
        dm.getDataEntity().getDataEntityState().setBizChanged(ordinal, false);
    }

    /**
     * @Description 根据合同有效期设置日期最小值最大值限制
     */
    private void setSupEndDate(){
        Date supbegindate = (Date)this.getModel().getValue("supbegindate");
        Date supenddate = (Date)this.getModel().getValue("supenddate");
        // With a begin date set, the end picker cannot go below it and the begin picker is capped
        // by the end date, even if that date is null. With neither date set, no limit changes.
        if (supbegindate != null){
            DateTimeEdit endDateEdit = (DateTimeEdit) this.getControl("supenddate");
            endDateEdit.setMinDate(supbegindate);
            DateTimeEdit beginDateEdit = (DateTimeEdit)this.getControl("supbegindate");
            beginDateEdit.setMaxDate(supenddate);
        }else if (supbegindate == null && supenddate != null){
            DateTimeEdit beginDateEdit = (DateTimeEdit)this.getControl("supbegindate");
            beginDateEdit.setMaxDate(supenddate);
        }else if (supbegindate != null && supenddate == null){
            DateTimeEdit endDateEdit = (DateTimeEdit) this.getControl("supenddate");
            endDateEdit.setMinDate(supbegindate);
        }
    }

    /**
     * @Description 设置合同编号是否必录
     * @param isMustInput
     */
    private void setMustInput(boolean isMustInput) {
        TextEdit contract = (TextEdit)this.getControl(CONTRACTNO);
        // The flag is set on both the control and its TextProp, so the on-screen marker and the
        // property's required-field check agree.
        contract.setMustInput(isMustInput);
        TextProp property = (TextProp)contract.getProperty();
        property.setMustInput(isMustInput);
    }

    /**
     * @Description 显示合同F7
     */
    private void showContractF7(){
        // false opens the list for single selection, matching the callback that reads only row 0.
        ListShowParameter listShowParameter = ShowFormHelper.createShowListForm("conm_salcontractf7",false);
        listShowParameter.setCloseCallBack(new CloseCallBack(this,CONTRACTNO));
        // Only contracts whose billstatus is C and whose validstatus is B are offered.
        QFilter filter = new QFilter("billstatus","=","C").and("validstatus","=","B");
        List<QFilter> filters = listShowParameter.getListFilterParameter().getQFilters();
        // The filter is appended to the list's existing filters rather than replacing them.
        filters.add(filter);
        // The list opens without blocking; its result arrives later in closedCallBack under the
        // CONTRACTNO action id.
        this.getView().showForm(listShowParameter);
    }

}
