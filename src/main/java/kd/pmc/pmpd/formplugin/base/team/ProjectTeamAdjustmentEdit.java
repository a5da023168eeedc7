/*
 * Lets a user adjust which resources belong to one team of a project team bill, and then writes
 * the changes back. Opening the form takes a data mutex on the bill id passed as the custom
 * parameter teamId. It then loads the bill header and its team list, and fills two grids:
 * entryentity holds resources not on the selected team, and addentryentity holds that team's
 * current members. The addnode and delnode operations move selected rows between the grids, and
 * changing teamname rebuilds both. On save the bill must be audited; member rows are then marked
 * left or added, the records returned by ProjectTeamUtils.copyToEnterpriseHmResPo are saved in
 * batches, and the bill itself is saved.
 */
package kd.pmc.pmpd.formplugin.base.team;

import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mutex.MutexFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.pmc.pmbd.common.util.CommonUtils;
import kd.pmc.pmpd.common.enums.ProjectTeamEnum;
import kd.pmc.pmpd.common.util.ProjectTeamUtils;

/**
 * @description: 项目团队调整
 */
public class ProjectTeamAdjustmentEdit extends AbstractFormPlugin implements RowClickEventListener {
    /**
     * Serves both as the page cache key that holds the locked bill id and as the mutex group
     * passed to require and release.
     */
    private static String GROUPID = "EDIT";
    private final static Log logger = LogFactory.getLog(ProjectTeamAdjustmentEdit.class);
    /**
     * Releases the lock only when setLock cached a bill id, so a page that never obtained the lock
     * releases nothing.
     */
    @Override
    public void pageRelease(EventObject e) {
        super.pageRelease(e);
        if (this.getPageCache().get(GROUPID)!=null) {
            String oldId = this.getPageCache().get(GROUPID);
            MutexFactory.createDataMutex().release(oldId, "pmpd_projectteam_adjm", GROUPID);
        }
    }

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        Map<String, Object> paramsMap= getView().getFormShowParameter().getCustomParams();
        // Without a teamId parameter nothing is locked or loaded, and the form binds empty.
        if(paramsMap.get("teamId")!=null){
            String id = paramsMap.get("teamId").toString();
            // The lock is attempted before loading, so a bill locked elsewhere still loads, but
            // with its save toolbar item disabled by setLock.
            this.setLock(id);
            initData(Long.parseLong(id));
        }
    }
    @Override
    public void propertyChanged(PropertyChangedArgs event) {
        // A null event is ignored before the parent handler runs, and events whose property has a
        // blank name are ignored after it.
        if(event == null){
            return;
        }
        super.propertyChanged(event);
        IDataEntityProperty dataEntityProperty = event.getProperty();
        String propertyName = dataEntityProperty == null?null:dataEntityProperty.getName();
        if(StringUtils.isBlank(propertyName)){
            return;
        }
        ChangeData[] changeDatas = event.getChangeSet();
        // Each changed row is handled separately by the private overload, with the same property
        // name.
        for(ChangeData changeData:changeDatas){
            this.propertyChanged(changeData,propertyName);
        }
    }
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs e) {
        super.beforeDoOperation(e);
        FormOperate formOperate = (FormOperate)e.getSource();
        String operateKey = formOperate.getOperateKey();
        if(StringUtils.equals(operateKey,"addnode")){
            EntryGrid entryGrid=getView().getControl("entryentity");
            // With no rows selected, the operation is cancelled and a tip is shown.
            if(entryGrid.getSelectRows().length==0){
                getView().showTipNotification(ResManager.loadKDString("请先选中“项目人力资源”，再进行添加。","ProjectTeamAdjustmentEdit_0",
                        "mmc-pmpd-formplugin"));
                e.setCancel(true);
            }
            // Removes the selected rows from the available grid and re-creates them as member
            // rows.
            addNode(entryGrid.getSelectRows());
        }else if(StringUtils.equals(operateKey,"delnode")){
            EntryGrid entryGrid=getView().getControl("addentryentity");
            if(entryGrid.getSelectRows().length==0){
                getView().showTipNotification(ResManager.loadKDString("请先选中“团队成员”，再进行移除。","ProjectTeamAdjustmentEdit_1",
                        "mmc-pmpd-formplugin"));
                e.setCancel(true);
            }
            // Mirrors addnode: the selected member rows go back to the available grid.
            delNode(entryGrid.getSelectRows());
        }else if(StringUtils.equals(operateKey,"save")){
            save(e);
        }
    }
    /**
     *  保存
     * @param e
     */
    private void save(BeforeDoOperationEventArgs e) {
        // teamname holds the selected team entry id as a string, and id holds the bill id set by
        // initData; both are parsed as longs later.
        String teamId = (String) getModel().getValue("teamname");
        String id = (String) getModel().getValue("id");
        DynamicObjectCollection teamColl = getModel().getEntryEntity("addentryentity");//展示的项目团队表
        DynamicObject projectTeamObj = ProjectTeamUtils.getProjectTeam(Long.valueOf(id));
        // Save is refused only when the cache holds a lock for a different bill id; when setLock
        // did not get the lock, the save toolbar item was already disabled.
        if(this.getPageCache().get(GROUPID)!=null && !id.equals(this.getPageCache().get(GROUPID))){
            getView().showTipNotification(ResManager.loadKDString("其他用户正在编辑，无法保存。","ProjectTeamAdjustmentEdit_2",
                    "mmc-pmpd-formplugin"), 3000);
            e.setCancel(true);
            return;
        }
        if(projectTeamObj!=null){
            // Only an audited bill may be adjusted; otherwise save is cancelled and nothing is
            // written.
            if(!ProjectTeamEnum.AUDIT.getValue().equals(projectTeamObj.getString("billstatus"))){
                getView().showTipNotification(ResManager.loadKDString("请先审核该单据，再进行团队调整。","ProjectTeamAdjustmentEdit_3",
                        "mmc-pmpd-formplugin"), 3000);
                e.setCancel(true);
            }else{
                updateProjectTeamObj(projectTeamObj,teamId,teamColl);
            }
        }
    }

    /**
     *  更新项目团队
     * @param projectTeamObj
     * @param teamId
     * @param teamColl
     */
    private void updateProjectTeamObj(DynamicObject projectTeamObj, String teamId,DynamicObjectCollection teamColl) {
        // Builds the new membership of the selected team from the addentryentity rows, and
        // rebuilds detail maps for every active member of the bill before saving. Example: team
        // 101 holds A and B as added, and the grid shows A and C. A is matched and its ismain and
        // role are synced; B is marked left with today's leaveteamdata; C is appended as a new
        // added member. The detail list then holds A and C for team 101, plus the active members
        // of the other teams.
        DynamicObjectCollection dynColl=projectTeamObj.getDynamicObjectCollection("entryentity");//原项目团队的人
        DynamicObjectCollection  userDynColl =null;
        Date date=new Date();
        Set<Long> userSet=new HashSet<>(16);
        Map<String,Map<String,Object>> productTeamDetailsMap=new HashMap<>(16);
        Long id=projectTeamObj.getLong("id");
        // This is the same entry collection as dynColl. The first pass records every added member
        // of every team, keyed by team entry id and resource id concatenated, so team 12 and
        // resource 345 give "12345".
        DynamicObjectCollection teamDynamicObjectColl =projectTeamObj.getDynamicObjectCollection("entryentity");
        for(DynamicObject teamObj:teamDynamicObjectColl){
            DynamicObjectCollection teamUserRowsObjs = teamObj.getDynamicObjectCollection("subentryentity");
            for(DynamicObject teamUserRow:teamUserRowsObjs){
                if(ProjectTeamEnum.ADD.getValue().equals(teamUserRow.getString("memberstatus"))){
                    Map<String,Object> UsersDetailsMap=new HashMap<>(4);
                    UsersDetailsMap.put("id",id);
                    UsersDetailsMap.put("entryentity.id",teamObj.getLong("id"));
                    UsersDetailsMap.put("role",teamUserRow.getString("role.id"));
                    UsersDetailsMap.put("enterprisehmrespo",teamUserRow.getLong("enterprisehmrespo.id"));
                    UsersDetailsMap.put("addteamdata",teamUserRow.getDate("addteamdata"));
                    productTeamDetailsMap.put(teamObj.getLong("id")+""+teamUserRow.getLong("enterprisehmrespo.id"),UsersDetailsMap);
                    userSet.add(teamUserRow.getLong("enterprisehmrespo.id"));
                }
            }
        }
        if(!(dynColl==null||dynColl.isEmpty())){
            for(DynamicObject teamDyn:dynColl){
                // Only the team entry whose id matches the selected teamname is changed; members
                // of other teams keep their rows.
                if(teamDyn.getLong("id")==Long.valueOf(teamId)){
                    userDynColl=teamDyn.getDynamicObjectCollection("subentryentity");//原项目团队的人
                    for(DynamicObject user:userDynColl){
                        if(!ProjectTeamEnum.ADD.getValue().equals(user.getString("memberstatus"))){
                            continue;
                        }
                        // Searches the grid rows for the same resource as this existing added
                        // member.
                        Iterator<DynamicObject> teamIt= teamColl.iterator();
                        boolean isLeave=true;
                        while(teamIt.hasNext()){
                            DynamicObject teamUser=teamIt.next();
                            Long oldUserId=user.getLong("enterprisehmrespo.id");//原项目团队的人
                            Long newUserId=teamUser.getLong("addname.id");//展示的项目团队表
                            Long teamNameId=teamDyn.getLong("id");
                            Long projectTeamVal=Long.valueOf((String)getModel().getValue("teamname"));
                            if(oldUserId.equals(newUserId)) {
                                isLeave=false;
                                // A matched grid row is removed so that the append step below adds
                                // only resources that are new to the team.
                                teamIt.remove();
                                Boolean oldIsMain=user.getBoolean("ismain");
                                Boolean newIsMain=teamUser.getBoolean("ismain");
                                if(!oldIsMain.equals(newIsMain)){
                                    user.set("ismain",newIsMain);
                                }
                                String oldRole=user.getString("role.id");
                                String newRole=teamUser.getString("role.id");
                                // The role is copied from the grid whenever either side is null or
                                // the ids differ.
                                if(oldRole==null||newRole==null){
                                    user.set("role",teamUser.getDynamicObject("role"));
                                }else if(!oldRole.equals(newRole)){
                                    user.set("role",teamUser.getDynamicObject("role"));
                                }
                                break;
                            }
                        }
                        // An existing member that is missing from the grid is marked as left with
                        // the current time. Its key is removed so it is not carried into the
                        // detail list.
                        if(isLeave) {
                            productTeamDetailsMap.remove(Long.valueOf((String)getModel().getValue("teamname"))+""+user.getLong("enterprisehmrespo.id"));
                            user.set("memberstatus", ProjectTeamEnum.LEAVE.getValue());
                            user.set("leaveteamdata",date);
                        }
                    }
                }
            }
        }
        // Grid rows still left are new members; they get the current time as addteamdata. Nothing
        // is appended when the selected team entry was not found.
        if(!(teamColl.isEmpty()||userDynColl==null)){
            for(DynamicObject teamUser:teamColl) {
                // New sub-rows are built from the subentry type of the existing collection so they
                // fit the bill's structure.
                DynamicObject user=new DynamicObject(userDynColl.getDynamicObjectType());
                user.set("enterprisehmrespo",teamUser.getLong("addname.id"));//展示的项目团队表
                user.set("ismain",teamUser.getBoolean("ismain"));//展示的项目团队表
                user.set("addteamdata",date);
                user.set("memberstatus",ProjectTeamEnum.ADD.getValue());
                user.set("role",teamUser.getString("role.id"));//展示的项目团队表
                userDynColl.add(user);
            }
        }
        Map<Long,List<Map<String,Object>> > productMap=new HashMap<>(16);
        List<Map<String,Object>> productTeamDetailsList=new ArrayList<>(16);
        if(!(userDynColl==null||userDynColl.isEmpty())) {
            for (DynamicObject user : userDynColl) {
                // Rows with no resource (id 0) and rows not in added status are excluded from the
                // detail list.
                if(user.getLong("enterprisehmrespo.id")==0L||!ProjectTeamEnum.ADD.getValue().equals(user.getString("memberstatus"))){
                    continue;
                }
                Map<String,Object> UsersDetailsMap=new HashMap<>(4);
                UsersDetailsMap.put("id",id);
                UsersDetailsMap.put("role",user.getString("role.id"));
                UsersDetailsMap.put("enterprisehmrespo",user.getLong("enterprisehmrespo.id"));
                UsersDetailsMap.put("addteamdata",user.getDate("addteamdata"));
                UsersDetailsMap.put("entryentity.id",Long.valueOf((String)getModel().getValue("teamname")));
                // Removing the key here stops this team's member from being listed twice, once
                // from the first pass and again in the merge below.
                productTeamDetailsMap.remove(Long.valueOf((String)getModel().getValue("teamname"))+""+user.getLong("enterprisehmrespo.id"));
                productTeamDetailsList.add(UsersDetailsMap);
                userSet.add(user.getLong("enterprisehmrespo.id"));
            }
            // What remains in the map are the added members of the other teams, appended so the
            // list covers the whole bill.
            if(!productTeamDetailsMap.isEmpty()){
                for (Map.Entry<String, Map<String, Object>> dynamicObject : productTeamDetailsMap.entrySet()) {
                    productTeamDetailsList.add(dynamicObject.getValue());
                }
            }
            productMap.put(id,productTeamDetailsList);
        }
        List<DynamicObject> updateDynObjs=null;
        // productMap is filled only when the selected team still has sub-rows; otherwise no detail
        // records are produced or saved.
        if(!productMap.isEmpty()){
            updateDynObjs= ProjectTeamUtils.copyToEnterpriseHmResPo(productMap,userSet);
        }
        if(!(updateDynObjs==null||updateDynObjs.isEmpty())){
            //按每批最多5000条拆分保存
            List<List<DynamicObject>> averagelist ;
            // The number of batches is the size divided by 5000, rounded up. For example, 12001
            // objects give 2 plus 1 = 3 batches, while 10000 give exactly 2.
            int averageNum = updateDynObjs.size() % 5000 == 0?updateDynObjs.size() / 5000 : (updateDynObjs.size() / 5000) + 1;
            averagelist = ProjectTeamUtils.averageAssign(updateDynObjs, averageNum);
            for(List<DynamicObject> list : averagelist){
                DynamicObject[] dynamicObjectarr = list.toArray(new DynamicObject[list.size()]);
                SaveServiceHelper.save(dynamicObjectarr);
            }
        }
        // The bill is saved after the detail records, including the left and added status changes
        // made above.
        SaveServiceHelper.save(new DynamicObject[]{projectTeamObj});
    }

    /**
     *  移除团队成员
     * @param lines
     */
    private void delNode(int[] lines) {
        // Selected rows are deduplicated by resource id, so two selected rows for the same person
        // create one available row.
        Set<Long> userSet = new HashSet<>(16);
        for (int i : lines) {
            DynamicObject dyn = (DynamicObject) getModel().getValue("addname", i);
            userSet.add(dyn.getLong("id"));
        }
        // Rows are deleted before the new rows are created, and the ids were read first because
        // the rows disappear here.
        getModel().deleteEntryRows("addentryentity", lines);
        if(!userSet.isEmpty()) {
            // The indexes returned by batchCreateNewEntryRow are used because the available grid
            // may already contain rows.
            int[] line = getModel().batchCreateNewEntryRow("entryentity", userSet.size());
            int i = 0;
            for (Long user : userSet) {
                getModel().setValue("enterprisehmrespo", user, line[i]);
                i++;
            }
        }
    }

    /**
     *  添加团队成员
     * @param lines
     */
    private void addNode(int[] lines) {
        // Collects the resource ids of the selected available rows. The set drops duplicates
        // before the member rows are created.
        Set<Long> userSet=new HashSet<>(16);
        for(int i:lines){
            DynamicObject dyn=(DynamicObject)getModel().getValue("enterprisehmrespo",i);
            userSet.add(dyn.getLong("id"));
        }
        getModel().deleteEntryRows("entryentity", lines);
        if(!userSet.isEmpty()) {
            int[] line = getModel().batchCreateNewEntryRow("addentryentity", userSet.size());
            int i = 0;
            for (Long user : userSet) {
                getModel().setValue("addname", user, line[i]);
                // Each newly added member defaults to ismain true; the user can change this in the
                // grid before saving.
                getModel().setValue("ismain", Boolean.TRUE, line[i]);
                i++;
            }
        }
    }

    private void propertyChanged(ChangeData changeData, String propertyName) {
        Object oldObject = changeData.getOldValue();
        Object newObject = changeData.getNewValue();
        changeData.getDataEntity();
        // A change whose old and new values have the same text, ignoring case, is treated as no
        // change.
        if(oldObject!=null && newObject!=null && oldObject.toString().equalsIgnoreCase(newObject.toString())){
            return;
        }
        int rowIndex = changeData.getRowIndex();
        // Only a non-null new teamname triggers a reload; other properties are ignored here.
        if(StringUtils.equalsIgnoreCase(propertyName,"teamname")){
            if(newObject != null){
                teamNameChange();
            }
        }
    }

    /**
     *
     *  创建新增行
     */
    private  void teamNameChange(){
        // The available list is every resource from ProjectTeamUtils.getUsers minus the members of
        // the selected team, so no person appears in both grids.
        Set<Long> userSet= ProjectTeamUtils.getUsers();
        String teamId=(String) getModel().getValue("teamname");
        String id=(String) getModel().getValue("id");
        Map<Long,Map<String,Object>> teamUserMap = ProjectTeamUtils.getUserForTeam(Long.valueOf(id),Long.valueOf(teamId));
        userSet.removeAll(teamUserMap.keySet());//原有项目人力资源
        // Both grids are cleared first, which is why the fill loops below count row indexes from
        // 0.
        getModel().deleteEntryData("entryentity");
        getModel().deleteEntryData("addentryentity");
        if(!userSet.isEmpty()) {
            getModel().batchCreateNewEntryRow("entryentity", userSet.size());
            int i = 0;
            for (Long user : userSet) {
                getModel().setValue("enterprisehmrespo", user, i);
                i++;
            }
        }
        if(!teamUserMap.isEmpty()) {
            getModel().batchCreateNewEntryRow("addentryentity", teamUserMap.size());
            int i = 0;
            for (Map.Entry<Long, Map<String, Object>> user : teamUserMap.entrySet()) {
                getModel().setValue("addname", user.getKey(), i);
                // ismain and role are read from the member map under the keys used by
                // ProjectTeamUtils.getUserForTeam.
                getModel().setValue("ismain", user.getValue().get("entryentity.subentryentity.ismain"), i);
                getModel().setValue("role", user.getValue().get("entryentity.subentryentity.role.id"), i);
                i++;
            }
        }
    }
    /**
     *  页面初始化
     * @param id        项目团队id
     */
    private void initData(Long id){
        // Only the header fields and team entries needed for the form are loaded. If no bill
        // matches the id, the form stays empty.
        String selectFields= CommonUtils.getSelects(new String[]{"id","billno" ,"billname",
                "pmpdproject.id","entryentity","entryentity.teamname"});
        QFilter idsFilter =new QFilter("id","=",id);
        DynamicObject dyn=BusinessDataServiceHelper.loadSingle("pmpd_projectteam",selectFields,
                new QFilter[]{idsFilter});
        if(dyn!=null){
            getModel().setValue("id",id);
            getModel().setValue("teambillno",dyn.getString("billno"));
            getModel().setValue("teambillname",dyn.getString("billname"));
            getModel().setValue("pmpdproject",dyn.getLong("pmpdproject.id"));
            DynamicObjectCollection teamDynColl=dyn.getDynamicObjectCollection("entryentity");
            if(!(teamDynColl==null||teamDynColl.isEmpty())){
                List<ComboItem> teamInfos= this.getAllTeamInfo(teamDynColl);
                ComboEdit mulComboEdit=  this.<ComboEdit>getView().getControl("teamname");
                mulComboEdit.setComboItems(teamInfos);
                // The first team entry is selected by default, and the grids are filled by the
                // explicit call on the next line.
                this.getModel().setValue("teamname",teamDynColl.get(0).getString("id"));
                this.teamNameChange();
            }
        }
    }
    /**
     * 获取当前单据下所有的项目团队
     * @param teamDynColl
     * @return
     */
    private List<ComboItem> getAllTeamInfo(DynamicObjectCollection teamDynColl) {
        // Builds one combo item per team entry, in entry order. The caption is the team name and
        // the value is the entry id as a string, which is what save and teamNameChange parse back
        // into a long.
        List<ComboItem> teamInfos = new ArrayList<>(16);
        for(int i=0;i<teamDynColl.size();i++){
            ComboItem item = new ComboItem();
            item.setCaption(new LocaleString(teamDynColl.get(i).getString("teamname")));
            item.setValue(teamDynColl.get(i).getString("id"));
            teamInfos.add(item);
        }
        return teamInfos;
    }

    /**
     *  设置上锁
     * @param id
     */
    private void setLock(String id) {
        // Existing lock information is checked first so the user can be told who holds the lock.
        Map<String, String> lockMap = MutexFactory.createDataMutex().getLockInfo(id, "pmc", "pmpd_projectteam_adjm");
        if (lockMap == null) {
            // Only a successful require stores the bill id in the page cache. Both save and
            // pageRelease depend on that entry.
            if (MutexFactory.createDataMutex().require(id, "pmc", "pmpd_projectteam_adjm", GROUPID, true)) {
                this.getPageCache().put(GROUPID, id);
            } else {
                // When the lock cannot be taken, the form stays viewable but the save toolbar item
                // is disabled.
                getView().setEnable(false, "bar_save");
                getView().showTipNotification(ResManager.loadKDString("用户正在调整该单据，请稍后再试。","ProjectTeamAdjustmentEdit_4",
                        "mmc-pmpd-formplugin"));
            }
        } else {
            getView().setEnable(false, "bar_save");
            // The lock holder's user id is looked up to show their name. If no matching user is
            // found, the generic message is shown instead.
            String userid = lockMap.get("userid");
            QFilter filer = new QFilter("id", "=", Long.valueOf(userid));
            DynamicObject user = QueryServiceHelper.queryOne("bos_usergroup_user","id,name", new QFilter[]{filer});
            if (user != null) {
                StringBuilder sb = new StringBuilder();
                sb.append(String.format(ResManager.loadKDString("用户%s正在PC端调整该单据，请稍后再试或联系管理员。",
                        "ProjectTeamAdjustmentEdit_5","mmc-pmpd-formplugin"),user.getString("name")));
                getView().showTipNotification(sb.toString());
            } else {
                getView().showTipNotification(ResManager.loadKDString("用户正在调整该单据，请稍后再试。","ProjectTeamAdjustmentEdit_4",
                        "mmc-pmpd-formplugin"));
            }
        }
    }

}
