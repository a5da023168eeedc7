/*
 * Restricts the business F7 picker of an offer plan form with a shared filter and, on save or
 * submit, blocks a plan number that another plan in the same management organization already uses.
 * registerListener attaches the plugin to the business field so that beforeF7Select can set the
 * picker's filter.
 */
package kd.pmc.pmps.formplugin.businessoffer;

import java.util.EventObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.pmc.pmps.business.common.CommonUtils;

public class BusinessOfferPlanFormPlugin extends AbstractFormPlugin implements BeforeF7SelectListener {

    @Override
    public void registerListener(final EventObject e) {
        final BasedataEdit businessno = this.getView().getControl("businessno");
        businessno.addBeforeF7SelectListener(this);
    }

    @Override
    public void beforeF7Select(final BeforeF7SelectEvent event) {

        QFilter qfilter = null;
        final String sourceID = event.getProperty().getName();
        final ListShowParameter showParameter = (ListShowParameter) event.getFormShowParameter();

        // Only the business field is filtered; other properties keep the picker's default filter.
        switch (sourceID) {
            case ("businessno"):
                qfilter = CommonUtils.getBusinessNoData();
                break;
            default:
                break;

        }
        if (qfilter != null) {
            showParameter.getListFilterParameter().setFilter(qfilter);
        }

    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        // 编号唯一性校验
        AbstractOperate operate = (AbstractOperate) args.getSource();
        String oprKey = operate.getOperateKey();
        // The check runs only for save and submit, and is skipped when no management organization
        // is set.
        if (oprKey.equals("save") || oprKey.equals("submit")) {
            DynamicObject mobj = (DynamicObject) this.getModel().getValue("manageorg");
            if (mobj == null) {
                return;
            }
            QFilter filter = new QFilter("number", "=", this.getModel().getValue("number"));
            QFilter filter1 = new QFilter("manageorg", "=", mobj.get("id"));
            filter.and(filter1);
            Long sid = this.getModel().getDataEntity().getLong("id");
            // Only the first match is compared: if its id equals the current bill's id it is the
            // bill itself and is allowed, otherwise the number is taken, so a tip is shown and the
            // operation is cancelled.
            DynamicObject[] obj = BusinessDataServiceHelper.load("pmps_businessofferplan", "id", filter.toArray());
            if (obj.length > 0) {
                if (sid.longValue() != obj[0].getLong("id")) {
                    this.getView()
                            .showTipNotification(ResManager.loadKDString("在同一项目组织内报价方案号不可重复。",
                                    "BusinessOfferPlanFormPlugin_0", "mmc-pmpd-formplugin", new Object[0]));
                    args.setCancel(true);
                }
            }
        }
    }
}
