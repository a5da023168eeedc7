/*
 * Opens the import form for work packages and passes the execute work package manage id through
 * the form title, so an import plugin can read it back with getExecuteWorkPackManageId. It also
 * derives supplement numbers from existing work packages with the same manage id.
 */
package kd.pmc.pmpd.common.util;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 工作包导入工具：导入界面的标题带执行工作包维护id，导入插件据此取回维护id；补单次数
 */
public final class WorkPackImportUtils {

    /**
     * 导入界面
     */
    private static final String IMPORT_FORM = "bos_importentity";

    /**
     * 导入回调标识前缀，后接导入的实体标识
     */
    private static final String IMPORT_CALLBACK_PREFIX = "import-";

    /**
     * 标题与维护id的分隔符
     */
    private static final char TITLE_SEPARATOR = '-';

    private WorkPackImportUtils() {
    }

    /**
     * 构建导入界面标题：标题-维护id，如“工作包-1001”
     *
     * @param caption  标题
     * @param manageId 执行工作包维护id
     * @return 导入界面标题
     */
    public static String buildImportFormTitle(String caption, Object manageId) {
        // The id goes after the separator, which is the part that getExecuteWorkPackManageId
        // parses.
        return caption + TITLE_SEPARATOR + manageId;
    }

    /**
     * 从导入界面标题中取执行工作包维护id
     *
     * @param listName 导入界面标题
     * @return 执行工作包维护id，取不到时为0
     */
    public static long getExecuteWorkPackManageId(String listName) {
        if (StringUtils.isBlank(listName)) {
            return 0L;
        }
        // Text after the last '-' is taken, so a caption that contains '-' still works. With no
        // '-', lastIndexOf gives -1 and the whole title is tested. Example: 工作包-1001 returns 1001,
        // while a tail that is not numeric returns 0.
        String id = listName.substring(listName.lastIndexOf(TITLE_SEPARATOR) + 1).trim();
        // Digits beyond the long range make parseLong throw NumberFormatException.
        return StringUtils.isNumeric(id) && !id.isEmpty() ? Long.parseLong(id) : 0L;
    }

    /**
     * 打开工作包导入界面，导入关闭后回调标识为“import-实体标识”
     *
     * @param formPlugin       发起导入的插件
     * @param manageId         执行工作包维护id
     * @param orgId            组织id
     * @param entityNumber     导入的实体
     * @param importPluginName 导入插件类名
     * @return 导入界面的pageId
     */
    public static String startImport(AbstractFormPlugin formPlugin, Object manageId, Object orgId, String entityNumber,
                                     String importPluginName) {
        String caption = ResManager.loadKDString("工作包", "WorkPackImportUtils_0", "mmc-pmpd-common");
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId(IMPORT_FORM);
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        parameter.setCaption(buildImportFormTitle(caption, manageId));
        parameter.setCustomParam("BillFormId", entityNumber);
        // The same title goes into listName, so the import plugin can read the manage id from it.
        parameter.setCustomParam("listName", buildImportFormTitle(caption, manageId));
        parameter.setCustomParam("orgId", orgId);
        parameter.setCustomParam("importPlugin", importPluginName);
        // The callback action id is import- followed by the entity, so the caller can tell which
        // import closed.
        parameter.setCloseCallBack(new CloseCallBack(formPlugin, IMPORT_CALLBACK_PREFIX + entityNumber));
        formPlugin.getView().showForm(parameter);
        return parameter.getPageId();
    }

    /**
     * 维护下各工作包名称的最大补单次数
     *
     * @param entityNumber 工作包实体
     * @param manageId     执行工作包维护id
     * @return 名称与最大补单次数
     */
    public static Map<String, Integer> getName2MaxSupplementNo(String entityNumber, long manageId) {
        Map<String, Integer> result = new HashMap<>(16);
        QFilter[] filters = {new QFilter("manageid", QCP.equals, manageId)};
        for (DynamicObject row : QueryServiceHelper.query(entityNumber, "name, supplement", filters)) {
            int supplementNo = toSupplementNo(row.getString("supplement"));
            // Keeps the largest number per name, counting supplements that are not numeric as 0.
            // Example: rows A/1, A/3 and A/x give A→3.
            result.merge(row.getString("name"), supplementNo, Math::max);
        }
        return result;
    }

    /**
     * 新工作包的补单次数及之前的项目：同名工作包不存在时补单次数为“0”、项目为0；
     * 存在时为最大补单次数加1，项目取最大补单次数的工作包的项目
     *
     * @param entityNumber 工作包实体
     * @param manageId     执行工作包维护id
     * @param name         工作包名称
     * @return item1-补单次数，item2-项目id
     */
    public static Tuple<String, Long> getMaxSupplementNoAndProject(String entityNumber, Long manageId, String name) {
        QFilter[] filters = {new QFilter("manageid", QCP.equals, manageId), new QFilter("name", QCP.equals, name)};
        int maxSupplementNo = -1;
        long projectId = 0L;
        for (DynamicObject row : QueryServiceHelper.query(entityNumber, "supplement, project", filters, "id")) {
            int supplementNo = toSupplementNo(row.getString("supplement"));
            // With >= and rows ordered by id, a tie takes the project of the later row. Example:
            // supplements 0, 2, 2 return 3 with the project of the last 2. With no rows the value
            // stays -1, giving 0 and project 0.
            if (supplementNo >= maxSupplementNo) {
                maxSupplementNo = supplementNo;
                projectId = row.getLong("project");
            }
        }
        return new Tuple<>(String.valueOf(maxSupplementNo + 1), projectId);
    }

    private static int toSupplementNo(String supplement) {
        // Empty or non-numeric text counts as 0.
        return StringUtils.isNumeric(supplement) && !supplement.isEmpty() ? Integer.parseInt(supplement) : 0;
    }
}
