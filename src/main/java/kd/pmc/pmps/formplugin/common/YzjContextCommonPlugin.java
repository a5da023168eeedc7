/*
 * Opens a mobile chat with selected users by turning their user IDs into open IDs, joining them
 * with commas, and passing them to a YzjContextMenuClickPlugin bound to this view. chatYZJ calls
 * getOpenIdString first. When any returned open ID is empty, getOpenIdString also calls
 * getManagerInfo, which looks up the super administrator record and shows an error notification.
 * The chat call is skipped when no non-empty open ID is left.
 */
package kd.pmc.pmps.formplugin.common;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.plugin.YzjContextMenuClickPlugin;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.org.OrgViewServiceHelper;

public class YzjContextCommonPlugin extends AbstractListPlugin {

    /**
     * 与当前选中用户移动端对话
     * @param lstUserId
     */
    public void chatYZJ(List<Long> lstUserId ){
        // An empty string here means either that no IDs were resolved or that every resolved one
        // was empty, so no chat is opened.
        String openId = getOpenIdString(lstUserId);

        if (!StringUtils.isEmpty(openId)) {
            YzjContextMenuClickPlugin yzj = new YzjContextMenuClickPlugin();
            // The helper plugin is created outside the normal plugin lifecycle, so this list's
            // view must be attached before yzjInterface can act on it.
            yzj.setView(this.getView());
            Map<String, Object> mData = new HashMap<>();
            // openId may hold several IDs joined by commas, such as "a,b".
            mData.put("openId", openId);
            mData.put("userName", "");
            mData.put("chattype", "chat_pc");
            yzj.yzjInterface("createAndChat", mData);
        }
    }

    /**
     * 当前选中行获取OpenID,获取空的同时，获取系统自管账号信息
     * @return String
     */
    public String getOpenIdString(List<Long> lstUserId){
        StringBuilder result = new StringBuilder();
        List<String> userOpenIdList = OrgViewServiceHelper.getOpenIdByUserId(lstUserId);
        // If the lookup returns no entries, the method returns "" without any notification.
        if (!userOpenIdList.isEmpty()) {
            boolean isFirst = true;
            boolean hasEmptyOpenId = false;
            for (String openId : userOpenIdList) {
                // Empty IDs are skipped rather than stopping the loop, so a partial list still
                // yields a chat with the users that have IDs. The flag only triggers the
                // notification afterwards.
                if (StringUtils.isEmpty(openId)) {
                    hasEmptyOpenId = true;
                    continue;
                }
                // isFirst keeps the separator off the front: for ["a", "", "b"] the result is
                // "a,b" and hasEmptyOpenId becomes true.
                if (isFirst) {
                    isFirst = false;
                    result.append(openId);
                } else {
                    result.append(',').append(openId);
                }
            }
            // The notification is raised at most once per call, after the loop, however many IDs
            // were empty.
            if (hasEmptyOpenId) {
                // 提示当前选中用户openId为空
                // 获取系统管理员电话，email，姓名等联系方式
                getManagerInfo();
            }
        }
        return result.toString();
    }

    /**
     * 获取系统自管账号的电话，email，姓名等联系方式
     */
    private void getManagerInfo(){
        // 根据专有云租户的超级管理员的账号查询电话，email，姓名等联系方式
        DynamicObject[] adminIdObjects = BusinessDataServiceHelper.load("perm_admin", "user_id",
                new QFilter[] { new QFilter("admintype", "=", 1L), new QFilter("type", "=", "10") });
        // With no matching admin record, the generic message is shown without looking up any user.
        if (adminIdObjects == null || adminIdObjects.length == 0) {
            this.getView().showErrorNotification(ResManager.loadKDString("当前选中用户中存在用户云之家OpenID为空的，请联系管理员处理。", "YzjContextCommonPlugin_0", "mmc-pmpd-formplugin", new Object[0]));
            return;
        }
        // Only the first matching admin record is used.
        Long superAdminId = adminIdObjects[0].getLong("user_id");
        DynamicObject[] adminObjects = BusinessDataServiceHelper.load("bos_user", "name,phone,email",
                new QFilter[] { new QFilter("id", "=", superAdminId) });
        // If that user record is not found, no notification is shown at all.
        if (adminObjects != null && adminObjects.length > 0) {
            adminObjects[0].getString("name");
            adminObjects[0].getString("phone");
            adminObjects[0].getString("email");
            String notification = String.format(ResManager.loadKDString("当前选中用户中存在用户云之家OpenID为空的，请联系管理员处理。", "YzjContextCommonPlugin_0", "mmc-pmpd-formplugin", new Object[0]), "(");
            this.getView().showErrorNotification(notification);
        }
    }
}
