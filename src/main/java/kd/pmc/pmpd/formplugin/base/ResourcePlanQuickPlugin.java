/*
 * Adds a quick-define button to the resource plan list that opens the quick-definition dialog as a
 * modal form. Before opening, it checks permission and passes the selected main organization when
 * exactly one is chosen. It also passes the version id, the version's bracketed number and the
 * list's bill form id as custom parameters. A version that no longer exists stops the action with
 * an error. When the dialog closes under the resourceQuick action, the list is refreshed.
 */
package kd.pmc.pmpd.formplugin.base;

import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.control.Toolbar;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.list.ListShowParameter;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.pmc.pmpd.common.util.WorkBenchUtil;

import org.apache.commons.lang3.StringUtils;

/**
 * @description 项目里快速定义人员信息 弹框
 */
public class ResourcePlanQuickPlugin extends AbstractListPlugin
{

    private static final String BAR_FASTDEFINED = "fastdefined";
    private static final String FORM_ID = "pmpd_resource_qdefine";

    @Override
    public void registerListener(EventObject e)
    {
        super.registerListener(e);
        Toolbar bar = (Toolbar)this.getControl("toolbarap");
        // Registering this plugin as the toolbar's listener is what routes button clicks to
        // itemClick.
        bar.addItemClickListener(this);
    }

    @Override
    public void itemClick(ItemClickEvent evt)
    {
        // 弹出 快速定义界面
        if (StringUtils.equals(evt.getItemKey(), BAR_FASTDEFINED))
        {
            //权限校验
            boolean hasPermiss = WorkBenchUtil.checkPermission(getView(), "47156aff000000ac");
            // A failed permission check ends the click without opening the dialog.
            if (!hasPermiss) {
                return;
            }
            Map<String, Object> para = new HashMap<>();
            para.put("formId", "pmpd_resourceplan_fd");
            FormShowParameter showParameter = FormShowParameter.createFormShowParameter(para);
            CloseCallBack callback = new CloseCallBack(this, "FastDefinded");
            showParameter.setCloseCallBack(callback);
            showParameter.getOpenStyle().setShowType(ShowType.Modal);

            IFormView view = getView();
            if (view instanceof ListView)
            {
                ListView listView = (ListView)view;

                // 仅选中一个主组织时传给快速定义界面
                List<Long> selectedMainOrgIds = listView.getSelectedMainOrgIds();
                // With zero or several main orgs selected, no org id is passed to the dialog.
                if (selectedMainOrgIds != null && selectedMainOrgIds.size() == 1)
                {
                    showParameter.setCustomParam("SELECT_ORG_ID", String.valueOf(selectedMainOrgIds.get(0)));
                }
            }

            String versionId = (String)getView().getFormShowParameter().getCustomParam("versionId");
            String versionNumber = null;
            if (kd.bos.dataentity.utils.StringUtils.isNotBlank(versionId)) {
                DynamicObject dynamicObject = QueryServiceHelper.queryOne("mpdm_gantt_version", "number", new QFilter[] {
                    new QFilter("id", "=", Long.parseLong(versionId))
                });
                if (Objects.isNull(dynamicObject)) {
                    getView().showErrorNotification(ResManager.loadKDString("当前版本已删除，无法快速定义。", "ResourcePlanQuickPlugin_1", "mmc-pmpd-formplugin"));
                    return;
                }
                // For example, a version numbered V3 gives (V3), which the edit dialog appends to
                // its generated bill number.
                versionNumber = "(".concat(dynamicObject.getString("number")).concat(")");
            }

            ListShowParameter formShowParameter = (ListShowParameter)getView().getFormShowParameter();
            String billFormId = formShowParameter.getBillFormId();
            // versionId and versionNumber stay null when the list was not opened for a version.
            showParameter.setCustomParam("versionId", versionId);
            showParameter.setCustomParam("versionNumber", versionNumber);
            showParameter.setCustomParam("billFormTag", billFormId);

            // This callback replaces the one set earlier, so the close arrives with action id
            // resourceQuick, the id closedCallBack checks.
            showParameter.setCloseCallBack(new CloseCallBack(this, "resourceQuick"));
            view.showForm(showParameter);
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent evt)
    {
        // A close under any other action id leaves the list as it is.
        if (StringUtils.equals(evt.getActionId(), "resourceQuick"))
        {
            getView().invokeOperation("refresh");
        }
    }

}
