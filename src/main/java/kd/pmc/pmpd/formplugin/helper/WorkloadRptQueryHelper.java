/*
 * Builds a yearly workload report as one Algo DataSet. getWorkLoadData turns the report filter
 * into resource-plan queries, reads the monthly-hour entries of the matched plans for the chosen
 * year and passes them to createMonthDateSet. That method unpivots the entries into per-industry,
 * per-month maps and sums them into one row per industry with a total row. It pairs those rows
 * with productivity rows by industry and subtracts them into balance rows. Every block uses
 * createMonthDataSetBuilder's 27-column layout (twelve BigDecimal months, istotal, type,
 * professiona, twelve integer month columns), which lets the blocks be unioned; istotal is 2 on
 * header rows, 1 on total and result rows and 0 elsewhere.
 */
package kd.pmc.pmpd.formplugin.helper;

import com.google.common.base.Joiner;
import com.google.common.collect.Lists;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.time.Month;
import java.time.format.TextStyle;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeMap;
import java.util.stream.Collectors;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataSetBuilder;
import kd.bos.algo.DataType;
import kd.bos.algo.JoinType;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.report.FilterItemInfo;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class WorkloadRptQueryHelper {

    /**
     * Requires a "year" filter item holding a Date, because its value is cast and read later
     * without a null check. Items with a null value are skipped, and year, range and rpttype never
     * become resource-plan filters.
     */
    public static DataSet getWorkLoadData(ReportQueryParam param) {
        List<QFilter> qFilters = param.getFilter().getQFilters();
        List<QFilter> filters = new ArrayList<>(2);
        for (FilterItemInfo f : param.getFilter().getFilterItems()) {
            if (Objects.isNull(f.getValue())) {
                continue;
            }
            String name = f.getPropName();
            Object value = f.getValue();
            switch (name) {
                case "year":
                case "range":
                case "rpttype":
                    break;
                case "pulishstatus":
                    // For example "0,1," gives ["0","1"]; blank pieces from stray commas are
                    // dropped before the in-list is built.
                    List<String> collect = Arrays.stream(String.valueOf(value).split(",")).sequential().filter(s -> StringUtils.isNotBlank(s)).collect(Collectors.toList());
                    filters.add(new QFilter(name, "in", collect));
                    break;
              // The start and end dates both filter the single estiapproachtime field, giving an
              // inclusive range when both are set.
              case "estiapproachtime_startdate":
                  filters.add(new QFilter("estiapproachtime",">=",value));
                  break;
                case "estiapproachtime_enddate":
                    filters.add(new QFilter("estiapproachtime","<=",value));
                    break;
                default://拿商务资源计划数据
                    // Base-data values arrive as DynamicObject, so their id goes into the
                    // in-filter; plain values are passed unchanged.
                    filters.add(new QFilter(name, "in", (value instanceof DynamicObject) ? ((DynamicObject) value).get("id") : value));
            }
        }
        // Only bill numbers are read here; they widen the match in the next query.
        DynamicObjectCollection rscoll = QueryServiceHelper.query("pmpd_resourceplan", "billno", filters.toArray(new QFilter[filters.size()]));
        Set<String> nos = rscoll.stream().collect(
                HashSet::new,
                (l1, dy) -> l1.add(dy.getString("billno")),
                (l1, l2) -> l2.addAll(l1)
        );
        // Refetches every resource plan that shares a matched bill number, whatever its publish
        // status, so filtering on status "1" still brings in the status "0" plan with the same
        // bill number. Status "0" ids drive the workload query below, and status "1" ids are
        // passed on as scIDs.
        DynamicObjectCollection allcoll = QueryServiceHelper.query("pmpd_resourceplan", "id,pulishstatus", new QFilter("billno", "in", nos).toArray());
        //业务单
        List<Long> ypIDs = allcoll.stream().filter(c -> StringUtils.equals(c.getString("pulishstatus"), "0")).map(c -> c.getLong("id")).collect(Collectors.toList());
        //生产单
        List<Long> scIDs = allcoll.stream().filter(c -> StringUtils.equals(c.getString("pulishstatus"), "1")).map(c -> c.getLong("id")).collect(Collectors.toList());
        //1.拿工作量
        QFilter filter = new QFilter("resourceplan.id", "in", ypIDs);
        // Only the calendar year of the Date is used, so any date in a year selects entries whose
        // entry year equals that year number.
        Calendar c = Calendar.getInstance();
        c.setTime((Date) param.getFilter().getFilterItem("year").getValue());
        filter.and(new QFilter("entryentity.year", "=", c.get(Calendar.YEAR)));
        // Column aliases come from getSelects, and getWorkLoadMonthMaps depends on the lowercase
        // month aliases defined there.
        DataSet set = QueryServiceHelper.queryDataSet("QUERY_WORKLOAD", "pmpd_monthhourbill", getSelects(), filter.toArray(), "");
        DataSet result = buildMonthDataSet(set, param, scIDs);
        return result;
    }

    /**
     * Emits a header row plus three rows: the workload total, the productivity total and their
     * difference. Both inputs are single total rows from buildTotalRow, so reading their
     * BigDecimal columns in field order yields the twelve monthly sums, and index i in one list
     * matches month i in the other.
     */
    private static DataSet buildBalanceSet(DataSet wktotalrs, DataSet pdwktotalrs, DataSetBuilder bldataSetBuilder,int size,String type) {
        buildFirstRow(type, size, bldataSetBuilder);

        //先构造工作量
        List<Object> wkls = new ArrayList<>(2);
        List<Object> pdls = new ArrayList<>(2);
        List<Object> blls = new ArrayList<>(2);
        // The professiona update on the copy is never read back, because only BigDecimal columns
        // are collected.
        for (Row wkrow : wktotalrs.copy().updateField("professiona", String.format("'%s'", getGzlDisplayname()))) {
            String[] fieldNames = wktotalrs.getRowMeta().getFieldNames();
            for (int i = 0; i < fieldNames.length; i++) {
                if (Objects.equals(wktotalrs.getRowMeta().getDataType(i), DataType.BigDecimalType)) {
                    wkls.add(wkrow.getBigDecimal(i));
                }
            }
        }
        //生产力
        for (Row pdrow : pdwktotalrs.copy().updateField("professiona", String.format("'%s'", getSclDisplayname()))) {
            String[] fieldNames = pdwktotalrs.getRowMeta().getFieldNames();
            for (int i = 0; i < fieldNames.length; i++) {
                if (Objects.equals(pdwktotalrs.getRowMeta().getDataType(i), DataType.BigDecimalType)) {
                    pdls.add(pdrow.getBigDecimal(i));
                }
            }
        }
        // Balance is productivity minus workload for each month; for example, January workload 120
        // and productivity 100 give -20.
        for (int i = 0; i < wkls.size(); i++) {
            BigDecimal b1 = (BigDecimal) wkls.get(i);
            BigDecimal b2 = (BigDecimal) pdls.get(i);
            blls.add(b2.subtract(b1));
        }
        // The appended tail must follow the builder's column order after the twelve months:
        // istotal, type, professiona, then twelve integer zeros.
        wkls.add(0);
        wkls.add(getBlDisplayname());
        wkls.add(getGzlDisplayname());
        wkls.addAll(Lists.newArrayList(Collections.nCopies(size, 0)));
        bldataSetBuilder.append(wkls.toArray());
        pdls.add(0);
        pdls.add(getBlDisplayname());
        pdls.add(getSclDisplayname());
        pdls.addAll(Lists.newArrayList(Collections.nCopies(size, 0)));
        bldataSetBuilder.append(pdls.toArray());
        // istotal 1 marks the result row, while the workload and productivity rows above it keep
        // 0.
        blls.add(1);
        blls.add(getBlDisplayname());
        blls.add(getRsDisplayname());
        blls.addAll(Lists.newArrayList(Collections.nCopies(size, 0)));
        bldataSetBuilder.append(blls.toArray());

        return bldataSetBuilder.build();
    }

    private static DataSet buildMonthDataSet(DataSet set, ReportQueryParam param, List<Long> ids) {
        DataSet result = createMonthDateSet(set, param, ids);
        return result;
    }

    private static DataSet createMonthDateSet(DataSet sourSet, ReportQueryParam param, List<Long> ids) {
        //工作量
        List<Map> wkrowMaps = getWorkLoadMonthMaps(sourSet);//拿出工作量数组
        //行业工作量按照seqnum排序
        wkrowMaps.sort((m1, m2) -> {
            // Sorting by proidseq before grouping makes the LinkedHashMap below hold industries in
            // that order, and the same order is later imposed on the productivity groups.
            int i1 = (Integer) m1.get("proidseq");
            int i2 = (Integer) m2.get("proidseq");
            return i1 - i2;
        });
        Map<Object, List<Map>> wkgrpMap = wkrowMaps.stream().collect(Collectors.groupingBy(map -> map.get("professiona"),LinkedHashMap::new,Collectors.toCollection(ArrayList::new)));//行业分组

        DataSetBuilder wkdataSetBuilder = createMonthDataSetBuilder();
        DataSet  wkrs = getMonthDateSet(wkgrpMap,wkdataSetBuilder,getWlDisplayname());
        DataSet wktotalrs = buildTotalRow(wkrs,getGzlDisplayname());//给工作量的set添加一行合计的


        //生产力
        List<Long> proids = wkrowMaps.stream().map(map -> (Long) map.get("proid")).collect(Collectors.toList());
        // getProductivityMonthMaps returns an empty list, so the productivity block holds only its
        // header row and its total row sums to zero.
        List<Map> pdrowMaps = getProductivityMonthMaps(proids,param);//拿出生产力数组
        Map<Object, List<Map>> pdgrpMap = pdrowMaps.stream().collect(Collectors.groupingBy(map -> map.get("professiona"),LinkedHashMap::new,Collectors.toCollection(ArrayList::new)));//行业分组
        //按照行业工作量的顺序排序
        pdgrpMap = sortMapByKeyAsc(pdgrpMap, wkgrpMap);
        DataSetBuilder pddataSetBuilder = createMonthDataSetBuilder();
        DataSet  pdrs = getMonthDateSet(pdgrpMap,pddataSetBuilder, getPdDisplayname());
        DataSet pdtotalrs = buildTotalRow(pdrs,getSclDisplayname());//给生产力的set添加一行合计的

        //生成工作量+生产力的数据集

        String[] wkfieldNames = wkrs.getRowMeta().getFieldNames();
        String[] pdfieldNames = pdrs.getRowMeta().getFieldNames();
        //给生产力的每个字段+"pd_",防止与左侧set，字段相同join后数据错误
        pdfieldNames = Arrays.stream(pdfieldNames).map(f -> f.concat(" as ").concat("pd_").concat(f)).collect(Collectors.toList()).toArray(new String[0]);
        List<String> realpdnames = Arrays.stream(pdfieldNames).map(f -> "pd_".concat(f)).collect(Collectors.toList());
        //关联工作量+生产力
        DataSet joinDataSet = wkrs.join(pdrs, JoinType.INNER).on("professiona", "professiona")
                .select(wkfieldNames, pdfieldNames)
                .finish();
        // Projects the joined rows back onto the workload column names, with each month now
        // holding productivity minus workload. The inner join on professiona keeps the two header
        // rows apart, because their professiona values hold different titles, and it drops
        // industries present on only one side.
        DataSet tempset = joinDataSet.executeSql(String.format("select %s", getJoinSelects(wkfieldNames)));
        DataSetBuilder detailbuilder = createMonthDataSetBuilder();
        // The detail block gets its own header row built with twelve months so that its layout
        // matches the other blocks for the union.
        buildFirstRow(getBlDetailDisplayname(),12,detailbuilder);
        //行业平衡明细
        DataSet detailset = detailbuilder.build().union(tempset);

        //平衡
        DataSetBuilder bldataSetBuilder = createMonthDataSetBuilder();
       DataSet blset = buildBalanceSet(wktotalrs, pdtotalrs, bldataSetBuilder,12,getBlDisplayname());

        //根据勾选的checkbox拼接需要展示的对象
        FilterItemInfo filterItem = param.getFilter().getFilterItem("rpttype");
        DataSet unionrs = createMonthDataSetBuilder().build();
        // The checks are substring tests on the value's string form, so a value such as "1,3"
        // selects the workload and balance blocks. Blocks are appended to the empty starting set
        // in this order: workload, productivity, industry balance (4), then summary balance (3).
        if (filterItem.getValue().toString().contains("1"))
            unionrs = unionrs.union(wkrs.union(wktotalrs));
        if (filterItem.getValue().toString().contains("2"))
            unionrs = unionrs.union(pdrs.union(pdtotalrs));
        if (filterItem.getValue().toString().contains("4"))
        unionrs = unionrs.union(detailset);
        if (filterItem.getValue().toString().contains("3"))
        unionrs = unionrs.union(blset);
        return unionrs;
    }

    /**
     * Builds the select list for the joined set: identifier and integer columns pass through
     * unchanged, and month columns become pd_<m> - <m> as <m>, for example "pd_Mar - Mar as Mar".
     */
    private static String getJoinSelects(String[] wkfieldNames) {
        List<String> ls = new ArrayList<>(2);
        for (int i = 0; i < wkfieldNames.length; i++) {
            String field = wkfieldNames[i];
            // Matching by substring works because none of the twelve short month names contains
            // any of these markers.
            if (field.contains("istotal") || field.contains("type") || field.contains("professiona") || field.contains("_int")) {
                ls.add(field);
                continue;//非数字字段
            }
            String s = "pd_".concat(field).concat(" - ").concat(field).concat(" as ").concat(field);
            ls.add(s);
        }
        return Joiner.on(",").join(ls);
    }

    /**
     * Returns a new empty list whatever the arguments.
     */
    private static List<Map> getProductivityMonthMaps(List<Long> ids, ReportQueryParam param) {
        return Lists.newArrayList();
    }

    /**
     * Clearing first zeroes every field, so the result is midnight on 1 January of the given year
     * in the default time zone.
     */
    public static Date getFirstOfYear(int year) {
        Calendar calendar = Calendar.getInstance();
        // 清除所有信息
        calendar.clear();
        // 设置年份
        calendar.set(Calendar.YEAR, year);
        // 返回时间
        return calendar.getTime();
    }

    /**
     * Starting from 1 January, rolling DAY_OF_YEAR back by one wraps to the year's last day
     * without changing the year, so a leap year gives day 366; the time stays at midnight.
     */
    public static Date getLastOfYear(int year) {
        Calendar calendar = Calendar.getInstance();
        // 清除所有信息
        calendar.clear();
        // 设置年份
        calendar.set(Calendar.YEAR, year);
        // 把日期设置为当年的最后一天
        calendar.roll(Calendar.DAY_OF_YEAR, -1);
        // 返回时间
        return calendar.getTime();
    }

    /**
     * Writes a header row titled by type, then one row per group in grpMap's iteration order,
     * which is why callers pass a LinkedHashMap or the sorted TreeMap.
     */
    private static DataSet getMonthDateSet(Map<Object, List<Map>> grpMap,DataSetBuilder wkdataSetBuilder,String type) {
        buildFirstRow(type, Month.values().length, wkdataSetBuilder);
        for (Map.Entry<Object, List<Map>> me : grpMap.entrySet()) {
            // Months with no entries stay zero. Each present month's hours are summed and rounded
            // half-up to whole units; for example, March entries of 7.5 and 2.25 give 9.75, and 10
            // is stored at index 2.
            List<Object> ls = Lists.newArrayList(Collections.nCopies(12, BigDecimal.ZERO));
            Map<Object, List<Map>> monthMap = me.getValue().stream().collect(Collectors.groupingBy(map -> map.get("month")));//拿某行业月工作工数组
            for (Map.Entry<Object, List<Map>> mo : monthMap.entrySet()) {
                //1-12月
                int month = (int) mo.getKey();
                //汇总，一个月份的工作量
                BigDecimal totalhour = mo.getValue().stream().map(map -> new BigDecimal(map.get("totalhour").toString())).reduce(BigDecimal::add).get();
                //把list对应位置的值改了
                ls.set(month - 1, totalhour.setScale(0, RoundingMode.HALF_UP));
            }
            // The type column always receives the workload label here; the type argument only
            // titles the header row.
            ls.add(0);
            ls.add(getWlDisplayname());//第一列
            ls.add(me.getKey());//行业
            ls.addAll(Lists.newArrayList(Collections.nCopies(12, 0)));//int类型字段
            wkdataSetBuilder.append(ls.toArray());
        }
        DataSet rset = wkdataSetBuilder.build();
        return rset;
    }

    /**
     * 处理列转行，把工作量分解到每一个月份
     */
    private static List<Map> getWorkLoadMonthMaps(DataSet sourSet) {
        Iterator<Row> iterator = sourSet.iterator();
        List<Map> rowMaps = new ArrayList<>(2);
        while (iterator.hasNext()) {
            Row row = iterator.next();
            // Turns each source row into one map per month with a positive value; for example, a
            // row with january 8, march 0 and april 4 yields maps for months 1 and 4 only.
            for (Month m : Month.values()) {
                // Column names are lowercase full English month names, matching the aliases
                // written by getSelects.
                BigDecimal bigDecimal = row.getBigDecimal(m.getDisplayName(TextStyle.FULL, Locale.ENGLISH).toLowerCase());
                //把月份字段为非零的提出来
                if (bigDecimal.compareTo(BigDecimal.ZERO) > 0) {
                    Map<String, Object> rowMap = new HashMap<>();
                    // Rows lacking an industry id or name are dropped, because the grouping and
                    // sorting that follow are keyed on them.
                    if (Objects.isNull(row.get("proid")) || Objects.isNull(row.get("professiona"))) {
                        continue;
                    }
                    rowMap.put("professiona", row.getString("professiona"));
                    rowMap.put("month", m.getValue());
                    rowMap.put("totalhour", bigDecimal);
                    rowMap.put("proid",row.getLong("proid"));
                    rowMap.put("proidseq",row.getInteger("proidseq"));
                    rowMaps.add(rowMap);
                }
            }
        }
        return rowMaps;
    }

    /**
     * 汇总,因没有合计行
     */
    private static DataSet buildTotalRow(DataSet rset,String gzlDisplayname) {
        // Reusing rset's row meta lets the total row be unioned with rset later.
        DataSetBuilder dataSetBuilder = Algo.create(WorkloadRptQueryHelper.class.getName()).createDataSetBuilder(rset.getRowMeta());
        String[] fieldNames = rset.getRowMeta().getFieldNames();
        List<String> sumStr = new ArrayList<>(2);
        List<Object> valueStr = new ArrayList<>(2);
        valueStr.add(1);
        valueStr.add(gzlDisplayname);
        valueStr.add(getHjDisplayname());
        for (int i = 0; i < fieldNames.length; i++) {
            // Each month column adds a SUM expression and one zero for an integer column, which
            // relies on the layout having as many integer month columns as BigDecimal ones.
            if (Objects.equals(rset.getRowMeta().getDataType(i), DataType.BigDecimalType)) {//只拿月 份的字段
                sumStr.add(String.format("SUM(%s)", fieldNames[i]));
                valueStr.add(0);
            }
        }
        // The sums run on a copy of rset; the header row's zero months leave the sums unchanged.
        DataSet totalrs = rset.copy().executeSql(String.format("select %s", Joiner.on(",").join(sumStr)));
        List<Object> allObjs = new ArrayList<>(2);//sum首行合计数组,不是引用!
        for (Row rs : totalrs) {
            for (String field : totalrs.getRowMeta().getFieldNames()) {
                allObjs.add(rs.get(field));
            }
        }
        // Appends istotal 1, the block label, the total label and twelve zeros after the twelve
        // sums, matching the builder's column order.
        allObjs.addAll(valueStr);
        dataSetBuilder.append(allObjs.toArray());
        return dataSetBuilder.build();
    }

    /**
     * 第一行构造
     *
     * @param type              表头展示字段：如“行业工作量”
     */
    private static void buildFirstRow(String type, int length, DataSetBuilder dataSetBuilder) {
        // The header row holds length zero months, istotal 2, the title in both type and
        // professiona, and length integer zeros; callers pass 12 so the row fits
        // createMonthDataSetBuilder's layout.
        List<Object> firstrow = Lists.newArrayList(Collections.nCopies(length, BigDecimal.ZERO));
        //插入istotal
        firstrow.add(2);
        //插入文本类型（工作量、生产力）
        firstrow.add(type);
        //插入文本类型（行业）
        firstrow.add(type);
        firstrow.addAll(Lists.newArrayList(Collections.nCopies(length, 0)));//int类型字段
        dataSetBuilder.append(firstrow.toArray());
    }

    /**
     * 构造，工作量/生产力的数据集builder
     */
    private static DataSetBuilder createMonthDataSetBuilder() {
        // Column names use short English month names such as "Jan" and "Jan_int", unlike the
        // lowercase full names used in the query.
        List<String> fields = Arrays.stream(Month.values()).map(m -> m.getDisplayName(TextStyle.SHORT, Locale.ENGLISH)).collect(Collectors.toList());
        List<String> intfields = Arrays.stream(Month.values()).map(m -> String.format("%s_int", m.getDisplayName(TextStyle.SHORT, Locale.ENGLISH))).collect(Collectors.toList());
        fields.add("istotal");//插入字段istotal
        fields.add("type");//插入字段type
        fields.add("professiona");//插入字段professiona（行业）
        fields.addAll(intfields);
        List<DataType> types = Arrays.stream(Month.values()).map(m -> DataType.BigDecimalType).collect(Collectors.toList());
        List<DataType> inttypes = Arrays.stream(Month.values()).map(m -> DataType.IntegerType).collect(Collectors.toList());
        types.add(DataType.IntegerType);
        types.add(DataType.StringType);
        types.add(DataType.StringType);
        types.addAll(inttypes);
        // Field names and types must stay index-aligned: 12 BigDecimal months, istotal as Integer,
        // type and professiona as String, then 12 Integer month columns. Each call returns a new
        // builder.
        RowMeta rowMeta = new RowMeta(fields.toArray(new String[fields.size()]), types.toArray(new DataType[types.size()]));
        return Algo.create(WorkloadRptQueryHelper.class.getName()).createDataSetBuilder(rowMeta);
    }

    /**
     * 查询字段
     */
    private static String getSelects() {
        // The aliases professiona, proid and proidseq are the names getWorkLoadMonthMaps reads
        // back.
        ArrayList<String> ls = new ArrayList<>(2);
        ls.add("resourceplan");//商务资源计划
        ls.add("entryentity.industry.name as professiona");//行业
        ls.add("entryentity.industry.id as proid");//行业
        ls.add("entryentity.industry.seqnumtwo as proidseq");//行业两位编码，排序用
        // Produces, for example, "entryentity.january as january".
        for (Month m : Month.values()) {
            String s = m.getDisplayName(TextStyle.FULL, Locale.ENGLISH).toLowerCase();
            ls.add(String.format("entryentity.%s as %s", s, s));//十二个月
        }
        return Joiner.on(",").join(ls);
    }

    /**
     * Labels are looked up through ResManager on each call, so they follow the current language
     * resource.
     */
    private static String getWlDisplayname() {
        return ResManager.loadKDString("行业工作量","WorkloadRptQueryHelper_0","mmc-pmpd-formplugin",new Object[0]);
    }
    private static String getBlDisplayname() {
        return ResManager.loadKDString("汇总平衡","WorkloadRptQueryHelper_1","mmc-pmpd-formplugin",new Object[0]);
    }
    private static String getPdDisplayname() {
        return ResManager.loadKDString("行业生产力","WorkloadRptQueryHelper_2","mmc-pmpd-formplugin",new Object[0]);
    }
    private static String getHjDisplayname() {
        return ResManager.loadKDString("合 计：","WorkloadRptQueryHelper_3","mmc-pmpd-formplugin",new Object[0]);
    }
    private static String getRsDisplayname() {
        return ResManager.loadKDString("平衡结果：","WorkloadRptQueryHelper_4","mmc-pmpd-formplugin",new Object[0]);
    }
    private static String getBlDetailDisplayname() {
        return ResManager.loadKDString("行业平衡","WorkloadRptQueryHelper_6","mmc-pmpd-formplugin",new Object[0]);
    }
    private static String getGzlDisplayname() {
        return ResManager.loadKDString("工作量","WorkloadRptQueryHelper_7","mmc-pmpd-formplugin",new Object[0]);
    }
    private static String getSclDisplayname() {
        return ResManager.loadKDString("生产力","WorkloadRptQueryHelper_8","mmc-pmpd-formplugin",new Object[0]);
    }

    /**
     * 按照第二个map的key的顺序，把第一个map的key重新排序
     */
    public static Map sortMapByKeyAsc(Map map,Map cmap) {
        // Keys are sorted by their position in cmap's key order; for example, cmap keys [A, B, C]
        // and map keys {C, A} iterate as A then C. Keys not in cmap get index -1 and come first.
        List collect = (List) cmap.keySet().stream().collect(Collectors.toList());
        Map<Object, Object> sortMap = new TreeMap<>(new Comparator<Object>() {
            @Override
            public int compare(Object o1, Object o2) {
                int p1 = collect.indexOf(o1);
                int p2 = collect.indexOf(o2);
                int i = p1 - p2;
                return i;
            }
        });
        sortMap.putAll(map);
        return sortMap;
    }
}
