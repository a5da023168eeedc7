/*
 * Drives the opportunity list. Unless the user passes the super-permission check, it shows only
 * bills the user owns or is a team member of, and it narrows the org filter to manageable orgs. A
 * flagged toolbar click goes through a one-row check, then a status check in judgeIsOpt, then
 * showForm, which opens a modal sub-form with the bill id, the opportunity person and the bill
 * field named after the button. After any operation the list reloads.
 */
package kd.pmc.pmps.formplugin.businessmanage;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.filter.FilterColumn;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.StyleCss;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.ComboItem;
import kd.bos.list.BillList;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.pmc.pmps.business.common.ProjectOrgManageTplHelper;
import kd.pmc.pmps.consts.BusinessManageButtonConst;
import kd.pmc.pmps.util.ClueManagerOrgUtils;

/**
 * @description : 商机管理列表插件
 */
public class BusinessManageListPlugin extends AbstractListPlugin {

    public static final String KEY_ORG = "org";
    public static final String KEY_NAME = "name";

    @Override
    public void registerListener(EventObject e) {
        //按钮事件监听--当前分组toolbarap
        this.addItemClickListeners("toolbarap");
    }

    @Override
    public void setFilter(SetFilterEvent e) {
        super.setFilter(e);

        // 非管理员获取对应的权限
        if (!ClueManagerOrgUtils.checkFunctionSuperPermission(RequestContext.get().getCurrUserId())) {
            // 过程为主表中商机人员为当前登录人或者 相关商机团队成员包含当前登录人
            QFilter qfilter = new QFilter("businessmid.id","=",RequestContext.get().getCurrUserId());
            qfilter.or("boteam.memberid.id","=",RequestContext.get().getCurrUserId());
            // 添加过滤条件
            e.addCustomQFilter(qfilter);
        }

    }

    /**
     * 商机管理列表查询条件过滤（组织）
     *
     * @param args：筛选面板初始化事件
     */
    @Override
    public void filterContainerInit(FilterContainerInitArgs args) {
        super.filterContainerInit(args);
        // 获取可管理组织集合
        List<Long> orgIds = ProjectOrgManageTplHelper.getAllManageOrg();
        Set<Long> mapOrgIds = new HashSet<>(orgIds);
        List<FilterColumn> filterColumnList = args.getFilterContainerInitEvent().getCommonFilterColumns();

        CommonFilterColumn col;
        String orgFldName = String.format("%s.%s", KEY_ORG, KEY_NAME);
        // Only the common filter column whose field is org.name, compared without case, is
        // changed.
        for (int i = filterColumnList.size() - 1; i >= 0; i--) {
            col = (CommonFilterColumn) filterColumnList.get(i);
            // 修改组织 选项范围
            if (StringUtils.equalsIgnoreCase(orgFldName, col.getFieldName())) {
                // 可管理组织
                List<ComboItem> items = col.getComboItems();
                // Walks the items backwards so removing one does not shift the indexes still to be
                // visited. Each combo value must be a numeric id string, since it is parsed with
                // Long.valueOf.
                for (int j = items.size() - 1; j >= 0; j--) {
                    ComboItem item = items.get(j);
                    Object itemVal = item.getValue();
                    if (!mapOrgIds.contains(Long.valueOf(itemVal.toString()))) {
                        items.remove(item);
                    }
                }
                col.setComboItems(items);
                // 移除默认组织
                if (!haveDefOrg(orgIds, col)) {
                    col.setDefaultValues(new ArrayList<Object>() {
                    });
                }
            }
        }
    }

    /**
     * Returns true as soon as one default value parses to a manageable org id, and returns false
     * when there are no default values.
     */
    private boolean haveDefOrg(List<Long> orgIds, CommonFilterColumn col) {
        List<Object> defVals = col.getDefaultValues();
        boolean haveDefOrg = false;
        for (Object defVal : defVals) {
            if (orgIds.contains(Long.valueOf(defVal.toString()))) {
                haveDefOrg = true;
                break;
            }
        }
        return haveDefOrg;
    }

    /**
     * 列表按钮点击：校验选中行后打开按钮对应的实体弹框
     *
     * @param evt：ItemClickEvent
     */
    @Override
    public void itemClick(ItemClickEvent evt) {
        String key = evt.getItemKey();
        String operationKey = evt.getOperationKey();
        // Only buttons that the flag group maps to "0" are checked here; every other click goes
        // straight to the base handling at the end.
        if (StringUtils.equals(BusinessManageButtonConst.getButtonflaggroup().get(key), "0")) {
            String entityName = "pmps_bismanage";
            BillList list = this.getView().getControl("billlistap");
            Object[] pks = list.getSelectedRows().getPrimaryKeyValues();
            // Exactly one row must be selected. Zero or several rows show a tip and return before
            // super.itemClick.
            if (pks.length == 0) {
                this.getView().showTipNotification(ResManager.loadKDString("请选择要执行的数据。", "BusinessManageListPlugin_0", "mmc-pmpd-formplugin", new Object[0]));
                return;
            }
            if (pks.length > 1) {
                this.getView().showTipNotification(ResManager.loadKDString("请勿选择多行操作。", "BusinessManageListPlugin_1", "mmc-pmpd-formplugin", new Object[0]));
                return;
            }

            // Loads the full bill for the selected id so judgeIsOpt can read its statuses and the
            // field named after the button.
            DynamicObject obj = BusinessDataServiceHelper.loadSingle(pks[0], entityName);
            judgeIsOpt(obj, key, pks);
        }
        super.itemClick(evt);
    }

    /**
     * @Description: 只有已审核并且商机状态为赢单可以操作按钮
     * @param obj：加载单例
     * @param key:按钮
     * @param pks：当前选择行主键
     * @return: void
     */
    private void judgeIsOpt(DynamicObject obj, String key, Object[] pks) {
        // buttonGroup only supplies the display name used in the refusal tip, so a key missing
        // from it puts null into the message.
        Map<String, String> buttonGroup = new HashMap<>(3);
        buttonGroup.put("tblboteam", ResManager.loadKDString("商机团队", "BusinessManageListPlugin_33", "mmc-pmpd-formplugin", new Object[0]));
        buttonGroup.put("tblcompetitorinfo", ResManager.loadKDString("竞争对手", "BusinessManageListPlugin_34", "mmc-pmpd-formplugin", new Object[0]));
        buttonGroup.put("tblcontract", ResManager.loadKDString("合同签订", "BusinessManageListPlugin_35", "mmc-pmpd-formplugin", new Object[0]));
        // The sub-form opens only when selfstatus is "9" and billstatus is "C".
        if (obj.getString("selfstatus").equals("9") && obj.getString("billstatus").equals("C")) {
          //商机团队 竞争对手 合同签订
            // 作用，使实体名和按钮名称对齐，所以按钮命名作为实体名的特征后缀拼接下
            String k = key.substring(3, key.length());
            showForm(pks[0], obj.get(k),"pmps_"+k,obj);
        } else {
            this.getView().showTipNotification(String.format(ResManager.loadKDString("单据状态是已审核且商机处于赢单状态才能进行%s操作。", "BusinessManageListPlugin_2", "mmc-pmpd-formplugin", new Object[0]), buttonGroup.get(key)));
        }
    }

    /**
     * 刷新ListView
     *
     * @param args:
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        // Reloads the whole list after every operation, so status changes appear without a manual
        // refresh.
        BillList list = this.getView().getControl("billlistap");
        //调用list.refresh()方法刷新ListView内的所有内容，整页加载
        list.refresh();
    }

    /**
     * @param pkId：局部参数
     * @param obj：局部参数
     * @param entityName：当前分组点击按钮的对应实体
     * @param object：加载的单例对象
     * @Description: 打开对应实体的弹框
     */
    private void showForm(Object pkId, Object obj, String entityName, DynamicObject object) {
        // The custom keys pkId, businessmid and obj are the ones
        // BusinessManagePlugin.beforeBindData reads. businessmid is the value at property index 0
        // of the bill's businessmid object, and the form opens modal in add-new status at 880 by
        // 480.
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId(entityName);
        showParameter.setCustomParam("pkId", pkId);
        showParameter.setCustomParam("businessmid", object.getDynamicObject("businessmid").getLong(0));
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        showParameter.setStatus(OperationStatus.ADDNEW);
        showParameter.setCustomParam("obj", obj);

        // 设置弹框尺寸
        StyleCss styleCss = new StyleCss();
        styleCss.setWidth("880");
        styleCss.setHeight("480");
        showParameter.getOpenStyle().setInlineStyleCss(styleCss);
        this.getView().showForm(showParameter);
    }

}
