/*
 * Resolves user-facing names for entities and fields from entity metadata and builds localized
 * prompt messages around them. Field lookups walk a dotted path through entry row types. Each name
 * lookup falls back to the internal name or path when metadata or a localized value is absent, so
 * messages always contain some text. The entity-number overloads fetch metadata from
 * EntityMetadataCache and delegate to the type-based versions.
 */
package kd.pmc.pmpd.common.helper;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.EntryProp;

/**
 * 多语言显示名称工具：取实体、字段的显示名称，拼装提示信息
 */
public final class LocaleStringHelper {

    private LocaleStringHelper() {
    }

    /**
     * 获取实体的显示名称
     *
     * @param entityNumber 实体标识
     * @return 显示名称
     */
    public static String getEntityDisplayName(String entityNumber) {
        return getEntityDisplayName(EntityMetadataCache.getDataEntityType(entityNumber));
    }

    /**
     * 获取实体（含分录）的显示名称，分录取其分录属性的显示名称
     *
     * @param entityType 实体类型
     * @return 显示名称
     */
    public static String getEntityDisplayName(DynamicObjectType entityType) {
        // A main entity carries its own display name; an entry row type takes its name from the
        // EntryProp on its parent that has the same name.
        if (entityType instanceof MainEntityType) {
            return toText(((MainEntityType) entityType).getDisplayName(), entityType.getName());
        }
        IDataEntityType parent = entityType.getParent();
        if (parent != null) {
            for (IDataEntityProperty property : parent.getProperties()) {
                if (property instanceof EntryProp && property.getName().equals(entityType.getName())) {
                    return toText(property.getDisplayName(), entityType.getName());
                }
            }
        }
        // Reached for a type with no parent or no matching entry property; the internal name is
        // used as is.
        return entityType.getName();
    }

    /**
     * 获取字段的显示名称
     *
     * @param entityNumber 实体标识
     * @param propertyPath 字段标识，分录字段用"分录.字段"
     * @return 显示名称
     */
    public static String getPropertyDisplayName(String entityNumber, String propertyPath) {
        return getPropertyDisplayName(EntityMetadataCache.getDataEntityType(entityNumber), propertyPath);
    }

    /**
     * 获取字段的显示名称
     *
     * @param entityType   实体类型
     * @param propertyPath 字段标识，分录字段用"分录.字段"
     * @return 显示名称，找不到字段时返回字段标识
     */
    public static String getPropertyDisplayName(DynamicObjectType entityType, String propertyPath) {
        IDataEntityProperty property = findProperty(entityType, propertyPath);
        // Returning the raw path keeps a message readable when the path does not resolve, e.g.
        // "entryentity.qtyx" shows as itself.
        if (property == null) {
            return propertyPath;
        }
        return toText(property.getDisplayName(), property.getName());
    }

    /**
     * 构建字段值为空的提示信息
     *
     * @param entityType   实体类型
     * @param propertyPath 字段标识
     * @return 提示信息
     */
    public static String buildEmptyFieldValueMsg(DynamicObjectType entityType, String propertyPath) {
        return String.format(ResManager.loadKDString("请先填写“%s”。", "LocaleStringHelper_0", "mmc-pmpd-common"),
                getPropertyDisplayName(entityType, propertyPath));
    }

    /**
     * 构建查询结果为空的提示信息
     *
     * @param entityNumber 查询的实体标识
     * @param propertyPath 查询的字段标识
     * @return 提示信息
     */
    public static String buildEmptyQueryResultMsg(String entityNumber, String propertyPath) {
        MainEntityType entityType = EntityMetadataCache.getDataEntityType(entityNumber);
        return String.format(ResManager.loadKDString("获取“%1$s”的“%2$s”数据为空。", "LocaleStringHelper_1", "mmc-pmpd-common"),
                getEntityDisplayName(entityType), getPropertyDisplayName(entityType, propertyPath));
    }

    /**
     * 按路径查找字段，路径中的分录逐级进入分录的行类型
     */
    private static IDataEntityProperty findProperty(DynamicObjectType entityType, String propertyPath) {
        if (entityType == null || StringUtils.isBlank(propertyPath)) {
            return null;
        }
        DynamicObjectType type = entityType;
        IDataEntityProperty property = null;
        // Example: "entryentity.qty" first finds entryentity on the header, whose EntryProp
        // switches the lookup to the row type, then finds qty there.
        for (String name : propertyPath.split("\\.")) {
            if (type == null) {
                return null;
            }
            property = type.getProperties().get(name);
            if (property == null) {
                return null;
            }
            // Only an entry property allows a further segment; after a plain field the type
            // becomes null, so a path like "customer.name" returns null at the check above.
            type = property instanceof EntryProp ? ((EntryProp) property).getItemType() : null;
        }
        return property;
    }

    private static String toText(LocaleString localeString, String defaultText) {
        // A null or blank localized value counts as missing, and the caller's default text is
        // used.
        if (localeString == null || StringUtils.isBlank(localeString.getLocaleValue())) {
            return defaultText;
        }
        return localeString.getLocaleValue();
    }
}
