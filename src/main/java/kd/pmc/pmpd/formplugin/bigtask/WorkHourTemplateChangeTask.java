/*
 * Runs as a background scheduled task that regenerates the work hour estimate bills affected by
 * changed templates and then builds a change report. The raw "data" map is first converted into a
 * WorkHourTemplateChangeTaskDto, including the nested industry and stage change records. From the
 * DTO's bill ids, WorkHourTemplateHelper builds a template-by-bill table. That table is then used
 * twice: to regenerate the bills in batches and to produce the final report. Progress moves from 0
 * through the batch percentages to 99 before the report, and custom data ends as a warning or a
 * success count.
 */
package kd.pmc.pmpd.formplugin.bigtask;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Table;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.schedule.executor.AbstractTask;
import kd.pmc.pmpd.business.workhour.WorkHourTemplateHelper;
import kd.pmc.pmpd.common.bigtask.BigTaskHelper;
import kd.pmc.pmpd.common.helper.ObjectConverterWrapper;
import kd.pmc.pmpd.common.model.EstimatedBillChangeInfo;
import kd.pmc.pmpd.common.model.IndustryWorkHourModifiedData;
import kd.pmc.pmpd.common.model.StageTemplateModifiedData;
import kd.pmc.pmpd.common.model.WorkHourTemplateChangeTaskDto;

import org.apache.commons.collections4.MapUtils;

public class WorkHourTemplateChangeTask extends AbstractTask {

    private static final Log LOG = LogFactory.getLog(WorkHourTemplateChangeTask.class);

    @Override
    public void execute(RequestContext requestContext, Map<String, Object> params) throws KDException {
        String taskName = ResManager.loadKDString("[工时模板变更任务]", "WorkHourTemplateChangeTask_0", "mmc-pmpd-formplugin");
        LOG.info("{}Start execution. params: {}", taskName, params);

        feedbackProgress(
                0,
                ResManager.loadKDString("已经进入任务执行环节，开始执行任务", "WorkHourTemplateChangeTask_1", "mmc-pmpd-formplugin"),
                null
        );

        // The cast is unchecked; when "data" is absent or empty the task only reports a warning
        // and returns, so no bill is regenerated and no report is written.
        Map<String, Object> dataMap = (Map<String, Object>) params.get("data");
        if (MapUtils.isEmpty(dataMap)) {
            feedbackCustomdata(BigTaskHelper.warn(
                    taskName,
                    ResManager.loadKDString("没有数据可以执行。", "WorkHourTemplateChangeTask_2", "mmc-pmpd-formplugin")
            ));
            return;
        }

        // 把数据转换下
        WorkHourTemplateChangeTaskDto dto = convert2WorkHourTemplateChangeTaskDto(dataMap);
        // The same flag is passed to the table lookup, the regeneration and the report, so all
        // three calls work in one mode.
        boolean isEstimatedWorkHourTemplate = dto.isEstimatedWorkHourTemplate();
        // key：模板id
        Map<Long, List<IndustryWorkHourModifiedData>> templateId2ModifiedData = dto.getTemplateId2ModifiedData();

        // 行：模板id，列：引用模板的工时估算单id，值：引用模板的工时估算单重新生成所必需的数据
        Table<Long, Long, EstimatedBillChangeInfo> templateId2EstimatedBillTable =
                WorkHourTemplateHelper.getTemplateId2EstimatedBillTable(isEstimatedWorkHourTemplate, dto.getEstimatedBillIds());
        // The bill ids come from the table's column key set, so a bill that references several
        // templates is regenerated only once.
        List<Long> estimatedBillIds = Lists.newArrayList(templateId2EstimatedBillTable.columnKeySet());
        int totalSize = estimatedBillIds.size();
        feedbackProgress(
                0,
                String.format(ResManager.loadKDString("查询到有%d条工时估算单引用了该模板，正在重新生成...",
                        "WorkHourTemplateChangeTask_3", "mmc-pmpd-formplugin"), totalSize),
                null
        );

        // 分批重新生成工时估算单
        int batchSize = WorkHourTemplateHelper.getBatchSizeFromAppParam();
        // Ceiling division: totalSize 250 with batchSize 100 gives 2, and the remainder 50 adds a
        // third batch; totalSize 0 gives 0 batches, which skips the loop and never divides by zero
        // in calculateProgress.
        int times = totalSize / batchSize;
        times = totalSize % batchSize == 0 ? times : times + 1;
        int startIndex;
        int endIndex;
        for (int i = 0; i < times; i++) {
            startIndex = i * batchSize;
            // Clamping the end index sizes the last batch to what is left, so 250 bills run as
            // [0,100), [100,200) and [200,250).
            endIndex = Math.min(startIndex + batchSize, totalSize);
            try {
                // Each call gets only the current batch's ids, but the whole table is passed
                // alongside them.
                WorkHourTemplateHelper.regenerateEstimatedBill(
                        isEstimatedWorkHourTemplate,
                        estimatedBillIds.subList(startIndex, endIndex).toArray(),
                        templateId2EstimatedBillTable
                );
            } catch (CloneNotSupportedException e) {
                // The checked clone failure is rethrown as a system-error business exception,
                // which stops the remaining batches and skips the report.
                throw new KDBizException(e, BosErrorCode.systemError, new Object[]{e.getMessage()});
            }

            // Progress is based on the end index, so after the second of three batches it reports
            // 200/250, which is 80.
            feedbackProgress(
                    calculateProgress(endIndex, totalSize),
                    String.format(ResManager.loadKDString("操作分批处理中，每批%1$d张，已完成 %2$d/%3$d张",
                            "WorkHourTemplateChangeTask_4", "mmc-pmpd-formplugin"), batchSize, endIndex, totalSize),
                    null
            );
        }

        // Progress is pinned at 99 here so that 100 is not shown before the report has been
        // generated.
        feedbackProgress(
                99,
                ResManager.loadKDString("正在生成模板变更报告...", "WorkHourTemplateChangeTask_5", "mmc-pmpd-formplugin"),
                null
        );
        // The report combines the submitted template changes with the table of affected bills,
        // keyed by template id in both.
        WorkHourTemplateHelper.generateReportFromTemplate(
                isEstimatedWorkHourTemplate,
                dto.getUserId(),
                dto.getCreageOrgId(),
                templateId2ModifiedData,
                templateId2EstimatedBillTable
        );
        // Success reports the number of distinct bills regenerated, not the number of templates.
        feedbackCustomdata(BigTaskHelper.success(
                taskName,
                totalSize
        ));
    }

    /**
     * Computes a whole-number percent: the float ratio is formatted with no fraction digits and
     * parsed back, so 1 of 3 gives "33" and 2 of 3 gives 66.67, rounded to "67"; values up to 100
     * need no grouping separator, so the parse succeeds.
     */
    private int calculateProgress(int completedSize, int totalSize) {
        NumberFormat numberFormat = NumberFormat.getInstance();
        numberFormat.setMaximumFractionDigits(0);
        return Integer.parseInt(numberFormat.format((float) completedSize / totalSize * 100));
    }

    /**
     * 将Map类型转换为WorkHourTemplateChangeTaskDto
     * @param dataMap 任务输入参数
     * @return WorkHourTemplateChangeTaskDto对象
     */
    private WorkHourTemplateChangeTaskDto convert2WorkHourTemplateChangeTaskDto(Map<String, Object> dataMap) {
        WorkHourTemplateChangeTaskDto result = new WorkHourTemplateChangeTaskDto();
        // Missing keys are passed to ObjectConverterWrapper as null, and the DTO keeps whatever
        // that conversion returns.
        result.setUserId(ObjectConverterWrapper.getLong(dataMap.get("userId")));
        result.setCreageOrgId(ObjectConverterWrapper.getLong(dataMap.get("creageOrgId")));
        result.setEstimatedWorkHourTemplate(
                ObjectConverterWrapper.getBoolean(dataMap.get("estimatedWorkHourTemplate"))
        );
        Object templateId2ModifiedDataObj = dataMap.get("templateId2ModifiedData");
        // A value that is not a Map leaves the template change field unset on the DTO.
        if (templateId2ModifiedDataObj instanceof Map) {
            Map<String, List<Map<String, Object>>> id2ModifiedData = (Map<String, List<Map<String, Object>>>) templateId2ModifiedDataObj;
            Map<Long, List<IndustryWorkHourModifiedData>> templateId2ModifiedData = Maps.newHashMapWithExpectedSize(id2ModifiedData.size());
            for (Map.Entry<String, List<Map<String, Object>>> entry : id2ModifiedData.entrySet()) {
                // Keys arrive as strings and are parsed to Long, so a non-numeric key throws
                // NumberFormatException; computeIfAbsent merges keys such as "7" and "07" into one
                // list for template 7.
                List<IndustryWorkHourModifiedData> modifiedDatas = templateId2ModifiedData.computeIfAbsent(Long.parseLong(entry.getKey()), k -> new ArrayList<>(10));
                for (Map<String, Object> modifiedDataMap : entry.getValue()) {
                    modifiedDatas.add(convert2IndustryWorkHourModifiedDataDto(modifiedDataMap));
                }
            }
            result.setTemplateId2ModifiedData(templateId2ModifiedData);
        }

        Object estimatedBillIdsObj = dataMap.get("estimatedBillIds");
        // Only a List is accepted; its elements are cast as they are, with no per-element
        // conversion.
        if (estimatedBillIdsObj instanceof List) {
            result.setEstimatedBillIds((List<Long>) estimatedBillIdsObj);
        }
        return result;
    }

    /**
     * Converts a raw list of stage change maps; input that is not a List yields an immutable empty
     * list instead of null.
     */
    private List<StageTemplateModifiedData> convert2StageTemplateModifiedDataDto(Object obj) {
        if (obj instanceof List) {
            List<Map<String, Object>> modifiedDatas = (List<Map<String, Object>>) obj;
            List<StageTemplateModifiedData> result = new ArrayList<>(10);
            for (Map<String, Object> modifiedDataMap : modifiedDatas) {
                StageTemplateModifiedData modifiedData = new StageTemplateModifiedData();
                for (Map.Entry<String, Object> modifiedDataEntry : modifiedDataMap.entrySet()) {
                    Object value = modifiedDataEntry.getValue();
                    // Unknown keys fall through to default and are ignored, and a key that is
                    // absent leaves its field at the object's default.
                    switch (modifiedDataEntry.getKey()) {
                        case "stage":
                            modifiedData.setStage(ObjectConverterWrapper.getInt(value));
                            break;

                        case "percentage":
                            modifiedData.setPercentage(ObjectConverterWrapper.getBigDecimal(value));
                            break;

                        case "oldPercentage":
                            modifiedData.setOldPercentage(ObjectConverterWrapper.getBigDecimal(value));
                            break;

                        default:
                            // do nothing
                    }
                }
                result.add(modifiedData);
            }
            return result;
        }

        return Collections.emptyList();
    }

    /**
     * Builds one industry change record from a map by matching each key to a setter, ignoring
     * unknown keys.
     */
    private IndustryWorkHourModifiedData convert2IndustryWorkHourModifiedDataDto(
            Map<String, Object> modifiedDataMap
    ) {
        IndustryWorkHourModifiedData modifiedData = new IndustryWorkHourModifiedData();
        for (Map.Entry<String, Object> modifiedDataEntry : modifiedDataMap.entrySet()) {
            Object value = modifiedDataEntry.getValue();
            switch (modifiedDataEntry.getKey()) {
                case "industryOneId":
                    modifiedData.setIndustryOneId(ObjectConverterWrapper.getLong(value));
                    break;

                case "industryId":
                    modifiedData.setIndustryId(ObjectConverterWrapper.getLong(value));
                    break;

                case "routineWorkHour":
                    modifiedData.setRoutineWorkHour(ObjectConverterWrapper.getBigDecimal(value));
                    break;

                case "nonRoutineWorkHour":
                    modifiedData.setNonRoutineWorkHour(ObjectConverterWrapper.getBigDecimal(value));
                    break;

                case "totalHours":
                    modifiedData.setTotalHours(ObjectConverterWrapper.getBigDecimal(value));
                    break;

                case "oldRoutineWorkHour":
                    modifiedData.setOldRoutineWorkHour(ObjectConverterWrapper.getBigDecimal(value));
                    break;

                case "oldNonRoutineWorkHour":
                    modifiedData.setOldNonRoutineWorkHour(ObjectConverterWrapper.getBigDecimal(value));
                    break;

                case "oldTotalHours":
                    modifiedData.setOldTotalHours(ObjectConverterWrapper.getBigDecimal(value));
                    break;

                case "stageTemplateModifiedDataList":
                    // The nested stage list is converted through the stage converter, so a
                    // malformed nested value becomes an empty list instead of an error.
                    modifiedData.setStageTemplateModifiedDataList(convert2StageTemplateModifiedDataDto(value));
                    break;

                default:
                    // do nothing
            }
        }

        return modifiedData;
    }
}
