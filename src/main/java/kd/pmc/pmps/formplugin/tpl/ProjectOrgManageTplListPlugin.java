/*
 * Limits a list's organization filter to the organizations the current user may manage, as
 * computed by ProjectOrgManageTplHelper. filterContainerInit trims the org.name combo options and
 * clears the field's defaults when none of them is manageable. beforeF7Select applies the matching
 * QFilter to the bos_org lookup opened from that same filter field. Both paths match the field key
 * built from KEY_ORG and KEY_NAME, so changing either constant affects both.
 */
package kd.pmc.pmps.formplugin.tpl;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.utils.StringUtils;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.filter.FilterColumn;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.form.field.events.BeforeFilterF7SelectListener;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.pmc.pmps.business.common.ProjectOrgManageTplHelper;

public class ProjectOrgManageTplListPlugin extends AbstractListPlugin implements BeforeFilterF7SelectListener {
    public static final String KEY_ORG = "org";
    public static final String KEY_ID = "id";
    public static final String KEY_NAME = "name";
    private static final String ORG_ENTITY = "bos_org";

    @Override
    public void beforeF7Select(BeforeFilterF7SelectEvent evt) {
        // 转化为与前端相同标识
        String orgFldName = String.format("%s.%s", KEY_ORG, KEY_NAME);
        // 区分不同字段
        if (StringUtils.equals(orgFldName, evt.getFieldName())) {
            // The lookup is pointed at bos_org and keyed by id, so selected values are
            // organization IDs that can be compared with the manageable set.
            evt.setRefEntityId(ORG_ENTITY);
            evt.setRefPropKey("id");
            QFilter qfilter = ProjectOrgManageTplHelper.getAllManageOrgFilter();
            evt.setQfilters(Arrays.asList(qfilter.toArray()));
        }
    }

    /*
     过滤条件初始化
     */
    @Override
    public void filterContainerInit(FilterContainerInitArgs args) {
        super.filterContainerInit(args);
        // 查询可管理的组织
        List<Long> orgIds = ProjectOrgManageTplHelper.getAllManageOrg();
        // A HashSet gives constant-time membership checks for the per-option test below.
        Set<Long> mapOrgIds = new HashSet<Long>(orgIds);
        List<FilterColumn> filterColumnList = args.getFilterContainerInitEvent().getCommonFilterColumns();
        String orgFldName = String.format("%s.%s", KEY_ORG, KEY_NAME);
        // 对获取的过滤条件仅保留可管理的组织

        for (int i = filterColumnList.size() - 1; i >= 0; i--) {
            // The cast requires every common filter column to be a CommonFilterColumn. Any other
            // column type here throws ClassCastException.
            CommonFilterColumn col = (CommonFilterColumn) filterColumnList.get(i);
            // 组织过滤字段
            if (StringUtils.equalsIgnoreCase(orgFldName, col.getFieldName())) {
                // Option values are parsed with Long.valueOf(toString()), so each one must be a
                // numeric ID string. A non-numeric value throws NumberFormatException.
                List<ComboItem> items = col.getComboItems();
                // 倒序遍历并删除不在可管理组织中的选项
                for(int j = items.size() - 1;j>=0;j--){
                    // 获取组织选项
                    ComboItem item = items.get(j);
                    // 获取组织选项的value
                    Object itemVal = item.getValue();
                    // 判断当前组织集合当中是否存在，不存在则进行删除
                    if(!mapOrgIds.contains(Long.valueOf(itemVal.toString())))
                    {
                        // Walking the options backwards keeps removals from shifting the indices
                        // still to be visited. For example, with options 1,2,3 and manageable
                        // {1,3}, j=1 removes 2 and j=0 still reaches 1.
                        items.remove(item);
                    }
                }
                // 重新进行设置
                col.setComboItems(items);
                // 默认值中没有可管理组织时清空默认值
                if (!this.haveDefOrg(orgIds, col)) {
                    List<Object> values = new ArrayList<Object>(){};
                    col.setDefaultValues(values);
                }
            }
        }
    }

    /**
     * 判断过滤字段的默认值中是否包含可管理的组织
     */
    private Boolean haveDefOrg(List<Long> orgIds, CommonFilterColumn col) {
        List<Object> defVals = col.getDefaultValues();
        boolean haveDefOrg = false;
        for (Object defVal : defVals) {
            // Each default is parsed as a Long and the loop stops at the first match. An empty
            // defaults list yields false, which leads the caller to set empty defaults again.
            if (orgIds.contains(Long.valueOf(defVal.toString()))) {
                haveDefOrg = true;
                break;
            }
        }
        return haveDefOrg;
    }

    /**
     * 关闭单据是调用，可用于清理内存中的缓存数据等
     */
    @Override
    public void pageRelease(EventObject e) {
        // Only delegates to the parent and holds no cached state of its own.
        super.pageRelease(e);
    }
}
