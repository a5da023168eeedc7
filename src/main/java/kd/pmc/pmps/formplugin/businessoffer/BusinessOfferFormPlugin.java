/*
 * Drives a business offer form whose cost estimate entry rows each carry five cost subtotals and
 * five sub-entries of cost lines, and whose header holds one total per cost kind. Clicking a row's
 * bill number opens a list of estimates, and the chosen estimate's subtotals and sub-entry lines
 * are copied onto the row selected in the grid. Edits and deletions keep two levels of sums in
 * step: a sub-entry amount rolls up into its parent row's subtotal, and each subtotal column rolls
 * up into the header. F7 pickers for business, offer plan and estimate are narrowed by filters,
 * and changing the business drops an offer plan that does not belong to it.
 */
package kd.pmc.pmps.formplugin.businessoffer;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.BeforeDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.RowClickEventListener;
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

public class BusinessOfferFormPlugin extends AbstractFormPlugin implements BeforeF7SelectListener, AfterF7SelectListener,
        RowClickEventListener {

    /**
     * Field keys copied from a loaded estimate's sub-entry into the same-named sub-entry of the
     * selected estimate row, one array per sub-entry; only the keys listed here are carried over,
     * so a new column must be added here to be copied.
     */
    protected static final String[] MATERIELCOST_FIELDS = new String[]{"wkind", "materielno", "specifmodel",
            "meteringunit", "quantity", "price", "amount"};
    protected static final String[] MANMADECOST_FIELDS = new String[]{"kind", "workhourunit", "rnumber", "rprice",
            "ramount"};
    protected static final String[] DEVICECOST_FIELDS = new String[]{"devicekind", "deviceno", "devicename",
            "devicehourunit", "deviceqty", "deviceprice", "deviceamount"};
    protected static final String[] OTHERDIRECTCOST_FIELDS = new String[]{"otherkind", "costproject", "costname",
            "otheramount"};
    protected static final String[] EXTPROCESSCOST_FIELDS = new String[]{"outkind", "outmaterielno", "spmodel",
            "outmeteringunit", "outprocess", "outqty", "outprice", "outamount"};

    @Override
    public void registerListener(EventObject e) {

        // Business picks are filtered before selection and checked after it; the offer plan picker
        // only needs a filter.
        final BasedataEdit businessid = this.getView().getControl("businessid");
        businessid.addAfterF7SelectListener(this);
        businessid.addBeforeF7SelectListener(this);
        final BasedataEdit offerplanid = this.getView().getControl("offerplanid");
        offerplanid.addBeforeF7SelectListener(this);
        final EntryGrid entryGrid = this.getView().getControl("biscostestimate");
        // The row-click listener is only added when a control with this key is found.
        if (entryGrid != null) {
            entryGrid.addRowClickListener(this);
        }
        this.addClickListeners(new String[]{"ebillnoid"});
    }

    @Override
    public void click(final EventObject evt) {
        // 弹出成本估算单列表，选中后回填到当前分录行
        final Control source = (Control) evt.getSource();
        if (StringUtils.equalsIgnoreCase("ebillnoid", source.getKey())) {
            final ListShowParameter showParameter = (ListShowParameter) ShowFormHelper
                    .createShowListForm("pmps_biscostestimate", false);
            final List<QFilter> lFilters = new ArrayList<>();

            final DynamicObject org = (DynamicObject) this.getModel().getValue("org");
            // An organization is required because the list is restricted to estimates of that
            // organization; without one the list is not opened.
            if (null == org) {
                this.getView()
                        .showErrorNotification(ResManager.loadKDString("请选择项目组织。", "BusinessOfferFormPlugin_0",
                                "mmc-pmpd-formplugin", new Object[0]));
                return;
            }

            final DynamicObject businessno = (DynamicObject) this.getModel().getValue("businessid");
            final QFilter qFilterEnable = new QFilter("org", "=", org.getPkValue());
            lFilters.add(qFilterEnable);

            // With no business chosen, the always-false 1 != 1 filter makes the list show no
            // estimates at all.
            if (businessno == null) {
                final QFilter qFilter = new QFilter("1", "!=", 1);
                lFilters.add(qFilter);
            }

            // Estimates already linked to an estimate row are also excluded, so one estimate
            // cannot be linked to two rows.
            lFilters.add(getBiscostestimateData());
            showParameter.getListFilterParameter().setQFilters(lFilters);
            // The action id ties the returned selection back to closedCallBack.
            final CloseCallBack closeCallBack = new CloseCallBack(this, "ebillnoid");
            showParameter.setCloseCallBack(closeCallBack);
            this.getView().showForm(showParameter);
        }

    }

    @Override
    public void closedCallBack(final ClosedCallBackEvent closedCallBackEvent) {
        // Runs only for the estimate list opened by click; a null return is ignored.
        if (StringUtils.equals(closedCallBackEvent.getActionId(), "ebillnoid")
                && null != closedCallBackEvent.getReturnData()) {
            final ListSelectedRowCollection lsc = (ListSelectedRowCollection) closedCallBackEvent.getReturnData();
            // Only the first selected primary key is used.
            final Long id = (Long) lsc.getPrimaryKeyValues()[0];
            final DynamicObject obj = BusinessDataServiceHelper.loadSingle(id, "pmps_biscostestimate");
            // The estimate goes to the first selected grid row; with no row selected the index is
            // -1 and the choice is dropped.
            final int index = getSelectEntryRowIndex();
            if (index < 0) {
                return;
            }
            setFormData(index, obj);

        }
    }

    @Override
    public void beforeF7Select(final BeforeF7SelectEvent event) {
        QFilter qfilter = null;
        final String sourceID = event.getProperty().getName();
        final ListShowParameter showParameter = (ListShowParameter) event.getFormShowParameter();

        // Each case builds the filter for the picker whose property raised the event; other
        // properties keep the picker's own filter.
        switch (sourceID) {
            case ("ebillnoid"):
                qfilter = this.getBiscostestimateData();
                break;

            case ("offerplanid"):
                // The business currently on the header is passed as is, even when none has been
                // chosen yet.
                final DynamicObject businessno = this.getModel().getDataEntity().getDynamicObject("businessid");
                qfilter = CommonUtils.getOffPlan(businessno);
                break;
            case ("businessid"):
                qfilter = CommonUtils.getBusinessNoData();
                break;
            default:
                break;

        }
        // The list filter is only replaced when a case produced one.
        if (qfilter != null) {
            showParameter.getListFilterParameter().setFilter(qfilter);
        }

    }

    @Override
    public void afterF7Select(final AfterF7SelectEvent event) {

        final BasedataEdit beidt = (BasedataEdit) event.getSource();
        if (StringUtils.equals(beidt.getKey(), "businessid")) {
            final DynamicObject businessno = this.getModel().getDataEntity().getDynamicObject("businessid");
            final DynamicObject offerplan = this.getModel().getDataEntity().getDynamicObject("offerplanid");

            // Nothing is checked unless both a business and an offer plan are set.
            if (businessno != null && offerplan != null) {
                // Loads every offer plan of the chosen business and keeps the current plan only if
                // its bill number is among them; e.g. plans numbered A and B with a current plan C
                // clear the offer plan field.
                final QFilter qfilter = new QFilter("businessno", "=", businessno.getString("id"));
                final DynamicObject[] plans = BusinessDataServiceHelper.load("pmps_businessofferplan", "id,billno",
                        qfilter.toArray());
                boolean flag = false;
                for (final DynamicObject plan : plans) {
                    if (StringUtils.equals(offerplan.getString("billno"), plan.getString("billno"))) {
                        flag = true;
                        break;
                    }
                }
                if (!flag) {
                    this.getModel().setValue("offerplanid", null);
                }
            }
        }

    }

    /**
     * Builds a filter that excludes estimates already linked through the eid of any estimate row;
     * with no rows it returns the always-true 1 = 1, so nothing is excluded. Used by both the
     * click-opened list and the estimate F7 picker.
     */
    public QFilter getBiscostestimateData() {
        final List<Long> ids = new ArrayList<>(16);
        final DynamicObjectCollection rows = this.getModel().getEntryEntity("biscostestimate");
        for (int i = 0; i < rows.size(); i++) {
            final DynamicObject object = rows.get(i);
            ids.add(object.getLong("eid"));
        }
        QFilter qfilter = new QFilter("1", "=", 1);
        if (!ids.isEmpty()) {
            qfilter = new QFilter("id", "not in", ids);
        }
        return qfilter;
    }

    @Override
    public void propertyChanged(final PropertyChangedArgs e) {

        // A sub-entry amount change first recomputes that sub-entry's subtotal on the parent
        // estimate row. It then sums that subtotal column over all estimate rows into the header
        // total.
        final String key = e.getProperty().getName();
        // Example: material lines of 100 and 50 under one estimate row give that row a tdatacost
        // of 150; with another row at 30, the header datacost becomes 180. The other cost kinds
        // follow the same pattern with their own field keys.
        switch (key) {
            case ("amount"):
                statisticsAmount("materielcost", "amount", "tdatacost");
                setTotalData("tdatacost", "datacost");
                break;
            case ("ramount"):
                statisticsAmount("manmadecost", "ramount", "tartificialcost");
                setTotalData("tartificialcost", "artificialcost");

                break;
            case ("deviceamount"):
                statisticsAmount("devicecost", "deviceamount", "tequipmentcost");
                setTotalData("tequipmentcost", "equipmentcost");
                break;
            case ("outamount"):
                statisticsAmount("extprocesscostentity", "outamount", "textprocesscost");
                setTotalData("textprocesscost", "extprocesscost");
                break;
            case ("otheramount"):
                statisticsAmount("otherdirectcostentity", "otheramount", "totherdirectcost");
                setTotalData("totherdirectcost", "otherdirectcost");
                break;
            default:
                break;
        }

    }

    /**
     * Sets totalkey to the sum of amountName over all estimate rows, as setTotalData does, and
     * then locks the header field so the total can only change through the rows.
     */
    private void setEntityHeadData(final String amountName, final String totalkey) {
        final DynamicObjectCollection costSummary = this.getModel().getEntryEntity("biscostestimate");// 获取分录
        BigDecimal amountTotal = new BigDecimal(0);
        for (int i = 0; i < costSummary.size(); i++) {
            final DynamicObject obj = costSummary.get(i);
            amountTotal = amountTotal.add(obj.getBigDecimal(amountName));
        }
        this.getModel().setValue(totalkey, amountTotal);
        this.getView().setEnable(Boolean.FALSE, new String[]{totalkey});
    }

    /**
     * Sums the name column over the sub-entry rows the model returns for entityName and writes the
     * sum to the parent estimate row's costAmount field. The parent is taken from the collection,
     * so the sub-entry must belong to an estimate row.
     */
    private void statisticsAmount(final String entityName, final String name, final String costAmount) {
        final DynamicObjectCollection rows = this.getModel().getEntryEntity(entityName);
        BigDecimal totalCost = new BigDecimal(0);
        for (final DynamicObject dynamicObject : rows) {
            totalCost = totalCost.add(dynamicObject.getBigDecimal(name));
        }
        setModelValue(costAmount, totalCost, (DynamicObject) rows.getParent());

    }

    /**
     * Returns the index of the first selected estimate row, or -1 when the grid has no selection.
     */
    public int getSelectEntryRowIndex() {
        int currentEntryIndex = -1;
        final EntryGrid entryGrid = this.getView().getControl("biscostestimate");
        final int[] selectRows = entryGrid.getSelectRows();
        if (selectRows != null && selectRows.length > 0) {
            currentEntryIndex = selectRows[0];
        }
        return currentEntryIndex;
    }

    /**
     * Finds the estimate row matching parent by comparing, with ==, the value at property index 1,
     * sets costAmount on that row, and refreshes the entry cache so the grid shows the change.
     */
    private void setModelValue(final String costAmount, final BigDecimal materielCost, final DynamicObject parent) {//设置成本估算分录行的成本金额
        final DynamicObjectCollection costSummary = this.getModel().getEntryEntity("biscostestimate");
        for (int i = 0; i < costSummary.size(); i++) {
            final DynamicObject obj = costSummary.get(i);
            if (obj.get(1) == parent.get(1)) {
                this.getModel().setValue(costAmount, materielCost, i);
            }
        }
        this.getModel().updateEntryCache(costSummary);
    }

    /**
     * Copies a loaded estimate onto the estimate row at index: first its id and bill number, then
     * each of the five subtotals, recomputing and locking the matching header total after each
     * one. The estimate is then loaded again by id, and its five sub-entries are copied into the
     * row's sub-entries.
     */
    private void setFormData(final int index, final DynamicObject obj) {

        this.getModel().setValue("eid", obj.getLong("id"), index);
        this.getModel().setValue("ebillnoid", obj.getString("billno"), index);
        this.getModel().setValue("tdatacost", obj.getBigDecimal("datacost"), index);
        setEntityHeadData("tdatacost", "datacost");
        this.getModel().setValue("tartificialcost", obj.getBigDecimal("artificialcost"), index);
        setEntityHeadData("tartificialcost", "artificialcost");
        this.getModel().setValue("tequipmentcost", obj.getBigDecimal("equipmentcost"), index);
        setEntityHeadData("tequipmentcost", "equipmentcost");
        this.getModel().setValue("textprocesscost", obj.getBigDecimal("extprocesscost"), index);
        setEntityHeadData("textprocesscost", "extprocesscost");
        this.getModel().setValue("totherdirectcost", obj.getBigDecimal("otherdirectcost"), index);
        setEntityHeadData("totherdirectcost", "otherdirectcost");

        final DynamicObject o = BusinessDataServiceHelper.loadSingle(obj.get("id"), "pmps_biscostestimate");
        final DynamicObjectCollection dynamicObjectCollection = this.getModel().getDataEntity(true)
                .getDynamicObjectCollection("biscostestimate");
        // The grid's selected row index is used directly as the position in the data entity's
        // estimate collection.
        final DynamicObject parentObj = dynamicObjectCollection.get(index);
        setEntityData(o, "materielcost", MATERIELCOST_FIELDS, parentObj);
        setEntityData(o, "manmadecost", MANMADECOST_FIELDS, parentObj);
        setEntityData(o, "devicecost", DEVICECOST_FIELDS, parentObj);
        setEntityData(o, "otherdirectcostentity", OTHERDIRECTCOST_FIELDS, parentObj);
        setEntityData(o, "extprocesscostentity", EXTPROCESSCOST_FIELDS, parentObj);
    }

    /**
     * Replaces totalkey with the sum of the key column over every estimate row.
     */
    private void setTotalData(final String key, final String totalkey) {
        final DynamicObjectCollection rows = this.getModel().getEntryEntity("biscostestimate");
        BigDecimal amountTotal = new BigDecimal(0);
        for (final DynamicObject row : rows) {
            amountTotal = amountTotal.add(row.getBigDecimal(key));
        }
        // Unlike setEntityHeadData, this leaves the header field's enabled state as it is.
        this.getModel().setValue(totalkey, amountTotal);
    }

    /**
     * Replaces the entityName sub-entry of parentObj with copies of obj's rows, copying only the
     * keys in filedNames.
     */
    private void setEntityData(final DynamicObject obj, final String entityName, final String[] filedNames,
                               final DynamicObject parentObj) {
        final DynamicObjectCollection wlcollection = obj.getDynamicObjectCollection(entityName);
        final DynamicObjectCollection dynamicObjectCollection = parentObj.getDynamicObjectCollection(entityName);
        // Clearing the model's rows first keeps earlier lines from staying beside the copied ones
        // when a row is filled again.
        this.getModel().deleteEntryData(entityName);
        for (int i = 0; i < wlcollection.size(); i++) {
            final DynamicObject dynamicObject = wlcollection.get(i);

            final DynamicObject addNew = dynamicObjectCollection.addNew();
            for (int j = 0; j < filedNames.length; j++) {
                final String filed = filedNames[j];
                addNew.set(filed, dynamicObject.get(filed));
            }

        }
        // The cache and view are refreshed because rows were added to the data collection directly
        // rather than through the model.
        this.getModel().updateEntryCache(dynamicObjectCollection);
        this.getView().updateView(entityName);

    }

    /**
     * For each deleted sub-entry row, lowers its parent estimate row's costAmount by that row's
     * amountName value, then lowers the header total by the same amounts. Example: a parent
     * tdatacost of 150 and a deleted material line of 50 leave 100 on the row and reduce datacost
     * by 50.
     */
    private void deleteEntityData(final BeforeDeleteRowEventArgs e, final String costAmount, final String amountName,
                                  final String totalAmoutName) {
        final DynamicObjectCollection costSummary = this.getModel().getEntryEntity(e.getEntryProp().getName());
        for (int i = 0; i < e.getRowIndexs().length; i++) {
            final int num = e.getRowIndexs()[i];
            final DynamicObject deleteObj = costSummary.get(num);
            final DynamicObject parent = (DynamicObject) deleteObj.getParent();
            BigDecimal totalCost = parent.getBigDecimal(costAmount);
            totalCost = totalCost.subtract(deleteObj.getBigDecimal(amountName));
            setModelValue(costAmount, totalCost, parent);
        }
        deleteBisCostEstimate(e, amountName, totalAmoutName);
    }

    @Override
    public void beforeDeleteRow(final BeforeDeleteRowEventArgs e) {
        // Sub-entry deletions adjust one cost kind, while estimate row deletions adjust all five
        // header totals.
        switch (e.getEntryProp().getName()) {
            case ("materielcost"):
                deleteEntityData(e, "tdatacost", "amount", "datacost");
                break;
            case ("manmadecost"):
                deleteEntityData(e, "tartificialcost", "ramount", "artificialcost");
                break;
            case ("devicecost"):
                deleteEntityData(e, "tequipmentcost", "deviceamount", "equipmentcost");
                break;
            case ("extprocesscostentity"):
                deleteEntityData(e, "textprocesscost", "outamount", "extprocesscost");
                break;
            case ("otherdirectcostentity"):
                deleteEntityData(e, "totherdirectcost", "otheramount", "otherdirectcost");
                break;
            case ("biscostestimate"):
                deleteAllRowBisCostEstimate(e);
                break;
            default:
                break;
        }
    }

    // 删除成本估算行时从表头合计中扣减对应金额
    private void deleteAllRowBisCostEstimate(final BeforeDeleteRowEventArgs e) {
        // Starts from the current header totals and subtracts each deleted row's five subtotals;
        // e.g. a datacost of 180 and a deleted row with tdatacost 30 give 150.
        BigDecimal totalDataCost = (BigDecimal) this.getModel().getValue("datacost");
        BigDecimal totalArtificialCost = (BigDecimal) this.getModel().getValue("artificialcost");
        BigDecimal totalEquipmentCost = (BigDecimal) this.getModel().getValue("equipmentcost");
        BigDecimal totalExtprocessCost = (BigDecimal) this.getModel().getValue("extprocesscost");
        BigDecimal totalOtherdirectCost = (BigDecimal) this.getModel().getValue("otherdirectcost");
        final DynamicObjectCollection costSummary = this.getModel().getEntryEntity(e.getEntryProp().getName());
        for (int i = 0; i < e.getRowIndexs().length; i++) {
            final int num = e.getRowIndexs()[i];
            final DynamicObject deleteObj = costSummary.get(num);
            totalDataCost = totalDataCost.subtract(deleteObj.getBigDecimal("tdatacost"));
            totalArtificialCost = totalArtificialCost.subtract(deleteObj.getBigDecimal("tartificialcost"));
            totalEquipmentCost = totalEquipmentCost.subtract(deleteObj.getBigDecimal("tequipmentcost"));
            totalExtprocessCost = totalExtprocessCost.subtract(deleteObj.getBigDecimal("textprocesscost"));
            totalOtherdirectCost = totalOtherdirectCost.subtract(deleteObj.getBigDecimal("totherdirectcost"));
        }

        // This event fires before the delete, so a size equal to the number of deleted rows means
        // every row is going. The header totals are then no longer driven by any row and can be
        // edited by hand again.
        if (costSummary.size() == e.getRowIndexs().length) {
            this.getView().setEnable(Boolean.TRUE, new String[]{"datacost", "artificialcost", "equipmentcost",
                    "extprocesscost", "otherdirectcost"});
        }
        this.getModel().setValue("datacost", totalDataCost);
        this.getModel().setValue("artificialcost", totalArtificialCost);
        this.getModel().setValue("equipmentcost", totalEquipmentCost);
        this.getModel().setValue("extprocesscost", totalExtprocessCost);
        this.getModel().setValue("otherdirectcost", totalOtherdirectCost);

    }

    /**
     * Subtracts the deleted rows' amountName values from the header field totalAmountName, so the
     * header moves by the same amount as the parent subtotals.
     */
    private void deleteBisCostEstimate(final BeforeDeleteRowEventArgs e, final String amountName,
                                       final String totalAmountName) {
        final DynamicObjectCollection costSummary = this.getModel().getEntryEntity(e.getEntryProp().getName());
        BigDecimal totalCost = (BigDecimal) this.getModel().getValue(totalAmountName);
        for (int i = 0; i < e.getRowIndexs().length; i++) {
            final int num = e.getRowIndexs()[i];
            final DynamicObject deleteObj = costSummary.get(num);
            totalCost = totalCost.subtract(deleteObj.getBigDecimal(amountName));
        }
        this.getModel().setValue(totalAmountName, totalCost);
    }

}
