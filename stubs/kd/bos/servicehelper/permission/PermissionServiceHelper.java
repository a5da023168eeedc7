// Stand-in for the platform: written from the calls the project makes; not the platform's code.
package kd.bos.servicehelper.permission;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.stub.Store;

/**
 * Permissions from store records: a perm_admin record with admintype 1 makes its user a super user, who
 * holds every permission in every organization; a perm_userperm record grants its user a permission item
 * (blank: all) of a form (blank: all) of an app (blank: all; by id or number) in one organization.
 */
public class PermissionServiceHelper {
    public static boolean isSuperUser(long userId) {
        return !Store.get().find("perm_admin", new QFilter("user", "=", userId), new QFilter("admintype", "=", 1)).isEmpty();
    }

    public static HasPermOrgResult getAllPermOrgs(long userId, String appId, String entityNum, String permItemId) {
        List<Long> orgs = new ArrayList<>();
        if (isSuperUser(userId)) {
            for (DynamicObject org : Store.get().find("bos_org")) {
                orgs.add(org.getLong("id"));
            }
            return new HasPermOrgResult(true, orgs);
        }
        for (DynamicObject grant : grants(userId, appId, entityNum, permItemId)) {
            Long org = grant.getLong("org_id");
            if (org != 0L && !orgs.contains(org)) {
                orgs.add(org);
            }
        }
        return new HasPermOrgResult(false, orgs);
    }

    public static HasPermOrgResult getAllPermOrgs(long userId, String orgViewType, String appId, String entityNum, String permItemId) {
        return getAllPermOrgs(userId, appId, entityNum, permItemId);
    }

    /** 1 when the user holds the permission item in the organization, else 0. */
    public static int checkPermission(long userId, String dimType, Long orgId, String appId, String entityNum, String permItemId) {
        if (isSuperUser(userId)) {
            return 1;
        }
        for (DynamicObject grant : grants(userId, appId, entityNum, permItemId)) {
            if (orgId == null || orgId == grant.getLong("org_id")) {
                return 1;
            }
        }
        return 0;
    }

    private static List<DynamicObject> grants(long userId, String appId, String entityNum, String permItemId) {
        List<DynamicObject> list = new ArrayList<>();
        for (DynamicObject grant : Store.get().find("perm_userperm", new QFilter("user", "=", userId))) {
            if (fits(app(grant.getString("app")), app(appId)) && fits(grant.getString("entity"), entityNum)
                    && fits(grant.getString("permitem"), permItemId)) {
                list.add(grant);
            }
        }
        return list;
    }

    /** An app is one app under its id and its number (a bos_app record): its number. */
    private static String app(String app) {
        DynamicObject record = app == null || app.isEmpty() ? null : Store.get().loadSingle("bos_app", app);
        return record == null ? app : record.getString("number");
    }

    private static boolean fits(String granted, String asked) {
        return granted == null || granted.isEmpty() || asked == null || asked.isEmpty() || granted.equals(asked);
    }
}
