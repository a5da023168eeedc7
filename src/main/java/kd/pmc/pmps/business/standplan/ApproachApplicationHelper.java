/*
 * Finds approach-application entries that duplicate a given entry according to a de-duplication
 * scheme. The scheme's range fixes the organizations and the earliest start time, and each scheme
 * rule lists fields that must all match. getSameDataPks runs one query per rule and unions the
 * matching entry ids, which queryDistinctData then loads with display columns. FIELD_PATHS maps
 * the scheme's field keys to query paths on the application.
 */
package kd.pmc.pmps.business.standplan;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 进场申请（pmpd_approachapplication）去重：按去重方案（pmpd_appdistinctconf）查找相同的申请明细
 */
public final class ApproachApplicationHelper {

    private static final String APPROACH_APPLICATION = "pmpd_approachapplication";

    private static final String DISTINCT_CONF = "pmpd_appdistinctconf";

    private static final String ALGO_KEY = ApproachApplicationHelper.class.getName();

    /**
     * 去重方案可选字段与进场申请字段的对应
     */
    private static final Map<String, String> FIELD_PATHS = new HashMap<>(16);

    static {
        // Header fields map to plain keys and entry fields to entryentity paths. Keys absent here
        // are skipped when rules are applied.
        FIELD_PATHS.put("fcustomerid", "customer");
        FIELD_PATHS.put("fequipmentid", "entryentity.equipment");
        FIELD_PATHS.put("ffixmodelid", "entryentity.fixmodel");
        FIELD_PATHS.put("fworkcenterid", "entryentity.workcenter");
        FIELD_PATHS.put("ffixlevelid", "entryentity.fixlevel");
        FIELD_PATHS.put("fstarttime", "entryentity.starttime");
        FIELD_PATHS.put("fendtime", "entryentity.endtime");
        FIELD_PATHS.put("fduration", "entryentity.duration");
        FIELD_PATHS.put("fapplicantid", "applicant");
        FIELD_PATHS.put("fcreatorid", "creator");
        FIELD_PATHS.put("fapplydate", "applydate");
        FIELD_PATHS.put("fcreatetime", "createtime");
    }

    /**
     * The aliases pk, entryid, seq and the others are the column names of the returned DataSet.
     */
    private static final String DISTINCT_SELECT = "id pk,billno,customer,applicant,creator,applydate,createtime,"
            + "entryentity.id entryid,entryentity.seq seq,entryentity.equipment equipment,"
            + "entryentity.fixmodel fixmodel,entryentity.fixlevel fixlevel,entryentity.starttime starttime,"
            + "entryentity.endtime endtime,entryentity.workcenter workcenter,entryentity.duration duration,"
            + "entryentity.resourceplanno resourceplanno";

    private ApproachApplicationHelper() {
    }

    /**
     * 默认去重方案：最近保存的方案，没有时为空
     */
    public static DynamicObject getDistinctConf() {
        // Orders by id descending and takes one row, so the highest id wins. Only the id column is
        // read.
        DynamicObjectCollection confs = QueryServiceHelper.query(DISTINCT_CONF, "id", null, "id desc", 1);
        return confs.isEmpty() ? null : confs.get(0);
    }

    /**
     * 与一行申请明细相同的其它申请明细id：方案每一行为一条规则，规则所选字段全部相同即为相同数据
     *
     * @param conf     去重方案
     * @param item     申请明细（字段别名同去重方案字段）
     * @param entryIds 本单的明细id，不参与比较
     */
    public static Set<Object> getSameDataPks(DynamicObject conf, DynamicObject item, Set<Object> entryIds) {
        Set<Object> pks = new HashSet<>(16);
        // The range filters are built once and copied into each rule's list, so rules do not see
        // each other's conditions.
        List<QFilter> rangeFilters = getRangeFilters(conf);
        for (DynamicObject rule : conf.getDynamicObjectCollection("entryentity")) {
            String selectFields = rule.getString("selectfields");
            // A rule with no selected fields is skipped rather than matching the whole range.
            if (StringUtils.isBlank(selectFields)) {
                continue;
            }
            List<QFilter> filters = new ArrayList<>(rangeFilters);
            // Excluding this bill's own entry ids keeps the entry from matching itself or its
            // siblings.
            filters.add(new QFilter("entryentity.id", "not in", entryIds));
            for (String field : selectFields.split(",")) {
                // A rule whose fields are all unknown keeps only the range and exclusion filters,
                // so it matches every entry in range.
                String path = FIELD_PATHS.get(field);
                if (path == null) {
                    continue;
                }
                // The item is read by the scheme's field key, so it must carry those keys as
                // aliases. A null value becomes an is-null condition, so an empty field matches an
                // empty field.
                Object value = item.get(field);
                filters.add(value == null ? new QFilter(path, "is null", null) : new QFilter(path, "=", value));
            }
            DynamicObjectCollection rows = QueryServiceHelper.query(APPROACH_APPLICATION, "entryentity.id entryid",
                    filters.toArray(new QFilter[0]));
            // Results from all rules are unioned, so an entry found by two rules appears once.
            for (DynamicObject row : rows) {
                pks.add(row.get("entryid"));
            }
        }
        return pks;
    }

    /**
     * 相同数据明细：列 pk（单据id）、entryid 及展示字段
     *
     * @param pks 申请明细id
     */
    public static DataSet queryDistinctData(Set<Object> pks) {
        // Rows come sorted by bill number, then by entry sequence.
        return QueryServiceHelper.queryDataSet(ALGO_KEY, APPROACH_APPLICATION, DISTINCT_SELECT,
                new QFilter("entryentity.id", "in", pks).toArray(), "billno,entryentity.seq");
    }

    /**
     * 方案的查询范围：申请组织属于所选组织，明细开始时间不早于开始日期
     */
    private static List<QFilter> getRangeFilters(DynamicObject conf) {
        List<QFilter> filters = new ArrayList<>(2);
        List<Object> orgIds = new ArrayList<>();
        Object orgs = conf.get("orgs");
        // orgs may be a single base-data value or a multi-select collection whose rows hold the
        // org in fbasedataid. Empty rows are skipped.
        if (orgs instanceof DynamicObject) {
            orgIds.add(((DynamicObject) orgs).getPkValue());
        } else if (orgs instanceof DynamicObjectCollection) {
            for (DynamicObject row : (DynamicObjectCollection) orgs) {
                DynamicObject org = row.getDynamicObject("fbasedataid");
                if (org != null) {
                    orgIds.add(org.getPkValue());
                }
            }
        }
        // With no orgs chosen, or with no start date, that condition is left out and the range is
        // not restricted by it.
        if (!orgIds.isEmpty()) {
            filters.add(new QFilter("applyorg", "in", orgIds));
        }
        Date startDate = conf.getDate("startdate");
        if (startDate != null) {
            filters.add(new QFilter("entryentity.starttime", ">=", startDate));
        }
        return filters;
    }
}
