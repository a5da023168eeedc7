/*
 * Edit form plugin that links a setting to one record of a chosen entity object. Clicking the
 * "entityno" field opens a list of that entity's records, limited to approved ones. The first
 * selected row's number, or its bill number, goes into entityno and its primary key into entityid.
 * Changing the entity object clears both fields, and the projectorg lookup is limited the same way
 * as in the similar-project form.
 */
package kd.pmc.pmpd.formplugin.base.project;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.control.Control;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.org.api.IOrgService;
import kd.bos.orm.query.QFilter;
import kd.bos.service.ServiceFactory;

public class SmlarProjectRecsEditPlugin extends AbstractFormPlugin implements BeforeF7SelectListener {
    private static final String  BOS_ENTITYOBJECT = "bos_entityobject";
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // The "entityno" key is also the action id that closedCallBack matches.
        addClickListeners(new String[]{"entityno"});
        BasedataEdit projectCotl=(BasedataEdit)this.getView().getControl("projectorg");
        projectCotl.addBeforeF7SelectListener(this);
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        IDataEntityProperty dataEntityProperty = e.getProperty();
        String  propertyName=dataEntityProperty == null ? null : dataEntityProperty.getName();
        if (StringUtils.isEmpty(propertyName)) {
            return;
        }
        if (StringUtils.equals(propertyName,"entityobject")){
            // Both fields are cleared in init mode because the record they name belongs to the
            // previous entity; updateView then pushes the cleared cells to the view.
            this.getModel().beginInit();
            this.getModel().setValue("entityno",null);
            this.getModel().setValue("entityid",null);
            this.getModel().endInit();
            this.getView().updateView("entityno");
            this.getView().updateView("entityid");
        }
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent e) {
        Control source= (Control) e.getSource();
        String sourceKey = source.getKey();
        // Organizations are limited to the ids from getAllOrg for "ProjectManageSchemeDefault",
        // with subordinate organizations included in the list.
        if (StringUtils.equals("projectorg",sourceKey)){
            ListShowParameter param = (ListShowParameter) e.getFormShowParameter();
            param.setCustomParam("isIncludeAllSub",Boolean.TRUE);
            IOrgService orgService = (IOrgService) ServiceFactory.getService(IOrgService.class);
            List<Long> orgIds = orgService.getAllOrg("ProjectManageSchemeDefault");
            QFilter qfilter=new QFilter("id","in",orgIds);
            param.getListFilterParameter().getQFilters().add(qfilter);
        }
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control source = (Control) evt.getSource();
        IDataModel model = this.getModel();
        if (StringUtils.equals(source.getKey(), "entityno")) {
            DynamicObject entityObject = (DynamicObject) model.getValue("entityobject");
            // The record list depends on the entity object, so an empty entity object shows a tip
            // and opens nothing.
            if (entityObject == null) {
                this.getView().showTipNotification(ResManager.loadKDString("请先填写实体对象。", "SmlarProjectRecsEditPlugin_0", "mmc-pmpd-formplugin", new Object[0]));
            }else{
                showBillList(entityObject,"entityno");
            }
        }
    }

    private void showBillList(DynamicObject entityObject, String sourceKey) {
        // The entity object's primary key is used as the list's form id.
        String entityNumber = (String)entityObject.getPkValue();
        ListShowParameter showParameter = ShowFormHelper.createShowListForm(entityNumber, false);
        CloseCallBack closeCallBack = new CloseCallBack(this, sourceKey);
        showParameter.setCloseCallBack(closeCallBack);
        String modelType = entityObject.getString("modeltype");
        // Entities whose model type is not "BillFormModel" are filtered on status "C" and enable
        // true; bill forms are filtered on billstatus "C". In both cases setQFilters replaces the
        // list's filter list.
        if (!StringUtils.equalsIgnoreCase(modelType, "BillFormModel")) {
            QFilter auditFilter = new QFilter("status", "=", "C");
            QFilter enableFilter = new QFilter("enable", "=", Boolean.TRUE);
            showParameter.getListFilterParameter().setQFilters(Arrays.asList(enableFilter, auditFilter));
        } else {
            QFilter auditFilter = new QFilter("billstatus", "=", "C");
            List<QFilter> qfilters = new ArrayList<>();
            qfilters.add(auditFilter);
            showParameter.getListFilterParameter().setQFilters(qfilters);
        }
        this.getView().showForm(showParameter);
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        // Action ids are matched ignoring case; an empty or null selection leaves both fields
        // unchanged.
        if(e!=null&& StringUtils.equalsIgnoreCase("entityno",e.getActionId())) {
            ListSelectedRowCollection rows = (ListSelectedRowCollection)e.getReturnData();
            if (rows != null && !rows.isEmpty()) {
                // Only the first selected row is used; its number is preferred, and the bill
                // number is used when the number is empty.
                String number = rows.get(0).getNumber();
                if (StringUtils.isNotEmpty(number)) {
                    this.getModel().setValue("entityno", number);
                } else {
                    this.getModel().setValue("entityno", rows.get(0).getBillNo());
                }
                // The record's primary key is stored alongside, so entityid always comes from the
                // same row as entityno.
                this.getModel().setValue("entityid", rows.get(0).getPrimaryKeyValue());

            }
        }
    }
}
