/*
 * Filters the F7 lookups for offer plan and business number, and clears the offer plan when it
 * does not belong to the chosen business. Each edit to an entry amount column is carried into its
 * matching header total, and the changeData field carries the change from propertyChanged into
 * setTotalData. The "referbisestimate" toolbar item opens a "pmps_biscostestimate" list. When that
 * list closes, the plugin copies the header fields and five entry tables from the first selected
 * record into this form.
 */
package kd.pmc.pmps.formplugin.businessoffer;

import java.math.BigDecimal;
import java.util.EventObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.AfterF7SelectEvent;
import kd.bos.form.field.events.AfterF7SelectListener;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.pmc.pmps.business.common.CommonUtils;

/**
 * @Description: 商机成本估算
 */
public class BusinessCostestimatePlugin extends AbstractFormPlugin implements BeforeF7SelectListener, AfterF7SelectListener {
    private static final String KEY_MAINBAR = "tbmain";
    /**
     * These header fields are copied one-to-one from the chosen estimate in closedCallBack, so
     * each name must exist on both forms.
     */
    protected static final String[] FIELDS = { "offerplan", "businessno", "explain", "pconfigversion","productno", "bomno", "datacost", "artificialcost", "equipmentcost", "extprocesscost", "otherdirectcost", "totalcost"};
    /**
     * Each of these arrays lists the columns that setEntityData copies row by row for one entry.
     * Every name must exist in the source and in the target entry.
     */
    protected static final String[] MATERIELCOST_FIELDS = { "wkind", "materielno", "specifmodel", "meteringunit", "quantity", "price", "amount", "referquantity", "referprice", "referamount"};
    protected static final String[] MANMADECOST_FIELDS = {"kind", "workhourunit", "rnumber", "rprice", "ramount", "referrnumber", "referrprice", "referramount"};
    protected static final String[] DEVICECOST_FIELDS = {"devicekind", "deviceno", "devicename", "devicehourunit","deviceqty", "deviceprice", "deviceamount", "referdeviceqty", "referdeviceprice", "redeviceamount"};
    protected static final String[] OTHERDIRECTCOST_FIELDS = {"otherkind", "costproject", "costname", "otheramount", "otherreamount"};
    protected static final String[] EXTPROCESSCOST_FIELDS = {"outkind", "outmaterielno", "spmodel", "outprocess", "outqty", "outprice", "outamount", "outreferqty", "outreferprice"};
    /**
     * Overwritten on every property change and read by setTotalData for the row index and the old
     * value.
     */
    private ChangeData changeData;
    @Override
    public void registerListener(final EventObject e) {
        // Registers the "tbmain" toolbar so that its item clicks reach itemClick.
        super.addItemClickListeners(new String[] { "tbmain" });
        BasedataEdit offerplan = getView().getControl("offerplan");
        // Offer plan only gets its lookup filtered, while business number also gets the
        // after-select check.
        offerplan.addBeforeF7SelectListener(this);
        BasedataEdit businessno = getView().getControl("businessno");
        businessno.addAfterF7SelectListener(this);
        businessno.addBeforeF7SelectListener(this);

    }

    public void beforeF7Select(BeforeF7SelectEvent e) {
        QFilter qfilter = null;
        String sourceID = e.getProperty().getName();
        ListShowParameter showParameter = (ListShowParameter) e.getFormShowParameter();
        switch (sourceID) {
            case "offerplan":
                // The offer plan lookup is filtered according to the business number currently
                // chosen on the header.
                DynamicObject businessno = getModel().getDataEntity().getDynamicObject("businessno");
                qfilter = CommonUtils.getOffPlan(businessno);
                break;
            case "businessno":
                qfilter = CommonUtils.getBusinessNoData();
                break;
            default:
                break;
        }
        // For any other field, qfilter stays null and null is set as the filter.
        showParameter.getListFilterParameter().setFilter(qfilter);
    }

    @Override
    public void propertyChanged(final PropertyChangedArgs e) {
        String key = e.getProperty().getName();
        // Only the first change entry is kept, so the total update handles one row per event.
        this.changeData = e.getChangeSet()[0];
        switch (key) {
            // Each entry amount column maps to exactly one header total, and other fields leave
            // the totals alone.
            case "amount":
                this.setTotalData("amount", "datacost");
                break;
            case "ramount":
                this.setTotalData("ramount", "artificialcost");
                break;
            case "deviceamount":
                this.setTotalData("deviceamount", "equipmentcost");
                break;
            case "otheramount":
                this.setTotalData("otheramount", "otherdirectcost");
                break;
            case "outamount":
                this.setTotalData("outamount", "extprocesscost");
                break;
            default:
                break;
        }
    }

    /**
     * Replaces the changed row's old value in the header total with its new one. For example, a
     * total of 100 and a value changed from 20 to 50 give 130. The new value and the total are cast
     * to BigDecimal and are not null-checked.
     */
    private void setTotalData(final String key, final String totalkey) {
        BigDecimal amountTotal = (BigDecimal) this.getModel().getValue(totalkey);
        amountTotal = amountTotal.add((BigDecimal) this.getModel().getValue(key, this.changeData.getRowIndex()));
        // A new row has no old value, so nothing is subtracted. For example, a total of 100 and a
        // first entry of 20 give 120.
        if (this.changeData.getOldValue() != null) {
            amountTotal = amountTotal.subtract((BigDecimal) this.changeData.getOldValue());
        }
        this.getModel().setValue(totalkey, amountTotal);
    }

    public void afterF7Select(final AfterF7SelectEvent e) {
        BasedataEdit beidt = (BasedataEdit) e.getSource();
        // Only the business number field triggers this check.
        if (StringUtils.equals(beidt.getKey(), "businessno")) {
            DynamicObject businessno = this.getModel().getDataEntity().getDynamicObject("businessno");
            DynamicObject offerplan = this.getModel().getDataEntity().getDynamicObject("offerplan");
            // Nothing can be compared unless both business and offer plan are set.
            if (businessno == null || offerplan == null) {
                return;
            }
            // clear the offer plan when it does not belong to the selected business
            QFilter qfilter = new QFilter("businessno", "=", businessno.getString("id"));
            // Plans are matched to the chosen business by its id and compared to the current plan
            // by bill number.
            DynamicObject[] plans = BusinessDataServiceHelper.load("pmps_businessofferplan", "id,billno", qfilter.toArray());
            boolean flag = false;
            for (DynamicObject plan : plans) {
                if (StringUtils.equals(offerplan.getString("billno"), plan.getString("billno"))) {
                    flag = true;
                    break;
                }
            }
            // No plan of the chosen business has the current bill number, so the offer plan is
            // cleared.
            if (!flag) {
                this.getModel().setValue("offerplan", null);
            }
        }
    }

    @Override
    public void itemClick(final ItemClickEvent evt) {
        super.itemClick(evt);
        String key = evt.getItemKey();
        if (StringUtils.equals("referbisestimate", key)) {
            ListShowParameter showParameter = ShowFormHelper.createShowListForm("pmps_biscostestimate", false);
            // This action id must match the one that closedCallBack checks before it copies data.
            showParameter.setCloseCallBack(new CloseCallBack(this, "referbisestimate"));
            this.getView().showForm(showParameter);
        }
    }

    @Override
    public void closedCallBack(final ClosedCallBackEvent e) {
        super.closedCallBack(e);
        // Only data returned for this action is handled.
        if (e.getReturnData() != null && StringUtils.equals("referbisestimate", e.getActionId())) {
            ListSelectedRowCollection lsr = (ListSelectedRowCollection) e.getReturnData();
            if (!lsr.isEmpty()) {
                // Only the first selected row is used, and its full record is loaded by primary
                // key.
                DynamicObject obj = BusinessDataServiceHelper.loadSingle(lsr.get(0).getPrimaryKeyValue(), "pmps_biscostestimate");
                for (String filed : BusinessCostestimatePlugin.FIELDS) {
                    this.getModel().setValue(filed, obj.get(filed));
                }

                this.setEntityData(obj, "materielcost", BusinessCostestimatePlugin.MATERIELCOST_FIELDS);
                this.setEntityData(obj, "manmadecost", BusinessCostestimatePlugin.MANMADECOST_FIELDS);
                this.setEntityData(obj, "devicecost", BusinessCostestimatePlugin.DEVICECOST_FIELDS);
                this.setEntityData(obj, "otherdirectcostentity", BusinessCostestimatePlugin.OTHERDIRECTCOST_FIELDS);
                this.setEntityData(obj, "extprocesscostentity", BusinessCostestimatePlugin.EXTPROCESSCOST_FIELDS);
                // Runs once, after the header and all five entries have been written.
                this.getModel().updateCache();
            }
        }
    }

    /**
     * Deletes all rows of the target entry, then appends one new row for each source row and
     * copies only the listed fields. The entry control is refreshed at the end. An empty source
     * entry leaves the target empty.
     */
    private void setEntityData(final DynamicObject obj, final String entityName, final String[] filedNames) {
        DynamicObjectCollection wlcollection = obj.getDynamicObjectCollection(entityName);
        // New rows are added to the model's data entity collection for the same entry name, so the
        // source and target entries must share that name.
        DynamicObjectCollection dynamicObjectCollection = this.getModel().getDataEntity(true).getDynamicObjectCollection(entityName);
        this.getModel().deleteEntryData(entityName);
        for (int i = 0; i < wlcollection.size(); ++i) {
            DynamicObject dynamicObject = wlcollection.get(i);
            DynamicObject addNew = dynamicObjectCollection.addNew();
            for (int j = 0; j < filedNames.length; ++j) {
                String filed = filedNames[j];
                addNew.set(filed, dynamicObject.get(filed));
            }
        }
        this.getView().updateView(entityName);
    }
}
