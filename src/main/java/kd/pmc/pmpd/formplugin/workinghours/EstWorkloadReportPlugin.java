/*
 * Builds the rows of a report on estimated maintenance workload for resource plans, combining plan
 * data with yearly month-hour bills. query() first turns the report filter into QFilters. As a
 * side effect, this step fills startDate and year, which the later time filter and the year split
 * of month-hour bills read. Plans are then loaded with one row per linked project, those rows are
 * merged into comma-joined project columns, and each plan's bill number is used to fetch its
 * month-hour bills. Bills are split by year into current-year month columns plus before-year and
 * after-year totals. The "display" flag decides whether plans or bills drive the final left join.
 */
package kd.pmc.pmpd.formplugin.workinghours;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.report.AbstractReportListDataPlugin;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 功能描述：估时项目检修工作量统计典型方案
 */
public class EstWorkloadReportPlugin extends AbstractReportListDataPlugin {

	/**
	 * Used as the prefix of the algo key passed to each queryDataSet call in this class.
	 */
	public static final String resPlanAlgoKey = EstWorkloadReportPlugin.class.getName();
	/**
	 * Written by createYearFilterField during createResFilters. The time filter only checks
	 * whether it is null.
	 */
	Date startDate;
	/**
	 * Statistical year taken from the statisticalyear filter. When that filter is empty, it keeps
	 * its previous value, which starts at 0. It decides which bill rows fall in the current year
	 * and which fall before or after it.
	 */
	int year;

	/**
	 * 日志对象
	 */
	private static final Log logger = LogFactory.getLog(EstWorkloadReportPlugin.class);
	/**
	 * 查询字段
	 */
	public static String[] selectFields = new String[] { "resbillno", "customer", "overdevice", "mrtypemodel",
			"resourceplanstatus", "executestatus", "fixlevel", "workscope", "workcenter", "repaircycleroundup",
			"estiapproachtime", "estideparttime", "repaircycle", "preapproachtime", "predeparttime",
			"workrepaircycle", "projectbillnos", "projectnames", "totalsalehour", "beforeyearhour", "afteryearhour",
			"jan", "apr", "jul", "oct", "feb", "may", "aug", "nov", "mar", "jun", "sep", "dec", "planners", "id" };

	@Override
	public DataSet query(ReportQueryParam reportQueryParam, Object o) throws Throwable {
		logger.info("【开始 EstWorkloadReportPlugin】：报表查询query方法");

		// 构建检修主资源计划查询字段
		String selectedResProperty = getResSelectFields();
		// 构建过滤条件
		List<QFilter> qResFilterList = createResFilters();
		// createResFilters must run before the month-hour bills are queried, because it sets year
		// as it builds the filters.
		QFilter[] qResFilters = qResFilterList.toArray(new QFilter[0]);

		logger.info("【开始 EstWorkloadReportPlugin01】：根据报表过滤条件查询检修主资源计划");
		// The plan query yields one row per linked project entry, so a plan with three projects
		// arrives as three rows sharing one id.
		DataSet resDataSet = QueryServiceHelper.queryDataSet(resPlanAlgoKey + "pmpd_resourceplan", "pmpd_resourceplan",
				selectedResProperty, qResFilters, null);
		logger.info("【结束 EstWorkloadReportPlugin01】：根据报表过滤条件查询检修主资源计划");

		logger.info("【开始 EstWorkloadReportPlugin02】：整合检修主资源计划的多个项目编码、项目名称和项目计划员");

		DataSet resWithProDataSet = resWithProDataSet(resDataSet);
		// The left join keeps every plan row and adds the merged project columns to each. A plan
		// with several projects therefore still has several rows here, and they are collapsed by
		// the groupBy at the end.
		resDataSet = resDataSet.leftJoin(resWithProDataSet).on("id", "id").select(resDataSet.getRowMeta().getFieldNames(),
				new String[] { "projectbillnos", "projectnames", "planners" }).finish();

		logger.info("【结束 EstWorkloadReportPlugin02】：整合检修主资源计划的多个项目编码、项目名称和项目计划员");

		Set<String> resIds = new HashSet<>();
		// A copy is iterated so that resDataSet is still available for the join below. The set
		// removes repeated bill numbers left by the per-project rows.
		resDataSet.copy().forEach(row -> resIds.add(row.getString("resbillno")));

		logger.info("【开始 EstWorkloadReportPlugin03】：查询月工时统计单");
		DataSet monthHourBillDataSet = createMonthHourBillDataSet(resIds);
		logger.info("【结束 EstWorkloadReportPlugin03】：查询月工时统计单");

		DataSet resultDataSet;
		// When display is off, bills drive the join, so only plans with a bill row for the
		// statistical year appear. When it is on, every filtered plan appears, with empty month
		// and hour columns if it has none.
		if (!getQueryParam().getFilter().getBoolean("display")) {
			resultDataSet = monthHourBillDataSet.leftJoin(resDataSet).on("billno1", "resbillno").select(monthHourBillDataSet.getRowMeta().getFieldNames(),
			resDataSet.getRowMeta().getFieldNames()).finish();
		} else {
			resultDataSet = resDataSet.leftJoin(monthHourBillDataSet).on("resbillno", "billno1").select(resDataSet.getRowMeta().getFieldNames(),
			monthHourBillDataSet.getRowMeta().getFieldNames()).finish();
		}
		logger.info("【结束 EstWorkloadReportPlugin】：报表查询query方法");
		// Grouping on selectFields with no aggregates removes duplicate rows, such as those from
		// several projects of one plan. It also drops every column not listed, such as billno1 and
		// tyear.
		return resultDataSet.groupBy(selectFields).finish();
	}

	private DataSet createMonthHourBillDataSet(Set<String> resIds) {

		Set<Long> resIdLongs = new HashSet<>();
		// Plan ids are looked up again from the bill numbers, because month-hour bills reference
		// plans by id in resourceplan.
		DynamicObjectCollection resIdsCollection = QueryServiceHelper.query("pmpd_resourceplan", "id",
				new QFilter("billno", "in", resIds).toArray());
		for (DynamicObject dObj : resIdsCollection) {
			resIdLongs.add(dObj.getLong("id"));
		}

		DataSet monthHourBillAllDataSet = getMonthHourBillAllDataSet(resIdLongs);
		DataSet currentYearMonthHourBillDataSet = getCurrentYearMonthHourBillDataSet(monthHourBillAllDataSet);
		DataSet beforeYearMonthHourBillDataSet = getBeforeYearMonthHourBillDataSet(monthHourBillAllDataSet);
		DataSet afterYearMonthHourBillDataSet = getAfterYearMonthHourBillDataSet(monthHourBillAllDataSet);
		// Before-year and after-year totals are one row per plan, so these joins add one column
		// each without multiplying rows. A plan with no bills outside the current year gets empty
		// totals.
		DataSet monthHourBillDataSet = currentYearMonthHourBillDataSet.leftJoin(beforeYearMonthHourBillDataSet).on("resourceplan", "resourceplan")
				.select(currentYearMonthHourBillDataSet.getRowMeta().getFieldNames(), new String[] { "beforeyearhour" }).finish();
		monthHourBillDataSet = monthHourBillDataSet.leftJoin(afterYearMonthHourBillDataSet).on("resourceplan", "resourceplan").select(monthHourBillDataSet.getRowMeta().getFieldNames(),
				new String[] { "afteryearhour" }).finish();

		return monthHourBillDataSet;
	}

	private DataSet getAfterYearMonthHourBillDataSet(DataSet monthHourBillAllDataSet) {
		// With a statistical year of Y, bill rows for Y+1 and later land here. For example, two
		// later rows whose twelve months sum to 40 and 60 give afteryearhour 100.
		DataSet afterYearMonthHourBillDataSet = monthHourBillAllDataSet.filter("tyear > " + year);
		afterYearMonthHourBillDataSet = afterYearMonthHourBillDataSet
				.addField("jan+feb+mar+apr+may+jun+jul+aug+sep+oct+nov+dec", "afterhour");
		afterYearMonthHourBillDataSet = afterYearMonthHourBillDataSet.filter("1=1").groupBy(new String[] { "resourceplan" })
				.sum("afterhour", "afteryearhour").finish();
		return afterYearMonthHourBillDataSet;
	}

	private DataSet getBeforeYearMonthHourBillDataSet(DataSet monthHourBillAllDataSet) {
		// Same computation as the after-year total, but for rows with tyear below the statistical
		// year, summed per plan into beforeyearhour.
		DataSet beforeYearMonthHourBillDataSet = monthHourBillAllDataSet.filter("tyear < " + year);
		beforeYearMonthHourBillDataSet = beforeYearMonthHourBillDataSet
				.addField("jan+feb+mar+apr+may+jun+jul+aug+sep+oct+nov+dec", "beforehour");
		beforeYearMonthHourBillDataSet = beforeYearMonthHourBillDataSet.filter("1=1").groupBy(new String[] { "resourceplan" })
				.sum("beforehour", "beforeyearhour").finish();
		return beforeYearMonthHourBillDataSet;
	}

	private DataSet getCurrentYearMonthHourBillDataSet(DataSet monthHourBillAllDataSet) {
		// Only these rows keep separate month columns. Their month aliases must match the jan…dec
		// names in selectFields.
		DataSet currentYearMonthHourBillDataSet = monthHourBillAllDataSet.filter("tyear=" + year);
		return currentYearMonthHourBillDataSet;
	}

	private DataSet getMonthHourBillAllDataSet(Set<Long> resIds) {
				
		String properties = getMonthHourBillSelectFields();
		
		List<QFilter> qFilters = new ArrayList<>();
		qFilters.add(new QFilter("resourceplan", "in", resIds));
		
		DataSet monthHourBillAllDataSet = QueryServiceHelper.queryDataSet(resPlanAlgoKey + "pmpd_monthhourbill", "pmpd_monthhourbill",
				properties, qFilters.toArray(new QFilter[0]), null);
		
		return monthHourBillAllDataSet;
	}
	
	private String getMonthHourBillSelectFields() {
		
		// Aliases jan…dec and tyear are what the year filters and summing expressions above refer
		// to. billno1 is the key that query() joins to resbillno.
		return "resourceplan,resourceplan.billno AS billno1,"
				+ "entryentity_total.tyear AS tyear,"
				+ "entryentity_total.tjanuary AS jan,"
				+ "entryentity_total.tfebruary AS feb,"
				+ "entryentity_total.tmarch AS mar,"
				+ "entryentity_total.tapril AS apr,"
				+ "entryentity_total.tmay AS may,"
				+ "entryentity_total.tjune AS jun,"
				+ "entryentity_total.tjuly AS jul,"
				+ "entryentity_total.taugust AS aug,"
				+ "entryentity_total.tseptember AS sep,"
				+ "entryentity_total.toctober AS oct,"
				+ "entryentity_total.tnovember AS nov,"
				+ "entryentity_total.tdecember AS dec,"
				+ "entryentity_total.ttotal AS ttotal";
	}

	/**
	 * 将{@code DataSet}变为以检修资源计划为行的二维数据
	 *
	 * @param resDataSet 查询到的{@code DataSet}
	 * @return 整合后的二维{@code DataSet}
	 */
	private DataSet resWithProDataSet(DataSet resDataSet) {
		// Groups by plan id and joins each plan's project numbers, names and planners with a
		// full-width comma. For example, two projects give "P1，P2".
		DataSet newDataSet = resDataSet.groupBy(new String[] { "id" }).groupConcat("projectbillno", "projectbillnos", "，").groupConcat("projectname", "projectnames", "，")
				.groupConcat("planner", "planners", "，").finish();
		// The grouping already gives one row per id, so this step only keeps the four columns that
		// are joined back in query().
		return newDataSet.groupBy(new String[]{"id", "projectbillnos", "projectnames", "planners"}).finish();
	}

	/**
	 * 构建检修主资源计划查询的过滤条件
	 *
	 * @return 构建查询检修主资源计划的过滤条件表达式集合
	 */
	private List<QFilter> createResFilters() {
		FilterInfo filter = getQueryParam().getFilter(); // 过滤条件

		ArrayList<QFilter> qfList = new ArrayList<>();

		createProjectOrgFilter(filter, qfList);

		createOrgFilter(filter, qfList);

		// This must run before createEstiapproachTimeFilter, which reads the startDate set here.
		createYearFilterField(filter);

		createEstiapproachTimeFilter(filter, qfList); // 过滤进场离场区间

		createCustomerFilter(filter, qfList);

		createOverDeviceFilter(filter, qfList);

		createFixModelFilter(filter, qfList);

		createWorkCenterFilter(filter, qfList);

		createPulishStatusFilter(filter, qfList);

		return qfList;
	}

	private void createYearFilterField(FilterInfo filter) {
		// If statisticalyear is empty, startDate becomes null, which disables the estimated time
		// filter below.
		startDate = filter.getDate("statisticalyear");
		if (startDate != null) {
			Calendar calStart = Calendar.getInstance();
			calStart.setTime(startDate);
			// Any date within year Y yields year = Y. The adjusted startDate is afterwards used
			// only to check whether the filter is set.
			year = calStart.get(Calendar.YEAR);
			calStart.set(year, 0, 0, 0, 0, 0);
			startDate = calStart.getTime();
		}
	}

	private void createProjectOrgFilter(FilterInfo filter, ArrayList<QFilter> qfList) {
		DynamicObject projectorg = filter.getDynamicObject("projectorg");
		if (projectorg != null) {
			qfList.add(new QFilter("projectorg", "=", projectorg.getPkValue()));
		}
	}

	private void createOrgFilter(FilterInfo filter, ArrayList<QFilter> qfList) {
		DynamicObject org = filter.getDynamicObject("org"); // 资源执行单位
		if (org != null) {
			qfList.add(new QFilter("org", "=", org.getPkValue()));
		}
	}

	/**
	 * Keeps plans whose estimated stay overlaps the selected days: approach no later than the end
	 * of endtime's day, and departure no earlier than the start of begintime's day, when it is set.
	 */
	private void createEstiapproachTimeFilter(FilterInfo filter, ArrayList<QFilter> qfList) {
		Date beginDate = filter.getDate("begintime");
		Date endDate = filter.getDate("endtime");

		// Both calendars start at the current time, but each is read only when its matching filter
		// date is present.
		Calendar beginCal = Calendar.getInstance();
		Calendar endCal = Calendar.getInstance();
		QFilter qFilter = null;

		if (beginDate != null) {
			beginCal.setTime(beginDate);
			beginCal.set(Calendar.HOUR, 0);
			beginCal.set(Calendar.HOUR_OF_DAY, 0);
			beginCal.set(Calendar.MINUTE, 0);
			beginCal.set(Calendar.SECOND, 0);
			beginCal.set(Calendar.MILLISECOND, 0);
		}

		if (endDate != null) {
			endCal.setTime(endDate);
			endCal.set(Calendar.HOUR_OF_DAY, 23);
			endCal.set(Calendar.MINUTE, 59);
			endCal.set(Calendar.SECOND, 59);
			endCal.set(Calendar.MILLISECOND, 999);
		}

		if (endDate != null) {
			qFilter = new QFilter("estiapproachtime", "<=", endCal.getTime());
		}

		// The filter is added only when both endtime and statisticalyear are set; otherwise no
		// time condition applies. Without begintime the departure is not bounded.
		if (startDate != null && qFilter != null) {
			if (beginDate != null) {
				qFilter.and(new QFilter("estideparttime", ">=", beginCal.getTime()));
			}
			qfList.add(qFilter);
		}
	}

	private void createCustomerFilter(FilterInfo filter, ArrayList<QFilter> qfList) {
		DynamicObject customerft = filter.getDynamicObject("customerft"); // 服务客户
		if (customerft != null) {
			qfList.add(new QFilter("customer", "=", customerft.getPkValue()));
		}
	}

	private void createOverDeviceFilter(FilterInfo filter, ArrayList<QFilter> qfList) {
		DynamicObject overdeviceft = filter.getDynamicObject("overdeviceft"); // 检修设备
		if (overdeviceft != null) {
			qfList.add(new QFilter("overdevice", "=", overdeviceft.getPkValue()));
		}
	}

	private void createFixModelFilter(FilterInfo filter, ArrayList<QFilter> qfList) {
		DynamicObjectCollection fixmodels = filter.getDynamicObjectCollection("fixmodels"); // 检修机型
		Set<Long> fixmodelSet = new HashSet<>(8);
		// Each selected model's primary key is cast to Long. If nothing is selected, no model
		// condition is added.
		if (!ObjectUtils.isEmpty(fixmodels) && fixmodels.size() > 0) {
			fixmodels.forEach(t -> fixmodelSet.add((Long) t.getPkValue()));
		}
		if (fixmodelSet != null && fixmodelSet.size() > 0) {
			qfList.add(new QFilter("fixmodel", "in", fixmodelSet));
		}
	}

	private void createWorkCenterFilter(FilterInfo filter, ArrayList<QFilter> qfList) {
		DynamicObject workcenterft = filter.getDynamicObject("workcenterft"); // 检修过程管控-工作中心（已有）
		if (workcenterft != null) {
			qfList.add(new QFilter("workcenter", "=", workcenterft.getPkValue()));
		}
	}

	private void createPulishStatusFilter(FilterInfo filter, ArrayList<QFilter> qfList) {
		Object pulishstatusft = filter.getValue("pulishstatusft"); // 发布状态
		if (pulishstatusft != null) {
			// Only the first character of the selected status value is compared.
			qfList.add(new QFilter("pulishstatus", "=", pulishstatusft.toString().charAt(0)));
		}
		// This condition is added on every query, whatever the other filters hold, so only plans
		// with version 0 are ever reported.
		qfList.add(new QFilter("version", "=", 0l));
	}

	/**
	 * 构建检修主资源计划查询字段
	 *
	 * @return 构建检修主资源计划查询字段
	 */
	private String getResSelectFields() {
		// The three entry_project fields cause one row per project entry. Their aliases
		// projectbillno, projectname and planner are the inputs resWithProDataSet concatenates.
		String propertys = "id,billno AS resbillno,"
				// 服务客户
				+ "customer,"
				// 检修设备
				+ "overdevice,"
				+ "fixmodel AS mrtypemodel,"
				// 资源计划状态
				+ "resourceplanstatus,"
				//执行状态
				+ "executestatus,"
				// 检修等级
				+ "fixlevel,"
				// 检修项目大类
				+ "workscope,"
				// 检修过程管控-工作中心（已有）
				+ "workcenter,"
				// 进离场时间-估计
				+ "estiapproachtime,estideparttime,repaircycle,"
				// 进离场时间-预计
				+ "repaircycleroundup,preapproachtime,predeparttime,"
				// 检修周期(天)
				+ "workrepaircycle,"
				// 关联检修项目计划的项目号
				+ "entry_project.projcet.number AS projectbillno,"
				// 关联检修项目计划的项目
				+ "entry_project.projcet.name AS projectname,"
				// 项目计划员
				+ "entry_project.projcet.planner AS planner,"
				// 合计-机组修理基本工时（饱和小时）
				+ "salehours AS totalsalehour";

		return propertys;
	}

}
