/*
 * List plugin for clue records that controls who may open the list and which rows they see. It
 * checks toolbar actions against the selected rows and performs business-manager and sales-org
 * assignment through a single-select picker. preOpenForm rejects users without the clue-manager
 * function permission. setFilter narrows the rows for users whose pmps_cluemanagerorg group is not
 * administrator. beforeItemClick can cancel a click before itemClick runs. itemClick opens a chat
 * with the clue's creator or opens the picker, and the picker's close returns to closedCallBack
 * under the same action id. closedCallBack writes the chosen value and the status pair to each
 * selected clue whose status allows it, and to its claimed copy.
 */
package kd.pmc.pmps.formplugin.basedata;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.Iterator;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.ShowType;
import kd.bos.form.control.Toolbar;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.BillList;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.pmc.pmps.formplugin.common.YzjContextCommonPlugin;
import kd.pmc.pmps.util.ClueManagerOrgUtils;

/**
 * 线索管理插件
 */
public class ClueManagePlugin extends AbstractListPlugin {

    @Override
    public void preOpenForm(PreOpenFormEventArgs e) {
        FormShowParameter showParameter = (FormShowParameter) e.getSource();
        showParameter.setListentimerElapsed(true);
        // 获取登录用户
        RequestContext requestContext = RequestContext.get();
        long userId = requestContext.getCurrUserId();
        // 判断功能权限
        if (!ClueManagerOrgUtils.checkFunctionPermission(userId)) {
            e.setCancel(true);
            e.setCancelMessage(ResManager.loadKDString("无“线索管理员”查看权，请联系管理员。", "ClueManagePlugin_0", "mmc-pmpd-formplugin"));
        }
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // The toolbar must have this plugin as its click listener for beforeItemClick and
        // itemClick to receive its buttons.
        Toolbar tbmain = this.getView().getControl("toolbarap");
        tbmain.addItemClickListener(this);
    }


    @Override
    public void beforeItemClick(BeforeItemClickEvent evt) {
        super.beforeItemClick(evt);
        String operateKey = evt.getOperationKey();

        BillList control = this.getControl("billlistap");
        ListSelectedRowCollection selectedRows = control.getSelectedRows();

        // The keys are held with a comma on each side and matched as ","+key+",". This way only
        // whole keys match: "sure" finds ",sure," but is not matched by the ",unsure," entry.
        StringBuilder buffer = new StringBuilder(",");
        buffer.append("assignmanager,");
        buffer.append("assignorg,");
        buffer.append("cooperation,");
        buffer.append("sure,");
        buffer.append("unsure,");
        buffer.append("openon,");
        buffer.append("invalidclue,");
        buffer.append("unaudit,");

        if(selectedRows.isEmpty() && buffer.toString().contains("," + operateKey + ",")){
            this.getView().showTipNotification(ResManager.loadKDString("请选择要执行的数据。", "ClueManagePlugin_1", "mmc-pmpd-formplugin"), 3000);
            evt.setCancel(true);
            return;
        }

        // Cooperation is limited to exactly one row because itemClick reads only the first
        // selected row.
        if (StringUtils.equals("cooperation", operateKey) && selectedRows.size() != 1) {
            this.getView().showTipNotification(ResManager.loadKDString("只支持单行线索沟通，请重新选择数据。", "ClueManagePlugin_2", "mmc-pmpd-formplugin"), 3000);
            evt.setCancel(true);
            return;
        }

        // Reloads status, bill number and speciallogo for the selected primary keys, so the checks
        // use stored values rather than the grid's cells.
        List<Object> pks = selectedRows.stream().map(ListSelectedRow::getPrimaryKeyValue).collect(Collectors.toList());
        DynamicObjectCollection clueManageObjs = QueryServiceHelper.query("pmps_clue", "id,billno,cluestatus,speciallogo", new QFilter[]{new QFilter("id", "in", pks)});

        Iterator<DynamicObject> iterator = clueManageObjs.iterator();
        // The status is checked as a substring of this text, so "2" and "3" pass and a status such
        // as "1" fails.
        String assignAllowStatus = "2,3";
        // 待提示信息
        List<String> tips = new ArrayList<>();
        while (iterator.hasNext()) {
            DynamicObject clueManageObj = iterator.next();
            if (null == clueManageObj) {
                continue;
            }
            String clueStatusObj = clueManageObj.getString("cluestatus");
            boolean speciallogo = clueManageObj.getBoolean("speciallogo");
            String billNo = clueManageObj.getString("billno");
            // 线索状态为待分配、已分配可以分配销售组织、商机经理
            if ((StringUtils.equals("assignmanager", operateKey) || StringUtils.equals("assignorg", operateKey)) && !assignAllowStatus.contains(clueStatusObj)) {
                tips.add(String.format(ResManager.loadKDString("%s：分配“销售组织”或“商机经理”需“线索状态”为待分配或已分配。", "ClueManagePlugin_3", "mmc-pmpd-formplugin"), billNo));
                continue;
            } else if (StringUtils.equals("assignmanager", operateKey) && speciallogo) {
                tips.add(String.format(ResManager.loadKDString("%s：该线索为登记人专有，不能分配“商机经理”。", "ClueManagePlugin_4", "mmc-pmpd-formplugin"), billNo));
            }
        }
        // 是否需要阻断操作
        if (!tips.isEmpty()) {
            for (String tip : tips) {
                this.getView().showTipNotification(tip, 5000);
                evt.setCancel(true);
            }
        }
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String operateKey = evt.getOperationKey();
        // 列表选中行数据
        BillList control = this.getControl("billlistap");
        ListSelectedRowCollection selectedRows = control.getSelectedRows();
        if (StringUtils.equals("cooperation", operateKey)) {
            // beforeItemClick has already cancelled cooperation unless exactly one row is
            // selected, so index 0 exists here.
            ListSelectedRow listSelectedRow = selectedRows.get(0);

            Object clueBilNo = listSelectedRow.getBillNo();
            QFilter filter = new QFilter("billno", "=", clueBilNo);
            DynamicObject clueManageObj = BusinessDataServiceHelper.loadSingle("pmps_clue", "creator", new QFilter[]{filter});

            Object creator = clueManageObj.get("creator");
            if (null != creator) {
                // The creator's primary key becomes a one-element id list. The helper is given
                // this view before chatYZJ is called.
                long managernumber = Long.parseLong(((DynamicObject) creator).getPkValue().toString());
                // 打开云之家界面
                List<Long> lstUserId = new ArrayList<>();
                lstUserId.add(managernumber);
                YzjContextCommonPlugin yp = new YzjContextCommonPlugin();
                yp.setView(this.getView());
                yp.chatYZJ(lstUserId);
            }

        }
        // This only opens the picker. The actual assignment happens in closedCallBack once the
        // picker closes.
        if (StringUtils.equals("assignmanager", operateKey) || StringUtils.equals("assignorg", operateKey)) {
            // 分配商机经理或销售组织
            assignManagerOrOrg(operateKey);
        }
        // 刷新列表
        BillList grid = this.getView().getControl("billlistap");
        // The grid is reloaded after every toolbar click, whichever branch ran.
        grid.refresh();
    }

    /**
     * 分配商机经理或分配销售组织
     *
     * @param operateKey 操作标识
     */
    private void assignManagerOrOrg(String operateKey) {
        // Stays null for any other key, in which case no form is shown.
        ListShowParameter listShowParameter = null;
        // 分配销售组织
        if (StringUtils.equals("assignorg", operateKey)) {
            // Opens a modal org list, filtered to rows with fissale = "1" and limited to one
            // selection. The callback id matches the action key, so closedCallBack can tell the
            // two pickers apart.
            listShowParameter = ShowFormHelper.createShowListForm("bos_org", true);
            listShowParameter.getOpenStyle().setShowType(ShowType.Modal);
            ListFilterParameter filterParam = new ListFilterParameter();
            QFilter fissale = new QFilter("fissale", "=", "1");
            filterParam.getQFilters().add(fissale);
            listShowParameter.setListFilterParameter(filterParam);
            listShowParameter.setCloseCallBack(new CloseCallBack(this, "assignorg"));
            listShowParameter.setMultiSelect(false);
        }
        // 分配商机经理
        else if (StringUtils.equals("assignmanager", operateKey)) {
            // Opens the user list filtered to the ids from ClueManagerOrgUtils, with one selection
            // allowed, under the business-manager caption.
            listShowParameter = ShowFormHelper.createShowListForm("bos_user", true);
            listShowParameter.setCloseCallBack(new CloseCallBack(this, "assignmanager"));
            listShowParameter.setCaption(ResManager.loadKDString("商机管理员", "ClueManagePlugin_5", "mmc-pmpd-formplugin"));
            QFilter filter = new QFilter("id", "in", ClueManagerOrgUtils.getClueManagerOrgUser());
            listShowParameter.getListFilterParameter().getQFilters().add(filter);
            listShowParameter.setMultiSelect(false);
            listShowParameter.setCustomParam("isIncludeAllSub", Boolean.TRUE);
        }
        if (null != listShowParameter) {
            this.getView().showForm(listShowParameter);
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        if (StringUtils.equals("assignorg", closedCallBackEvent.getActionId()) || StringUtils.equals("assignmanager", closedCallBackEvent.getActionId())) {
            Object returnData = closedCallBackEvent.getReturnData();
            // Null return data means the picker was closed without a choice, so nothing is
            // changed.
            if (returnData == null) {
                return;
            }
            BillList billList = this.getControl("billlistap");
            // The grid selection is read again here, so the rows updated are those selected when
            // the picker closes.
            ListSelectedRowCollection selectedRows = billList.getSelectedRows();
            String assignAllowStatus = "2,3";
            // 更新线索单据的商机经理或销售组织
            for (ListSelectedRow listSelectedRow : selectedRows) {
                String billNo = listSelectedRow.getBillNo();
                QFilter qFilter = new QFilter("billno", "=", billNo);
                // 线索管理
                DynamicObject clueManageObj = BusinessDataServiceHelper.loadSingle("pmps_clue", "businessmanager, saleorg, speciallogo, precluestatus, cluestatus", new QFilter[]{qFilter});
                // 线索领取
                DynamicObject clueGetObj = BusinessDataServiceHelper.loadSingle("pmps_clueget", "speciallogo, precluestatus, cluestatus", new QFilter[]{qFilter});
                // A clue that nobody has claimed yet is judged and updated by itself.
                DynamicObject statusObj = clueGetObj != null ? clueGetObj : clueManageObj;

                Object clueStatusObj = statusObj.get("cluestatus");
                // Status is taken from the claimed copy when one exists. Rows outside "2,3" are
                // skipped without a message, because beforeItemClick has already warned about
                // them.
                if (!assignAllowStatus.contains(clueStatusObj.toString())) {
                    continue;
                }

                if (StringUtils.equals("assignorg", closedCallBackEvent.getActionId())) {
                    // Only the first returned row is used, matching the single-select picker. The
                    // full org object is loaded by its primary key.
                    clueManageObj.set("saleorg", BusinessDataServiceHelper.loadSingle(((ListSelectedRowCollection) returnData).get(0).getPrimaryKeyValue(), "bos_org"));
                }
                else if (StringUtils.equals("assignmanager", closedCallBackEvent.getActionId())) {
                    // A speciallogo clue keeps its current business manager, but its status is
                    // still recomputed and saved below.
                    if (!statusObj.getBoolean("speciallogo")) {
                        clueManageObj.set("businessmanager", BusinessDataServiceHelper.loadSingle(((ListSelectedRowCollection) returnData).get(0).getPrimaryKeyValue(), "bos_user"));
                    }
                }

                // 获取商机经理字段值、销售组织字段值
                Object businessManagerObj = clueManageObj.get("businessmanager");
                Object saleOrgObj = clueManageObj.get("saleorg");

                // Same rule as the clue form: with both manager and org present the pair becomes
                // 2/3, otherwise 3/2. For example, assigning an org to a clue that already has a
                // manager moves it to cluestatus 3.
                if (businessManagerObj != null && saleOrgObj != null) {
                    // 如果商机经理和销售组织都有值，线索状态为已分配
                    statusObj.set("precluestatus", "2");
                    statusObj.set("cluestatus", "3");

                    clueManageObj.set("precluestatus","2");
                    clueManageObj.set("cluestatus","3");
                } else {
                    // 如果商机经理或销售组织为空，线索状态为待分配
                    statusObj.set("precluestatus", "3");
                    statusObj.set("cluestatus", "2");

                    clueManageObj.set("precluestatus","3");
                    clueManageObj.set("cluestatus","2");
                }
                // The claimed copy is saved before the clue, each row on its own, so rows handled
                // before a failure stay saved.
                SaveServiceHelper.update(statusObj);
                SaveServiceHelper.update(clueManageObj);
            }

            // 刷新列表界面
            BillList list = this.getView().getControl("billlistap");
            // The list is reloaded through the refresh operation so the new statuses appear before
            // the success message.
            this.getView().invokeOperation("refresh");
            this.getView().showSuccessNotification(ResManager.loadKDString("操作成功。", "ClueManagePlugin_6", "mmc-pmpd-formplugin"));
        }
    }

    @Override
    public void setFilter(SetFilterEvent e) {
        super.setFilter(e);
        // 获取当前用户
        RequestContext requestContext = RequestContext.get();
        // The user id string is parsed to a long for the filters.
        long userId = Long.parseLong(requestContext.getUserId());
        // 查询列表过滤条件-商机经理、线索管理员
        QFilter managernumber = new QFilter("managernumber", "=", userId);
        QFilter businessmanager = new QFilter("businessmanager", "=", userId);
        DynamicObject manager = BusinessDataServiceHelper.loadSingle("pmps_cluemanagerorg", "group", new QFilter[]{managernumber});
        // A user with no clue-manager-org entry gets no extra filter.
        if (manager == null) {
            return;
        }
        DynamicObject group = (DynamicObject) manager.get("group");
        String groupNumber = group.getString("number");
        // Administrators see every row. Everyone else sees rows where they are the business
        // manager or where cluemanager is their own manager-org entry, since the two filters are
        // OR-ed.
        if (!StringUtils.equals("administrator", groupNumber)) {
            // 非超级管理员只能查看商机经理为当前用户或线索管理员为其本人的线索
            QFilter clueManageId = new QFilter("cluemanager", "=", manager.getPkValue());
            businessmanager.or(clueManageId);
            e.getQFilters().add(businessmanager);
        }
    }
}
