/*
 * Fills the estimated-hours entry grid with one row of averaged routine and non-routine hours per
 * industry, based on completed manufacturing-process records of the chosen projects. calculate()
 * reads those records and maps each row's first-level industry and area to a second-level industry
 * through the cached mapping. It then accumulates hours per project within each industry.
 * filterProject may then drop projects per industry according to the strategy. buildEntryData
 * averages what remains, and the result replaces the existing entry rows.
 */
package kd.pmc.pmpd.formplugin.workinghours;

import com.google.common.collect.Lists;
import com.google.common.collect.Table;

import java.math.BigDecimal;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.pmc.pmpd.common.consts.WorkHourTemplateConsts;
import kd.pmc.pmpd.common.helper.IndustryMappingHelper;
import kd.pmc.pmpd.common.helper.LocaleStringHelper;
import kd.pmc.pmpd.common.helper.ObjectConverterWrapper;
import kd.pmc.pmpd.common.helper.control.EntryGridHelper;
import kd.pmc.pmpd.formplugin.model.IndustryWorkHourBo;
import kd.pmc.pmpd.formplugin.workinghours.strategy.AverageValueStrategy;
import kd.pmc.pmpd.formplugin.workinghours.strategy.ICalculateStrategy;

/**
 * 功能：项目估时：基础工时估时修正编辑页面
 *
 */
public class EstimatedHoursTemplateEditPlugin extends AbstractWorkHourTemplateEditPlugin {
	
	private static final Log LOG = LogFactory.getLog(EstimatedHoursTemplateEditPlugin.class);
	
	@Override
	protected boolean calculate(ICalculateStrategy calculateStrategy, List<Object> projectIds) {
		// Only records of the given projects with billstatus "C" are read.
		QFilter[] filters = new QFilter[] {
				new QFilter("project", "in",
						projectIds),
				new QFilter("billstatus",
						"=", "C") };
		Table<Long, Long, Long> industryMappingCache = IndustryMappingHelper.getMappingFromCache();
		// Row positions follow the column string: 0 project, 1 operation industry, 2 hours, 3
		// transaction type, 4 area. The try block closes the DataSet when done.
		try (
				DataSet dataSet = ORM
						.create()
						.queryDataSet(
								this.getClass().getSimpleName(),
								"sfc_mromanuftech",
								"project, oprentryentity.oprprofessiona, oprentryentity.oprworkhours, transactiontype, mftentryseq.area", //实体columns参数
								filters)) {
			Map<Long, IndustryWorkHourBo<ProjectWorkHourBo>> industryMap = new HashMap<>(16);
			for (Row row : dataSet) {
				Long industryOneId = ObjectConverterWrapper.getLong(row.get(1));
				// Rows whose industry converts to 0 are skipped and contribute no hours.
				if (industryOneId ==0){
					continue;
				}
				Long areaId = ObjectConverterWrapper.getLong(row.get(4));
				Long industryTwoId = industryMappingCache.get(industryOneId, areaId);
				// When the (industry, area) pair has no mapping or maps to 0, the row is grouped
				// under its own first-level industry.
				if (industryTwoId == null || industryTwoId == 0) {
					industryTwoId = industryOneId;
				}
				// The group key is the second-level industry. The first-level id stored is that of
				// the first row creating the group, and later rows only add hours.
				IndustryWorkHourBo<ProjectWorkHourBo> industryWorkHourBo = industryMap.computeIfAbsent(industryTwoId,
						k -> new IndustryWorkHourBo<>(industryOneId));
				ProjectWorkHourBo projectWorkHourBo = industryWorkHourBo.getProjectWorkHourBoMap()
						.computeIfAbsent(row.getLong(0), k -> new ProjectWorkHourBo());
				Long transactionTypeId = ObjectConverterWrapper.getLong(row.get(3));
				BigDecimal hour = ObjectConverterWrapper.getBigDecimal(row.get(2));
				// 指定事务类型的工时计为非例行工时
				if (transactionTypeId.equals(WorkHourTemplateConsts.EstimatedWorkHourTemplateConsts.NON_ROUTINE_TRANSACTION_TYPE)) {
					projectWorkHourBo.addNonRoutineWorkHour(hour);
				} else {
					projectWorkHourBo.addRoutineWorkHour(hour);
				}
			}

			// No usable rows means nothing to average, so the user is warned and false is returned
			// without touching the grid.
			if (industryMap.isEmpty()) {
				getView().showTipNotification(LocaleStringHelper.buildEmptyQueryResultMsg(
						"sfc_mromanuftech",
						"oprentryentity.oprprofessiona"));
				return false;
			}

			filterProject(calculateStrategy, industryMap);

			TableValueSetter tvs = buildEntryData(industryMap);
			// Existing entry rows are removed before the new ones are created, so the grid holds
			// only this run's results.
			getModel().deleteEntryData("entryentity");
			EntryGridHelper.batchCreateNewEntryRow(getView(), "entryentity", tvs);
		}
		return true;
	}

	/**
	 * 	对历史项目进行过滤(Excluded based on specific policies)
	 * @param calculateStrategy 过滤策略包括等额更新和变幅更新.
	 * @param industryMap 行业分组
	 */
	private void filterProject(ICalculateStrategy calculateStrategy, Map<Long, IndustryWorkHourBo<ProjectWorkHourBo>> industryMap) {
		//    1. 如果是等额更新，就直接计算所有历史项目的平均值    2. 如果是变幅更新，就需要将每个行业下的项目按照估算工时从小到大进行排序，按照规则挑算
		if (calculateStrategy instanceof AverageValueStrategy) {
			return;
		}
		for (Map.Entry<Long, IndustryWorkHourBo<ProjectWorkHourBo>> entry : industryMap.entrySet()) {
			IndustryWorkHourBo<ProjectWorkHourBo> industryWorkHourBo = entry.getValue();
			Map<Long, ProjectWorkHourBo> projectWorkHourBoMap = industryWorkHourBo.getProjectWorkHourBoMap();
			// An industry with only one project is left as is and not passed to the strategy.
			if (projectWorkHourBoMap.size() == 1) {
				continue;
			}
			// Project ids are sorted ascending by routine plus non-routine hours. For example,
			// totals 30, 10 and 20 give the order of the projects with 10, 20 and 30, and
			// calculateStrategy.peek chooses from this ordered list.
			List<Long> projectIds = projectWorkHourBoMap.entrySet().stream()
					.sorted(Comparator.comparing(projectEntry -> projectEntry.getValue().getRoutineWorkHours().add(
							projectEntry.getValue().getNonRoutineWorkHours())))
					.map(Map.Entry::getKey).collect(Collectors.toList());

			Set<Long> selectedProjectIds = calculateStrategy.peek(projectIds);
			// Projects the strategy did not pick are removed from the industry, so buildEntryData
			// averages only the chosen ones.
			projectWorkHourBoMap.entrySet().removeIf(o -> !selectedProjectIds.contains(o.getKey()));
			LOG.info("[{}]Select projects to participate in the calculation of working hours. industryId: {}, projectIds: {}", getModel().getDataEntityType().getName(), entry.getKey(), projectIds);
		}
	}

	/**
	 * 组装表格数据
	 * @param industryMap 分组行业
	 * @return 表格二维数据集合
	 */
	private TableValueSetter buildEntryData(Map<Long, IndustryWorkHourBo<ProjectWorkHourBo>> industryMap) {
		TableValueSetter tvs = new TableValueSetter(WorkHourTemplateConsts.EstimatedWorkHourTemplateConsts.ENTRY_FIELDS.toArray(new String[0]));
		// The average strategy is always used here, whichever strategy calculate received. That
		// strategy only affects which projects remain.
		ICalculateStrategy averageValueStrategy = CalculateFactory.getAverageValueStrategy();
		for (Map.Entry<Long, IndustryWorkHourBo<ProjectWorkHourBo>> industryEntry : industryMap.entrySet()) {
			IndustryWorkHourBo<ProjectWorkHourBo> industryWorkHourBo = industryEntry.getValue();
			Map<Long, ProjectWorkHourBo> projectWorkHourBoMap = industryWorkHourBo.getProjectWorkHourBoMap();
			List<BigDecimal> routineHours = Lists.newArrayListWithExpectedSize(projectWorkHourBoMap.size());
			List<BigDecimal> nonRoutineHours = Lists.newArrayListWithExpectedSize(projectWorkHourBoMap.size());
			for (Map.Entry<Long, ProjectWorkHourBo> projectEntry : projectWorkHourBoMap.entrySet()) {
				ProjectWorkHourBo projectWorkHourBo = projectEntry.getValue();
				routineHours.add(projectWorkHourBo.getRoutineWorkHours());
				nonRoutineHours.add(projectWorkHourBo.getNonRoutineWorkHours());
			}
			BigDecimal routineHoursAverageResult = averageValueStrategy.calculate(routineHours);
			BigDecimal nonRoutineHoursAverageResult = averageValueStrategy.calculate(nonRoutineHours);
			// Values follow the order of ENTRY_FIELDS: first-level id, second-level id, then the
			// two averages, the same two again, and their sum. For example, averages 12 and 3 fill
			// the last column with 15.
			tvs.addRow(new Object[]{industryWorkHourBo.getIndustryOneId(), industryEntry.getKey(), routineHoursAverageResult,
					nonRoutineHoursAverageResult, routineHoursAverageResult, nonRoutineHoursAverageResult, routineHoursAverageResult.add(nonRoutineHoursAverageResult)});
		}
		return tvs;
	}


	/**
	 * Running totals for one project, kept separately for routine and non-routine transaction
	 * types. Both start at zero, so a project seen only in one kind still reports 0 for the other.
	 */
	private static class ProjectWorkHourBo {

		private BigDecimal routineWorkHours = BigDecimal.ZERO;

		private BigDecimal nonRoutineWorkHours = BigDecimal.ZERO;

		private void addRoutineWorkHour(BigDecimal routineWorkHour) {
			this.routineWorkHours = this.routineWorkHours.add(routineWorkHour);
		}

		private void addNonRoutineWorkHour(BigDecimal nonRoutineWorkHour) {
			this.nonRoutineWorkHours = this.nonRoutineWorkHours.add(nonRoutineWorkHour);
		}

		public BigDecimal getRoutineWorkHours() {
			return routineWorkHours;
		}

		public BigDecimal getNonRoutineWorkHours() {
			return nonRoutineWorkHours;
		}
	}
}
