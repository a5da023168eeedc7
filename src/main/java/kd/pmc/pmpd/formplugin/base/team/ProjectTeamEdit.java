/*
 * Edits a project team bill whose team entry "entryentity" holds member rows in "subentryentity".
 * On registration, the plugin hooks an F7 filter on "enterprisehmrespo" that hides people already
 * active on the form. It also hooks a "communicate" hyperlink that resolves the row's person to an
 * open id and starts a chat through YzjContextMenuClickPlugin. Value changes are handled per
 * changed row. Changing "pmpdproject" asks whether to clear both entries, and confirmCallBack
 * either deletes them or writes the old project back. The write-back is marked in the page cache
 * under "projectiscallback" so that it does not prompt again.
 */
package kd.pmc.pmpd.formplugin.base.team;

import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.RowDataEntity;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.form.plugin.YzjContextMenuClickPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.org.OrgViewServiceHelper;
import kd.pmc.pmbd.common.util.CommonUtils;

/**
 * 描述：<br>
 * 项目业务团队编辑
 *
 */
public class ProjectTeamEdit extends AbstractFormPlugin  implements BeforeF7SelectListener, RowClickEventListener {

    /**
     * 项目回调：pmpdProject
     */
    private static final String PMPDPROJECT_CALLBACK_KEY = "projectiscallback";
    /**
     * Stored in the page cache under PMPDPROJECT_CALLBACK_KEY just before confirmCallBack restores
     * the old project, so that pmpdProjectChange can tell a restore from a user edit.
     */
    private static final String PMPDPROJECT_CALLBACK_VALUE = "true";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // The field may be absent from the layout, so the listener is added only when the control
        // exists; without it, beforeF7Select never filters member selection.
        BasedataEdit enterprisehmrespo = this.getControl("enterprisehmrespo");
        if (enterprisehmrespo != null) {
            enterprisehmrespo.addBeforeF7SelectListener(this);
        }
        this.addListener();
    }
    /**
     * Assumes the layout contains the "subentryentity" grid, since the returned control is used
     * directly.
     */
    protected void addListener(){
        HyperLinkClickListener listener = getHyperLinkClickListener();
        EntryGrid entry = getControl("subentryentity");
        entry.addHyperClickListener(listener);
    }
    /**
     * Reacts only to the "communicate" column, compared case-insensitively; clicks on any other
     * hyperlink field are ignored.
     */
    public HyperLinkClickListener getHyperLinkClickListener(){
        return new HyperLinkClickListener() {
            public void hyperLinkClick(HyperLinkClickEvent e) {
                if( StringUtils.equalsIgnoreCase(e.getFieldName(),"communicate")) {
                    communicate(e);
                }
            }
            // Reads the clicked row's member number, loads the bos_user with that number, converts
            // its id to an open id and opens a PC chat. It returns quietly when the number is
            // empty, no user matches, or no open id comes back.
            private void communicate(HyperLinkClickEvent e){
               String userNumber = null;
               List<Long> UserIdList = null;

                int line = e.getRowIndex();
                // The event's row index addresses the member entry of the current model directly,
                // so it is the index within the sub-entry that is currently shown.
                DynamicObject rowDynaObj = getModel().getEntryEntity("subentryentity").get(line);
                userNumber = rowDynaObj.getString("enterprisehmrespo.number");
                if(userNumber == null || userNumber.isEmpty()){
                    return;
                }
                // An "in" filter with a single number behaves as an equality match; loadSingle
                // yields null when no user has that number, and the null check below handles that.
                QFilter[] filters = new QFilter[]{
                        new QFilter("number", "in", userNumber)
                };
                DynamicObject obj = BusinessDataServiceHelper.loadSingle("bos_user","id,name,useropenid", filters);

                UserIdList = new ArrayList<>(1);
                if(obj != null){
                    UserIdList.add(obj.getLong("id"));
                    String openId = getOpenIdString(UserIdList);
                    if(StringUtils.isEmpty(openId)){
                        return;
                    }
                    // Map passed to yzjInterface for the "createAndChat" action: the comma-joined
                    // open ids, an empty user name and chat type "chat_pc".
                    Map<String,Object> mData = new HashMap<>();
                    mData.put( "openId", openId);
                    mData.put( "userName", "");
                    mData.put( "chattype", "chat_pc");

                    YzjContextMenuClickPlugin  yzj = new YzjContextMenuClickPlugin();
                    yzj.setView(getView());
                    yzj.yzjInterface("createAndChat", mData);
                }
            }
        };
    }
    /**
     * Looks up open ids for the given user ids and joins the non-empty ones with commas. If any id
     * comes back empty, it also shows a 3-second tip asking the user to contact the administrator.
     * Example: ["a", "", "b"] returns "a,b" and shows the tip, while a null or empty lookup
     * returns "" with no tip.
     */
    private String getOpenIdString(List<Long> lstUserId)
    {
        String SuName = "";
        String phoneNumber = "";
        String Email = "";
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

            // A comma is added only before the second and later ids, so the result has no leading
            // or trailing separator: "a", then "a,b".
            if (result.length() == 0) {
                result.append(openId);
            } else {
                result.append(',').append(openId);
            }
        }
        if (hasEmptyOpenId) {
            // Reads the user_id of the first perm_admin record with admintype 1 and type "10",
            // then loads that user's name, phone and email.
            DynamicObject[] adminIdObjects =  BusinessDataServiceHelper.load("perm_admin",
                    "user_id", new QFilter[] {
                            new QFilter("admintype", "=", 1),
                            new QFilter("type", "=", "10") });
            // With no matching admin record, id 0 is used for the following bos_user query.
            Long SuperAdminId = adminIdObjects.length == 0 ? 0L : adminIdObjects[0].getLong("user_id");
            String select = CommonUtils.getSelects(new String[] { "name", "phone", "email" });
            DynamicObject[] adminObjects = BusinessDataServiceHelper.load("bos_user", select, new QFilter[] { new QFilter("id",
                    "=", SuperAdminId) });
            if ((adminObjects != null) && (adminObjects.length > 0)) {
                SuName = adminObjects[0].getString("name");
                phoneNumber = adminObjects[0].getString("phone");
                Email = adminObjects[0].getString("email");
            }

            String notification = String.format(ResManager.loadKDString(
                            "当前选中用户中存在用户云之家OpenID为空的，请联系管理员处理。",
                            "ProjectTeamEdit_0", "mmc-pmpd-formplugin"),  "(");
            getView().showTipNotification(notification, 3000);
        }
        return result.toString();
    }
    /**
     * Gathers extra list filters by field key, and only "enterprisehmrespo" adds any. They are
     * appended to the list's existing QFilters, so they narrow the choices rather than replace
     * other filters.
     */
    public void beforeF7Select(BeforeF7SelectEvent evt) {
        Control con = (Control) evt.getSource();
        String key = con.getKey();
        ListShowParameter listShowParameter = (ListShowParameter) evt.getFormShowParameter();
        List<QFilter> qfilters = new ArrayList<>();
        if (StringUtils.equalsIgnoreCase(key, "enterprisehmrespo")) {
            beforeEnterPriseHmResPoSelect(evt,qfilters);
        }
        if (!qfilters.isEmpty()) {
            listShowParameter.getListFilterParameter().getQFilters().addAll(qfilters);
        }
    }


    @Override
    public void propertyChanged(PropertyChangedArgs event){
        super.propertyChanged(event);

        // A null event returns after the base handler has run.
        if (event == null) {
            return;
        }
        super.propertyChanged(event);
        IDataEntityProperty dataEntityProperty = event.getProperty();
        String propertyName = dataEntityProperty == null ? null : dataEntityProperty.getName();
        if (StringUtils.isBlank(propertyName)) {
            return;
        }


        // Each ChangeData is one changed row, handled separately so that row-level writes such as
        // addteamdata land on the right row.
        ChangeData[] changeDatas = event.getChangeSet();
        for (ChangeData changeData : changeDatas){
            propertyChanged(changeData,propertyName);
        }
    }

    /**
     * 处理值变更事件
     * @param changeData 变更信息
     * @param propertyName 属性名称
     */
    private void propertyChanged(ChangeData changeData, String propertyName){
        Object oldObject = changeData.getOldValue();
        Object newObject = changeData.getNewValue();
        DynamicObject propertyValueCDDE = changeData.getDataEntity();
        // 赋值默认，无变更
        if (null != oldObject && null != newObject && oldObject.toString().equalsIgnoreCase(newObject.toString())) {
            // Old and new values are compared by their string form, ignoring case, only when both
            // are present. A change from or to null always goes on to the handlers.
            return;
        }

        // Both handlers receive the row index, but only enterPriseHmResPoChange writes back to
        // that row.
        int rowIndex = changeData.getRowIndex();
        // 项目变更
        if (StringUtils.equalsIgnoreCase(propertyName, "pmpdproject")) {
            pmpdProjectChange(oldObject, newObject, propertyValueCDDE, rowIndex);
            // 企业HR责任人变更
        } else if (StringUtils.equalsIgnoreCase(propertyName, "enterprisehmrespo")) {
            enterPriseHmResPoChange(oldObject, newObject, propertyValueCDDE, rowIndex);
        }
    }

    /**
     * Cancels "newentry" until a project is chosen. Cancels "newentrypeople" unless a team row is
     * selected, because member rows belong to the selected team row.
     */
    public void beforeDoOperation(BeforeDoOperationEventArgs e){
        super.beforeDoOperation(e);
        FormOperate formOperate = (FormOperate)e.getSource();
        // 执行的操作标识
        String operateKey = formOperate.getOperateKey();
        // 增加行按钮
        if (StringUtils.equals(operateKey, "newentry")) {
            if (ProjectTeamEdit.this.getModel().getValue("pmpdproject") == null){
                getView().showTipNotification(ResManager.loadKDString("请先选择项目，再新增团队信息。","ProjectTeamEdit_4","mmc-pmpd-formplugin"));
                e.setCancel(true);
            }
        } else if (StringUtils.equals(operateKey, "newentrypeople")) {
            EntryGrid entryGrid = this.getView().getControl("entryentity");
            if (entryGrid.getSelectRows().length == 0){
                getView().showTipNotification(ResManager.loadKDString("请选中一行“团队信息”。","ProjectTeamEdit_5","mmc-pmpd-formplugin"));
                e.setCancel(true);
            }

        }
    }

    /**
     * Only the first added row's index is used. If rows 4, 5 and 6 arrive in one event, only row 4
     * gets ismain set to true.
     */
    public void afterAddRow(AfterAddRowEventArgs e) {
        RowDataEntity[] rowDataEntities = e.getRowDataEntities();

        if(rowDataEntities == null || rowDataEntities.length == 0) {
            return;
        }

        String entityName = e.getEntryProp().getName(); //获取子实体名称
        int rowIndex = rowDataEntities[0].getRowIndex();
        if ("subentryentity".equals(entityName)){
            //设置主负责人默认值为是
            this.getModel().setValue("ismain", Boolean.TRUE,rowIndex);
        }
    }

    /**
     * 项目变更
     * @param oldObject 旧值
     * @param newObject 新值
     * @param propertyValueCDDE 行实体
     * @param rowIndex 下标位置
     */
    private void pmpdProjectChange(Object oldObject, Object newObject, DynamicObject propertyValueCDDE, int rowIndex){
        // The first assignment, where the old value is null, never prompts. An empty team entry
        // also lets the switch through without asking, whatever member rows exist.
        if(oldObject == null){
            // 第一次赋值
            return;
        }
        DynamicObjectCollection dynObjColl = this.getModel().getEntryEntity("entryentity");
        if(dynObjColl.isEmpty()){
            return;
        }

        ConfirmCallBackListener confirmCallBackListener = new ConfirmCallBackListener("pmpdproject", this);
        // 缓存【projectId\原值】
        DynamicObject pmpdproject = (DynamicObject) oldObject;
        // Caches the previous project's id so that confirmCallBack can write it back when the user
        // answers No or Cancel.
        getPageCache().put("pmpdproject", pmpdproject.getString("id"));

        // The flag is present only while confirmCallBack is writing the old project back. Removing
        // it and skipping the prompt stops that write-back from triggering another confirmation,
        // and leaves the next real change prompting normally.
        if (PMPDPROJECT_CALLBACK_VALUE.equals(getPageCache().get(PMPDPROJECT_CALLBACK_KEY))){
            // 否或者关闭则清理缓存
            getPageCache().remove(PMPDPROJECT_CALLBACK_KEY);
        }else {
            // 切换项目将清空团队信息，是否切换?
            getView().showConfirm(ResManager.loadKDString("切换项目将清空团队信息，是否切换？","ProjectTeamEdit_6","mmc-pmpd-formplugin"),
                    MessageBoxOptions.YesNoCancel, confirmCallBackListener);
        }
    }

    /**
     * 企业HR责任人变更
     * @param oldObject 旧值
     * @param newObject 新值
     * @param propertyValueCDDE 行实体
     * @param rowIndex 下标位置
     */
    private void enterPriseHmResPoChange(Object oldObject, Object newObject, DynamicObject propertyValueCDDE, int rowIndex){

        // Compares references. After the string check in the caller, any replacement of an
        // existing person stamps addteamdata on that row with the current date. A first assignment
        // from null leaves the date untouched.
        if(oldObject != null && oldObject != newObject){
            // 设置加入日期为当前日期
            this.getModel().setValue("addteamdata", new Date(), rowIndex);
        }

    }

    /**
     * Handles only the "pmpdproject" callback. Yes keeps the new project and empties both entries.
     * No and Cancel both restore the cached old project id.
     */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
        // 是否切换项目弹框
        if (StringUtils.equals("pmpdproject", messageBoxClosedEvent.getCallBackId())) {
            if (MessageBoxResult.Yes.equals(messageBoxClosedEvent.getResult())) {
                // 确认切换，删除明细
                this.getModel().deleteEntryData("entryentity");
                this.getModel().deleteEntryData("subentryentity");

            }else if(MessageBoxResult.No.equals(messageBoxClosedEvent.getResult())) {
                // 保持不变，恢复原始
                getPageCache().put(PMPDPROJECT_CALLBACK_KEY, PMPDPROJECT_CALLBACK_VALUE);
                this.getModel().setValue("pmpdproject", getPageCache().get("pmpdproject"));

            }else if(MessageBoxResult.Cancel.equals(messageBoxClosedEvent.getResult())) {
                // 取消切换，恢复原始
                getPageCache().put(PMPDPROJECT_CALLBACK_KEY, PMPDPROJECT_CALLBACK_VALUE);
                this.getModel().setValue("pmpdproject", getPageCache().get("pmpdproject"));
            }
        }
    }
    /**
     * 企业HR责任人 before 事件
     * @param evt F7选择事件
     * @param qfilters 追加的过滤条件
     */
    private void beforeEnterPriseHmResPoSelect(final BeforeF7SelectEvent evt, List<QFilter> qfilters) {
        // 获取项目
        DynamicObject pmpdproject = (DynamicObject) this.getModel().getValue("pmpdproject");
        // With no project chosen, no filter is added and every person is offered.
        if (pmpdproject != null){
            Long pmpdprojectId = pmpdproject.getLong("id");

            DynamicObjectCollection subentryEntityCollection = this.getModel().getEntryEntity("subentryentity");
            // 存在人员,获取人员ID
            Set<Long> existUsers=new HashSet<>(subentryEntityCollection.size());
            for (DynamicObject dynamicObject : subentryEntityCollection){
                final Long id = dynamicObject.getLong("enterprisehmrespo.id");
                String status = dynamicObject.getString("memberstatus");
                if (id != null && "A".equals(status)) {
                    existUsers.add(id);
                }
            }

            // 排除已选中的人员
            QFilter qFilter = new QFilter("id","not in",existUsers);
            qfilters.add(qFilter);
        }
    }

}
