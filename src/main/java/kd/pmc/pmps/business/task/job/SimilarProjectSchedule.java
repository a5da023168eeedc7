/*
 * Runs as a scheduled task that scores candidate projects against one reference bill and rewrites
 * that bill's similar-project list. execute reads the calculation parameters and loads the scheme
 * and the list found by calculation log and bill id. It then calls scoreCandidates and
 * bestProjects in that order, because bestProjects adds threshold scores to the map that
 * scoreCandidates built. That score map is the only shared state: candidates enter at zero, main
 * elements add points or drop entries, threshold elements add points, and the filtered, sorted
 * entries replace every entry row of the list before a single save.
 */
package kd.pmc.pmps.business.task.job;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.filter.FilterBuilder;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.workflow.engine.rule.expression.property.ExpressionProperty;
import kd.pmc.pmpd.common.helper.ObjectConverterWrapper;
import kd.pmc.pmpd.common.helper.SimilarPrjCalcParams;
import kd.pmc.pmps.business.task.helper.SmlarProjRecsHelper;
import kd.pmc.pmps.business.task.model.TaskRunTimeInfo;

/**
 * 相似项目计算任务：按相似项目方案给项目打分，把达到分数线的项目（按分数从高到低，至多计算界面上的项目数）
 * 写入参考单据的相似项目清单。
 * 主要要素（计算界面上勾选使用的）：参考单据的实体字段值与项目的项目字段值相同则得该要素分数，作为过滤条件的要素不相同时排除该项目；
 * 阈值要素：阈值对象中满足其过滤条件的记录引用了该项目则得阈值分数。
 */
public class SimilarProjectSchedule extends AbstractTask {

    private static final String PROJECT = "pmpd_project";

    private static final String SIMILAR_PROJECT = "pmpd_similarproject";

    /**
     * Resource bundle passed to loadKDString for every message of this task.
     */
    private static final String RESOURCE = "mmc-pmps-business";

    @Override
    public void execute(RequestContext requestContext, Map<String, Object> params) throws KDException {
        // The caller must put a SimilarPrjCalcParams under "params" and the reference bill id
        // under "billId"; a missing or wrongly typed value fails before anything is written.
        SimilarPrjCalcParams calcParams = (SimilarPrjCalcParams) params.get("params");
        long billId = ObjectConverterWrapper.getLong(params.get("billId"));
        // The full scheme is loaded because its filter JSON and its main and threshold element
        // entries are all read later.
        DynamicObject scheme = BusinessDataServiceHelper.loadSingle(calcParams.getSimilarProject(), SIMILAR_PROJECT);
        if (scheme == null) {
            throw new KDBizException(ResManager.loadKDString("相似项目方案不存在。", "SimilarProjectSchedule_0", RESOURCE));
        }
        // The list must already exist for this calculation log and bill; this task only fills it
        // and never creates one.
        DynamicObject recs = SmlarProjRecsHelper.getDetailid(new TaskRunTimeInfo(calcParams.getCallogId(), billId));
        if (recs == null) {
            throw new KDBizException(ResManager.loadKDString("相似项目清单不存在。", "SimilarProjectSchedule_1", RESOURCE));
        }
        // The lookup returned only id and billno, so the record is reloaded in full to get an
        // entry collection that can be written.
        recs = BusinessDataServiceHelper.loadSingle(recs.get("id"), SmlarProjRecsHelper.SMLARPROJRECS);
        this.feedbackProgress(10, ResManager.loadKDString("筛选项目。", "SimilarProjectSchedule_2", RESOURCE), null);
        // The value from getEntityObj is used as the reference bill's entity number when its field
        // values are read.
        Map<Long, Integer> scores = scoreCandidates(scheme, calcParams.getUsedElements(), calcParams.getEntityObj(), billId);
        // Reported before bestProjects because threshold elements are scored inside that call.
        this.feedbackProgress(50, ResManager.loadKDString("计算阈值要素。", "SimilarProjectSchedule_3", RESOURCE), null);
        // 分数线、项目数取计算界面上的
        List<Map.Entry<Long, Integer>> result = bestProjects(scheme, scores, calcParams.getScoreLine(), calcParams.getProjects());
        DynamicObjectCollection rows = recs.getDynamicObjectCollection("entryentity");
        // Clearing first makes a rerun replace the previous result instead of appending to it; an
        // empty result leaves the list with no rows.
        rows.clear();
        // Rows are added in sorted order, highest score first.
        for (Map.Entry<Long, Integer> entry : result) {
            DynamicObject row = rows.addNew();
            row.set("project", entry.getKey());
            row.set("score", entry.getValue());
        }
        // One save persists the cleared and refilled entries together.
        SaveServiceHelper.save(new DynamicObject[]{recs});
        this.feedbackProgress(100, ResManager.loadKDString("计算完成。", "SimilarProjectSchedule_4", RESOURCE), null);
    }

    /**
     * 候选项目（满足方案过滤条件的项目，参考单据本身是项目时除外）及其主要要素得分，usedElements为空时用方案中可用的主要要素
     */
    public static Map<Long, Integer> scoreCandidates(DynamicObject scheme, Set<Long> usedElements, String entityNumber, long billId) {
        // Insertion order keeps projects in query order, and that order decides ties after the
        // stable sort in bestProjects.
        Map<Long, Integer> scores = new LinkedHashMap<>(16);
        QFilter schemeFilter = conditionFilter(PROJECT, scheme.getString("filterjson_tag"));
        // When the scheme has no filter, no filter array is passed to the query; each candidate
        // starts at 0, so elements only add to it or remove it.
        for (DynamicObject project : QueryServiceHelper.query(PROJECT, "id", schemeFilter == null ? null : schemeFilter.toArray())) {
            scores.put(project.getLong("id"), 0);
        }
        // The id is removed only when the reference bill is itself a project, so a project is not
        // listed as similar to itself.
        if (StringUtils.equals(PROJECT, entityNumber)) {
            scores.remove(billId);
        }
        // Runs after the self-exclusion, so the removed id is never queried.
        scoreMainElements(scheme, usedElements, entityNumber, billId, scores);
        return scores;
    }

    /**
     * 加上阈值要素得分后，达到分数线的项目按分数从高到低，至多projects个（为0时不限）
     */
    public static List<Map.Entry<Long, Integer>> bestProjects(DynamicObject scheme, Map<Long, Integer> scores, int scoreLine, int projects) {
        // Changes the caller's map in place, so calling this twice on the same map counts
        // threshold points twice.
        scoreHoldElements(scheme, scores);
        // Example: scores {A=30, B=50, C=10} with scoreLine 20 and projects 1 give [B=50]; with
        // projects 0 they give [B=50, A=30]. Equal scores keep map order because sorted is stable
        // on an ordered stream.
        return scores.entrySet().stream()
                .filter(e -> e.getValue() >= scoreLine)
                .sorted((a, b) -> b.getValue().compareTo(a.getValue()))
                .limit(projects > 0 ? projects : Long.MAX_VALUE)
                .collect(Collectors.toList());
    }

    /**
     * Each main element reads one field path on the reference bill and one on projects, both
     * parsed from stored expression JSON. A project earns the element's score when the two share
     * any value, and a filter element drops a project that shares none. Elements run in entry
     * order, and each one sees only the projects that earlier filter elements left.
     */
    private static void scoreMainElements(DynamicObject scheme, Set<Long> usedElements, String entityNumber, long billId, Map<Long, Integer> scores) {
        for (DynamicObject element : scheme.getDynamicObjectCollection("mainelement")) {
            String entityField = expression(element.getString("entityfieldprop"));
            String projectField = expression(element.getString("projectfieldprop"));
            // An element is skipped when it is not selected, when either field path is blank, or
            // when no candidates remain; a skipped filter element excludes nothing.
            if ((usedElements == null ? !element.getBoolean("isuseable") : !usedElements.contains(element.getLong("id")))
                    || StringUtils.isBlank(entityField) || StringUtils.isBlank(projectField)
                    || scores.isEmpty()) {
                continue;
            }
            // A bill with no filled value yields an empty set, which matches nothing, so a filter
            // element then removes every candidate.
            Set<String> billValues = values(entityNumber, entityField, Collections.singleton(billId))
                    .getOrDefault(billId, Collections.emptySet());
            // Queried again for each element, against the candidates still present, since filter
            // elements shrink the key set.
            Map<Long, Set<String>> projectValues = values(PROJECT, projectField, scores.keySet());
            int score = element.getInt("score");
            boolean asFilter = element.getBoolean("isasfilter");
            Iterator<Map.Entry<Long, Integer>> iterator = scores.entrySet().iterator();
            while (iterator.hasNext()) {
                Map.Entry<Long, Integer> entry = iterator.next();
                Set<String> values = projectValues.getOrDefault(entry.getKey(), Collections.emptySet());
                // Multi-valued paths match when any one value is shared; for example, bill values
                // {7} and project values {3, 7} add the score.
                if (!Collections.disjoint(values, billValues)) {
                    entry.setValue(entry.getValue() + score);
                } else if (asFilter) {
                    // Removal goes through the iterator because the map is being iterated;
                    // removing through the map would throw ConcurrentModificationException.
                    iterator.remove();
                }
            }
        }
    }

    /**
     * For each threshold element, finds the field on its object that references projects, queries
     * that object's records limited to the current candidates and to the element's own condition,
     * and adds the threshold score once for each candidate that is referenced.
     */
    private static void scoreHoldElements(DynamicObject scheme, Map<Long, Integer> scores) {
        for (DynamicObject hold : scheme.getDynamicObjectCollection("holdelement")) {
            String holdEntity = ObjectConverterWrapper.getString(hold.get("holdobject_id"));
            // Elements with no object, or whose object has no field that references projects, are
            // skipped.
            String projectField = StringUtils.isBlank(holdEntity) ? null : projectField(holdEntity);
            if (projectField == null || scores.isEmpty()) {
                continue;
            }
            // Limited to the current candidates, so only projects that can still be listed are
            // queried.
            QFilter filter = new QFilter(projectField, "in", scores.keySet());
            QFilter holdFilter = conditionFilter(holdEntity, hold.getString("holdfilterjson_tag"));
            if (holdFilter != null) {
                filter.and(holdFilter);
            }
            // A set, so a project referenced by several matching records still scores only once
            // per element.
            Set<Long> hits = new HashSet<>(16);
            for (DynamicObject row : QueryServiceHelper.query(holdEntity, projectField + " project", filter.toArray())) {
                hits.add(row.getLong("project"));
            }
            int holdScore = hold.getInt("holdscore");
            for (Long projectId : hits) {
                // computeIfPresent leaves ids outside the map untouched.
                scores.computeIfPresent(projectId, (k, v) -> v + holdScore);
            }
        }
    }

    /**
     * 各记录在字段上已填的取值（基础资料取主键，为空时是0），按记录id
     */
    private static Map<Long, Set<String>> values(String entity, String field, Set<Long> ids) {
        // Ids with no kept value are absent from the result, and callers default them to an empty
        // set.
        Map<Long, Set<String>> values = new HashMap<>(ids.size());
        QFilter filter = new QFilter("id", "in", ids);
        // Aliasing the field as fieldvalue lets any path, including an entry path, be read back
        // under one name; one record can return several rows, and each adds a value.
        for (DynamicObject row : QueryServiceHelper.query(entity, "id," + field + " fieldvalue", filter.toArray())) {
            Object value = row.get("fieldvalue");
            // Because blank and "0" values are skipped, two records that both leave the field
            // empty never count as a match.
            if (value != null && StringUtils.isNotBlank(value.toString()) && !"0".equals(value.toString())) {
                values.computeIfAbsent(row.getLong("id"), k -> new HashSet<>(4)).add(value.toString());
            }
        }
        return values;
    }

    /**
     * 要素字段的表达式（字段路径），如 customer.number
     */
    private static String expression(String propJson) {
        // A missing field setting yields null, which the caller treats as blank and uses to skip
        // the element.
        if (StringUtils.isBlank(propJson)) {
            return null;
        }
        // The stored JSON is a serialized expression property; only its expression text is used.
        ExpressionProperty prop = SerializationUtils.fromJsonString(propJson, ExpressionProperty.class);
        return prop.getExpression();
    }

    /**
     * 实体上引用项目的字段：表头字段，或“分录.字段”
     */
    private static String projectField(String entityNumber) {
        // Walks header properties in declaration order and returns the first project reference,
        // scanning an entry's own properties when that entry is reached, so the first match in
        // declaration order wins whether it sits on the header or in an entry.
        MainEntityType type = MetadataServiceHelper.getDataEntityType(entityNumber);
        for (IDataEntityProperty property : type.getProperties()) {
            if (property instanceof BasedataProp && PROJECT.equals(((BasedataProp) property).getBaseEntityId())) {
                return property.getName();
            }
            if (property instanceof EntryProp) {
                for (IDataEntityProperty entryProperty : ((EntryProp) property).getItemType().getProperties()) {
                    if (entryProperty instanceof BasedataProp && PROJECT.equals(((BasedataProp) entryProperty).getBaseEntityId())) {
                        return property.getName() + "." + entryProperty.getName();
                    }
                }
            }
        }
        // Null makes the caller skip this threshold element.
        return null;
    }

    /**
     * 过滤条件（条件设置返回的JSON，其中 filterCondition 为过滤行）转为QFilter，无条件时为null
     */
    @SuppressWarnings("unchecked")
    private static QFilter conditionFilter(String entityNumber, String conditionJson) {
        if (StringUtils.isBlank(conditionJson)) {
            return null;
        }
        // The JSON is read as a map only to pull out filterCondition, which is serialized again
        // and parsed as a FilterCondition.
        Map<String, Object> condition = SerializationUtils.fromJsonString(conditionJson, Map.class);
        Object filterCondition = condition.get("filterCondition");
        if (filterCondition == null) {
            return null;
        }
        FilterCondition filter = SerializationUtils.fromJsonString(SerializationUtils.toJsonString(filterCondition), FilterCondition.class);
        // The target entity's metadata lets the builder resolve the field names used in the
        // condition rows.
        FilterBuilder builder = new FilterBuilder(MetadataServiceHelper.getDataEntityType(entityNumber), filter, true);
        builder.buildFilter(false);
        return builder.getQFilter();
    }
}
