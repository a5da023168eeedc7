/*
 * Lists what releasing would change. Every pre-release resource plan matching the caller's filters
 * is compared with the executed plan of the same bill number, over the header fields and entries
 * named in the release settings. Header differences are grouped under the plan's entity name.
 * Entry rows are matched by seq and reported as changed, added or deleted under "entry~rowId".
 * Values are normalized before comparing, and each difference carries a message with readable old
 * and new values.
 */
package kd.pmc.pmps.business.standplan;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.property.EntryProp;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.pmc.pmpd.common.enums.ResourcePublicStatusEnum;
import kd.pmc.pmpd.common.model.ResourcePlanDifData;

/**
 * 主资源计划发布差异：未发布（预排）的资源计划与同一单据编号已发布（执行）的资源计划逐字段比较。
 * 只比较发布设置中可发布的字段；分录行按序号对应。
 */
public final class ResourcePlanReleaseHelper {

    private static final String RESOURCE_PLAN = "pmpd_resourceplan";

    /**
     * 资源计划发布设置：分录 entryentity 的 field（字段或分录标识）、isrelease（是否发布）
     */
    private static final String RELEASE_SETTING = "pmpd_releasesetting";

    /**
     * 新增、删除分录行的差异字段标识
     */
    private static final String ADD_ENTRY = "addentry";

    private static final String DEL_ENTRY = "delentry";

    private static final String PROJECT = "mmc-pmpd-formplugin";

    private ResourcePlanReleaseHelper() {
    }

    /**
     * 有差异的未发布资源计划：键为单据id，值的键为实体标识（表头为资源计划标识，分录为“分录标识~分录id”）
     *
     * @param filters 资源计划过滤条件，可含空值
     */
    public static List<Map.Entry<Long, Map<String, List<ResourcePlanDifData>>>> generateDifResult(List<QFilter> filters) {
        List<Map.Entry<Long, Map<String, List<ResourcePlanDifData>>>> result = new ArrayList<>();
        Set<String> releaseFields = getReleaseFields();
        // With no releasable field, the method returns before querying any plan.
        if (releaseFields.isEmpty()) {
            return result;
        }
        List<QFilter> preFilters = new ArrayList<>();
        // Null filters are dropped, so callers can pass optional conditions directly.
        for (QFilter filter : filters) {
            if (filter != null) {
                preFilters.add(filter);
            }
        }
        preFilters.add(new QFilter("pulishstatus", "=", ResourcePublicStatusEnum.PRE.getValue()));
        DynamicObject[] prePlans = loadPlans(preFilters);
        Set<String> billNos = new HashSet<>(prePlans.length);
        for (DynamicObject plan : prePlans) {
            billNos.add(plan.getString("billno"));
        }
        List<QFilter> pubFilters = new ArrayList<>(2);
        // Executed versions are fetched only for bill numbers found among the pre plans.
        pubFilters.add(new QFilter("billno", "in", billNos));
        pubFilters.add(new QFilter("pulishstatus", "=", ResourcePublicStatusEnum.EXECUTE.getValue()));
        Map<String, DynamicObject> published = new HashMap<>(16);
        for (DynamicObject plan : loadPlans(pubFilters)) {
            // Keyed by bill number. If several executed plans share one number, the last loaded
            // replaces the others.
            published.put(plan.getString("billno"), plan);
        }
        for (DynamicObject plan : prePlans) {
            // A pre plan with no executed counterpart is compared against null, so every set field
            // and every entry row shows up as new.
            Map<String, List<ResourcePlanDifData>> difs = compare(plan, published.get(plan.getString("billno")),
                    releaseFields);
            if (!difs.isEmpty()) {
                // Plans without differences are omitted, and the list follows the pre plans' load
                // order.
                result.add(new AbstractMap.SimpleEntry<>(plan.getLong("id"), difs));
            }
        }
        return result;
    }

    private static Set<String> getReleaseFields() {
        // Only settings rows with isrelease true contribute. The field column holds either a
        // header field or an entry key.
        DynamicObjectCollection rows = QueryServiceHelper.query(RELEASE_SETTING, "entryentity.field field",
                new QFilter("entryentity.isrelease", "=", Boolean.TRUE).toArray());
        Set<String> fields = new HashSet<>(rows.size());
        for (DynamicObject row : rows) {
            fields.add(row.getString("field"));
        }
        return fields;
    }

    private static DynamicObject[] loadPlans(List<QFilter> filters) {
        // Primary keys are queried first and full objects loaded afterwards, so all properties and
        // entries are available for comparison.
        List<Object> pks = QueryServiceHelper.queryPrimaryKeys(RESOURCE_PLAN, filters.toArray(new QFilter[0]), null, -1);
        return BusinessDataServiceHelper.load(pks.toArray(), MetadataServiceHelper.getDataEntityType(RESOURCE_PLAN));
    }

    /**
     * 比较一张未发布计划与已发布计划（可为空，即全部为新增）
     */
    private static Map<String, List<ResourcePlanDifData>> compare(DynamicObject plan, DynamicObject pubPlan,
            Set<String> releaseFields) {
        Map<String, List<ResourcePlanDifData>> difs = new LinkedHashMap<>(8);
        List<ResourcePlanDifData> headDifs = new ArrayList<>();
        // Walking the pre plan's own properties means a setting naming a property its type lacks
        // is never compared.
        for (IDataEntityProperty p : plan.getDynamicObjectType().getProperties()) {
            String name = p.getName();
            if (!releaseFields.contains(name)) {
                continue;
            }
            if (p instanceof EntryProp) {
                compareEntry(name, plan.getDynamicObjectCollection(name),
                        pubPlan == null ? null : pubPlan.getDynamicObjectCollection(name), difs);
            } else {
                addDif(headDifs, p, pubPlan == null ? null : pubPlan.get(name), plan.get(name));
            }
        }
        if (!headDifs.isEmpty()) {
            // Header differences are added after the entry differences, under the plan's entity
            // name.
            difs.put(plan.getDynamicObjectType().getName(), headDifs);
        }
        return difs;
    }

    private static void compareEntry(String entryName, DynamicObjectCollection rows, DynamicObjectCollection pubRows,
            Map<String, List<ResourcePlanDifData>> difs) {
        // Published rows are keyed by seq. With a duplicate seq, the later row replaces the
        // earlier one.
        Map<Integer, DynamicObject> pubRowMap = new LinkedHashMap<>(16);
        if (pubRows != null) {
            for (DynamicObject pubRow : pubRows) {
                pubRowMap.put(pubRow.getInt("seq"), pubRow);
            }
        }
        for (DynamicObject row : rows) {
            // Removing the matched row leaves only unmatched published rows, which are reported as
            // deleted below. Example: pre seq 1, 2, 4 against published 1, 2, 3 gives seq 4 added
            // and seq 3 deleted.
            DynamicObject pubRow = pubRowMap.remove(row.getInt("seq"));
            List<ResourcePlanDifData> rowDifs = new ArrayList<>();
            if (pubRow == null) {
                rowDifs.add(newDif(ADD_ENTRY, ResManager.loadKDString("新增分录行", "ResourcePlanReleaseHelper_1", PROJECT)));
            } else {
                for (IDataEntityProperty p : row.getDynamicObjectType().getProperties()) {
                    // id always differs between the two bills and seq is the matching key, so both
                    // are skipped. Nested entries are not compared.
                    if (!"id".equals(p.getName()) && !"seq".equals(p.getName()) && !(p instanceof EntryProp)) {
                        addDif(rowDifs, p, pubRow.get(p.getName()), row.get(p.getName()));
                    }
                }
            }
            if (!rowDifs.isEmpty()) {
                // Changed and added rows are keyed with the pre row's id, and deleted rows with
                // the published row's id.
                difs.put(entryName + "~" + row.getPkValue(), rowDifs);
            }
        }
        for (DynamicObject pubRow : pubRowMap.values()) {
            List<ResourcePlanDifData> rowDifs = new ArrayList<>(1);
            rowDifs.add(newDif(DEL_ENTRY, ResManager.loadKDString("删除分录行", "ResourcePlanReleaseHelper_2", PROJECT)));
            difs.put(entryName + "~" + pubRow.getPkValue(), rowDifs);
        }
    }

    private static void addDif(List<ResourcePlanDifData> difs, IDataEntityProperty p, Object oldValue, Object newValue) {
        if (same(oldValue, newValue)) {
            return;
        }
        LocaleString displayName = p.getDisplayName();
        // Falls back to the property name when no localized display name exists.
        String name = displayName == null || displayName.getLocaleValue() == null ? p.getName()
                : displayName.getLocaleValue();
        difs.add(newDif(p.getName(), ResManager.loadKDString("%1$s：由“%2$s”改为“%3$s”", "ResourcePlanReleaseHelper_0",
                PROJECT, name, text(oldValue), text(newValue))));
    }

    private static ResourcePlanDifData newDif(String field, String difStr) {
        ResourcePlanDifData dif = new ResourcePlanDifData();
        dif.field = field;
        dif.difStr = difStr;
        return dif;
    }

    private static boolean same(Object a, Object b) {
        Object x = plain(a);
        Object y = plain(b);
        if (x instanceof BigDecimal && y instanceof BigDecimal) {
            // BigDecimal values use compareTo, so scale does not matter: 1.0 and 1.00 are the
            // same.
            return ((BigDecimal) x).compareTo((BigDecimal) y) == 0;
        }
        return Objects.equals(x, y);
    }

    private static Object plain(Object v) {
        if (v instanceof DynamicObject) {
            // Base data compares by primary key and localized text by its current-locale value.
            // Empty text counts as null, so an empty string and null are equal.
            return ((DynamicObject) v).getPkValue();
        }
        if (v instanceof LocaleString) {
            return ((LocaleString) v).getLocaleValue();
        }
        if (v instanceof String && ((String) v).isEmpty()) {
            return null;
        }
        return v;
    }

    private static String text(Object v) {
        if (v == null) {
            return "";
        }
        if (v instanceof DynamicObject) {
            DynamicObject obj = (DynamicObject) v;
            // Base data shows its name when its type has one, otherwise its primary key.
            return obj.containsProperty("name") ? obj.getString("name") : String.valueOf(obj.getPkValue());
        }
        if (v instanceof Date) {
            return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format((Date) v);
        }
        if (v instanceof BigDecimal) {
            // Trailing zeros are stripped and no exponent is used: 2.500 shows as 2.5, and 1E+2 as
            // 100.
            return ((BigDecimal) v).stripTrailingZeros().toPlainString();
        }
        return String.valueOf(plain(v));
    }
}
