/*
 * Restricts the lookup list of a bill's similarprojectscheme field. Before the lookup opens, it
 * checks that the bill is already stored by querying this entity for a record with the form's
 * number. It also checks that a creating organization is filled in. If either check fails it shows
 * a tip and cancels the lookup. Otherwise the list is limited to rows whose entityobject is this
 * form's entity and whose createorg id matches the bill's creating organization.
 */
package kd.pmc.pmpd.formplugin.workinghours;

import java.util.EventObject;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.control.Control;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class SimilarProjectSchemeFilterPlugin extends AbstractBillPlugIn implements BeforeF7SelectListener {
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        BasedataEdit basedataEdit = (BasedataEdit) this.getView().getControl("similarprojectscheme");
        // The control may be missing from the form layout; in that case no listener is attached
        // and the lookup opens unfiltered.
        if(basedataEdit != null) {
            basedataEdit.addBeforeF7SelectListener(this);
        }
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent e) {
        Control source = (Control) e.getSource();
        String sourceKey = source.getKey();
        if (StringUtils.equals("similarprojectscheme", sourceKey)) {
            ListShowParameter param = (ListShowParameter) e.getFormShowParameter();
            String selectField = "id";
            // Stored status is judged by looking up a record whose number equals the form's number
            // value; when none is found the bill counts as not yet saved.
            QFilter qFilter = new QFilter("number", "=", this.getModel().getValue("number"));
            String entityName = this.getView().getEntityId();
            DynamicObject currentEntityIdObj = QueryServiceHelper.queryOne(entityName, selectField, new QFilter[]{qFilter});
            if (ObjectUtils.isEmpty(currentEntityIdObj)) {
               String str = String.format(ResManager.loadKDString("保存后才可选择相似项目方案。","SimilarProjectSchemeFilterPlugin_1", "mmc-pmpd-formplugin"));
                this.getView().showTipNotification(str);
                e.setCancel(true);
            } else {
                Object projectObj = this.getModel().getValue("createorg");
                if (projectObj == null) {
                    this.getView().showTipNotification(ResManager.loadKDString("请先填写创建组织。", "SimilarProjectSchemeFilterPlugin_2", "mmc-pmpd-formplugin"));
                    e.setCancel(true);
                    return;
                }
                // Both filters are appended to the list's existing filters, so a row must match
                // the entity and the organization together.
                qFilter = new QFilter("entityobject", "=", entityName);
                param.getListFilterParameter().getQFilters().add(qFilter);
                DynamicObject project = (DynamicObject) projectObj;
                // A creating organization without a primary key filters on id 0; otherwise the
                // key's text form is parsed as a long, so a key of 100 gives createorg.id = 100.
                Long projectPk = project.getPkValue() == null ? 0L : Long.parseLong(project.getPkValue().toString());
                qFilter = new QFilter("createorg.id", "=", projectPk);
                param.getListFilterParameter().getQFilters().add(qFilter);
            }
        }
    }
}
