/*
 * Intercepts two toolbar buttons on the project team list before they run, and requires exactly
 * one distinct selected bill for each. "teamcommunicate" gathers the selected team's members whose
 * status equals ProjectTeamEnum.ADD, maps their numbers to bos_user ids and open ids, and opens a
 * PC chat through YzjContextMenuClickPlugin. "teamadjustment" checks that the bill's billstatus is
 * 'C', then opens "pmpd_projectteam_adjm" in edit mode with the team id passed as "teamId". Either
 * button is cancelled with a tip when the selection is empty, covers several bills, or fails the
 * status check.
 */
package kd.pmc.pmpd.formplugin.base.team;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.plugin.YzjContextMenuClickPlugin;
import kd.bos.list.BillList;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.org.OrgViewServiceHelper;
import kd.pmc.pmbd.common.util.CommonUtils;
import kd.pmc.pmpd.common.enums.ProjectTeamEnum;
import kd.pmc.pmpd.common.util.ProjectTeamUtils;

/**
 * 项目团队列表
 */
public class ProjectTeamList extends AbstractListPlugin {
    /**
     *  工具栏按钮点击前处理
     * @param evt 按钮点击事件
     */
    @Override
    public void beforeItemClick(BeforeItemClickEvent evt) {
        super.beforeItemClick(evt);
        String operateKey = evt.getOperationKey();
        // The selection is read for every button, but only the two keys below are handled; other
        // buttons pass through unchanged.
        BillList control = this.getControl("billlistap");
        ListSelectedRowCollection selectedRows = control.getSelectedRows();
        if ("teamadjustment".equals(operateKey)) {
            teamAdjustment(selectedRows,evt);
        }else if ("teamcommunicate".equals(operateKey)){
            teamCommunicate(selectedRows,evt);
        }
    }

    /**
     * 团队沟通
     * @param selectedRows 选中行
     * @param evt 按钮点击事件
     */
    private void teamCommunicate(ListSelectedRowCollection selectedRows, BeforeItemClickEvent evt){
        // An empty selection shows a tip and cancels the click, so the button's operation does not
        // run.
        if (selectedRows.isEmpty()) {
            getView().showTipNotification(ResManager.loadKDString("请选择要进行团队沟通的单据。",
                    "ProjectTeamList_0", "mmc-pmpd-formplugin"), 3000);
            evt.setCancel(true);
            return;
        }
        // Keys are parsed to long and collected in a set, so several selected rows of the same
        // bill count as one.
        Set<Long> keys = new HashSet<>(1);
        for (Object key : selectedRows.getPrimaryKeyValues()) {
            keys.add(Long.parseLong(key.toString()));
        }
        // Example: selected keys 10 and 10 pass, while 10 and 11 give a set of size 2 and cancel
        // the click.
        if (keys.size() != 1) {
            // 允许单选，不允许选中多行
            getView().showTipNotification(ResManager.loadKDString("请勿选择多行操作。",
                    "ProjectTeamList_1", "mmc-pmpd-formplugin"), 3000);
            evt.setCancel(true);
            return;
        }
        //查询项目成员并获取员工编号
        DynamicObject projectTeamObj = ProjectTeamUtils.getProjectTeam(keys.iterator().next());
        // Members are nested two levels deep: each team row in "entryentity" carries its own
        // "subentryentity" of people.
        DynamicObjectCollection teamColl = projectTeamObj.getDynamicObjectCollection("entryentity");
        Set<String> userSet = new HashSet<>(16);
        if(teamColl == null || teamColl.isEmpty()){
            // Returning without cancelling leaves the click itself to proceed, but no chat is
            // opened.
            return;
        }
        for (DynamicObject team : teamColl){
            DynamicObjectCollection userDynColl = team.getDynamicObjectCollection("subentryentity");
            if(userDynColl == null || userDynColl.isEmpty()){
                continue;
            }
            for (DynamicObject userObj : userDynColl){
                // A member is kept only when its status equals the ADD value and its number is
                // non-empty. The set drops duplicates, so a person in several teams is invited
                // once.
                if (ProjectTeamEnum.ADD.getValue().equals(userObj.getString("memberstatus")) && userObj.getString("enterprisehmrespo.number") !=null && !"".equals(userObj.getString("enterprisehmrespo.number"))){
                    userSet.add(userObj.getString("enterprisehmrespo.number"));
                }
            }
        }
        if(userSet.isEmpty()){
            return;
        }
        //根据员工编号查询用户
        QFilter numberFilter = new QFilter("number", "in", userSet);
        // Numbers with no matching bos_user are dropped silently; if none match, no chat opens.
        DynamicObject[] bosUserDyns = BusinessDataServiceHelper.load("bos_user", "id", new QFilter[]{numberFilter});
        if (bosUserDyns == null || bosUserDyns.length <= 0){
            return;
        }
        //获取用户云之家id
        List<Long> UserIdList = new ArrayList<>(bosUserDyns.length);
        for (DynamicObject bosUserDyObject : bosUserDyns){
            UserIdList.add(bosUserDyObject.getLong("id"));
        }
        // Same joining as the edit form: non-empty open ids are comma-joined, and an empty one
        // triggers the administrator tip while the others are still used.
        String openId = getOpenIdString(UserIdList);
        if(StringUtils.isEmpty(openId)){
            return;
        }
        //打开云之家聊天群
        YzjContextMenuClickPlugin  yzj = new YzjContextMenuClickPlugin();
        yzj.setView(getView());
        Map<String,Object> mData = new HashMap<>();
        mData.put( "openId", openId);
        mData.put( "userName", "");
        mData.put( "chattype", "chat_pc");
        yzj.yzjInterface("createAndChat", mData);
    }

    /**
     * 获取用户的openId
     * @param lstUserId 用户ID列表
     * @return 逗号分隔的openId
     */
    private String getOpenIdString(List<Long> lstUserId)
    {
        String SuName = "";
        String phoneNumber = "";
        String Email = "";
        // Returns "" when the lookup yields nothing, and the caller treats that as "no chat".
        StringBuilder result = new StringBuilder();
        List<String> userOpenIdList = OrgViewServiceHelper.getOpenIdByUserId(lstUserId);
        if(userOpenIdList == null || userOpenIdList.isEmpty())
            return result.toString();
        boolean hasEmptyOpenId = false;
        for (String openId : userOpenIdList) {
            if (StringUtils.isEmpty(openId)) {
                hasEmptyOpenId = true;
                continue;
            }

            if (result.length() == 0) {
                result.append(openId);
            } else {
                result.append(',').append(openId);
            }
        }
        if (hasEmptyOpenId) {
            // Admin details are looked up from the first perm_admin record with admintype 1 and
            // type "10", defaulting to id 0 when none exists.
            DynamicObject[] adminIdObjects =  BusinessDataServiceHelper.load("perm_admin",
                    "user_id", new QFilter[] {
                            new QFilter("admintype", "=", 1),
                            new QFilter("type", "=", "10") });
            Long SuperAdminId = adminIdObjects.length == 0 ? 0L : adminIdObjects[0].getLong("user_id");
            String select = CommonUtils.getSelects(new String[] { "name", "phone", "email" });
            DynamicObject[] adminObjects = BusinessDataServiceHelper.load("bos_user", select, new QFilter[] { new QFilter("id",
                    "=", SuperAdminId) });
            if ((adminObjects != null) && (adminObjects.length > 0)) {
                SuName = adminObjects[0].getString("name");
                phoneNumber = adminObjects[0].getString("phone");
                Email = adminObjects[0].getString("email");
            }

            // Message text is loaded under key "ProjectTeamList_2" from
            // "bos-permission-formplugin" and shown for 3 seconds.
            String notification = String.format(ResManager.loadKDString(
                            "当前选中用户中存在用户云之家OpenID为空的，请联系管理员处理。",
                            "ProjectTeamList_2", "bos-permission-formplugin"),
                    "(");
            getView().showTipNotification(notification, 3000);
        }
        return result.toString();
    }
    /**
     * 团队调整控制
     * @param selectedRows 选中行
     * @param evt 按钮点击事件
     */
    private void teamAdjustment(ListSelectedRowCollection selectedRows, BeforeItemClickEvent evt){
        if (selectedRows.isEmpty()) {
            getView().showTipNotification(ResManager.loadKDString("请选择要进行团队沟通的单据。",
                    "ProjectTeamList_0", "mmc-pmpd-formplugin"), 3000);
            evt.setCancel(true);
            return;
        }
        // Same single-bill rule as teamCommunicate: duplicate keys collapse, and more than one
        // distinct bill cancels the click.
        Set<Long> keys = new HashSet<>(1);
        for (Object key : selectedRows.getPrimaryKeyValues()) {
            keys.add(Long.parseLong(key.toString()));
        }
        if (keys.size() != 1) {
            // 允许单选，不允许选中多行
            getView().showTipNotification(ResManager.loadKDString("请勿选择多行操作。",
                    "ProjectTeamList_1", "mmc-pmpd-formplugin"), 3000);
            evt.setCancel(true);
            return;
        }
        QFilter idsFilter = new QFilter("id", "=", keys.iterator().next());
        // The bill must exist with billstatus 'C'. Otherwise the tip asks for an audited bill and
        // the click is cancelled.
        QFilter statusFilter = new QFilter("billstatus", "=", 'C');
        boolean bool = QueryServiceHelper.exists("pmpd_projectteam", new QFilter[]{idsFilter,statusFilter});
        if (!bool){
            getView().showTipNotification(ResManager.loadKDString(
                    "请重新选择已审核的单据进行团队调整。",
                    "ProjectTeamList_7", "mmc-pmpd-formplugin"), 3000);
            evt.setCancel(true);
            return;
        }
        Map<String,Object> customParams = new HashMap<>(1);
        customParams.put("teamId",keys.iterator().next());
        // Opens the adjustment form in EDIT status with primary key 0; the selected team's id
        // reaches it only through the "teamId" custom parameter.
        CommonUtils.showLogForm("pmpd_projectteam_adjm", OperationStatus.EDIT, 0L,customParams,this.getView());
    }
}
