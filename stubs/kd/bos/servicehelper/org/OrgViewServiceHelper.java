// Stand-in for the platform: written from the calls the project makes; not the platform's code.
package kd.bos.servicehelper.org;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.stub.Store;

public class OrgViewServiceHelper {
    /** The open ids of the users, in their order; "" for a user without one or not found. */
    public static List<String> getOpenIdByUserId(List<Long> userIds) {
        List<String> openIds = new ArrayList<>();
        for (Long userId : userIds) {
            DynamicObject user = Store.get().loadSingle("bos_user", userId);
            String openId = user == null ? null : user.getString("useropenid");
            openIds.add(openId == null ? "" : openId);
        }
        return openIds;
    }
}
