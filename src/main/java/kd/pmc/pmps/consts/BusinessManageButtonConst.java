/*
 * Holds a fixed, read-only map from list button keys to group flags, read by callers through
 * getButtonflaggroup.
 */
package kd.pmc.pmps.consts;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * 商机管理列表按钮分组：值为"0"的按钮需选中一行已审核且赢单的商机才能打开对应弹框
 */
public final class BusinessManageButtonConst {

    private static final Map<String, String> BUTTON_FLAG_GROUP;

    static {
        Map<String, String> group = new HashMap<>(3);
        // 商机团队
        group.put("tblboteam", "0");
        // 竞争对手
        group.put("tblcompetitorinfo", "0");
        // 合同签订
        group.put("tblcontract", "0");
        // Wrapped as unmodifiable so callers cannot change the shared map; put or remove on it
        // throws UnsupportedOperationException.
        BUTTON_FLAG_GROUP = Collections.unmodifiableMap(group);
    }

    private BusinessManageButtonConst() {
    }

    public static Map<String, String> getButtonflaggroup() {
        return BUTTON_FLAG_GROUP;
    }
}
