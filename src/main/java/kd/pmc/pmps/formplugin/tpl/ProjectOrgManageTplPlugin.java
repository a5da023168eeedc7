/*
 * Limits the org basedata field of a bill form to the organizations the current user may manage.
 * registerListener attaches this plugin as the field's F7 listener. beforeF7Select then sets the
 * helper's QFilter on the selection list, and other fields pass through unchanged.
 */
package kd.pmc.pmps.formplugin.tpl;

import java.util.EventObject;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.pmc.pmps.business.common.ProjectOrgManageTplHelper;

/**
 * @Description 注册监听器
 */
 
public class ProjectOrgManageTplPlugin extends AbstractBillPlugIn implements BeforeF7SelectListener {
    public static final String KEY_ORG = "org";
    public static final String KEY_ID = "id";
    private static final String CACHE_INITPAGE = "cache_initpage";

    // 监听
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // 选择事件
        BasedataEdit manageOrg = (BasedataEdit) this.getView().getControl(KEY_ORG);
        if (StringUtils.isNotBlank(manageOrg))
            manageOrg.addBeforeF7SelectListener(this);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent evt) {
        QFilter qfilter = null;
        // The switch keys on the property name, so any other field routed to this listener gets no
        // filter.
        String sourceID = evt.getProperty().getName();
        // The cast requires the F7 to open as a list.
        ListShowParameter showParameter = (ListShowParameter) evt.getFormShowParameter(); // 显示形态
        switch (sourceID) {
            case KEY_ORG:
                // 获取可维护计划组织范围
                qfilter = ProjectOrgManageTplHelper.getAllManageOrgFilter();
                break;
            default:
                break;
        }
        // qfilter stays null for any field other than org, which leaves the list filter untouched.
        if (qfilter != null)
            showParameter.getListFilterParameter().setFilter(qfilter);
    }

}
