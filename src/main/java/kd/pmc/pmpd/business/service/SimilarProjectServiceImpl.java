/*
 * Loads a similar-project scheme and scores candidate projects for one record with
 * SimilarProjectSchedule. It keeps the best candidates using the scheme's score line and project
 * limit, and returns their ids as list text.
 */
package kd.pmc.pmpd.business.service;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.pmc.pmps.business.task.job.SimilarProjectSchedule;

/**
 * 相似项目服务：与相似项目计算任务（SimilarProjectSchedule）同样打分，直接返回达到分数线的项目
 */
public class SimilarProjectServiceImpl implements ISimilarProjectService {

    @Override
    public Map<String, Object> getSimilarProject(long entityId, long schemeId) {
        DynamicObject scheme = BusinessDataServiceHelper.loadSingle(schemeId, "pmpd_similarproject");
        // A scheme that does not exist is a business error, not an empty result.
        if (scheme == null) {
            throw new KDBizException(ResManager.loadKDString("相似项目方案不存在。", "SimilarProjectServiceImpl_0", "mmc-pmpd-business"));
        }
        // The scheme's entity object id is the entity number passed to scoring.
        String entityNumber = String.valueOf(scheme.get("entityobject_id"));
        // Only the keys of the best entries, the project ids, are kept; their scores are dropped.
        List<Long> projectIds = SimilarProjectSchedule.bestProjects(scheme,
                SimilarProjectSchedule.scoreCandidates(scheme, null, entityNumber, entityId), scheme.getInt("scoreline"), scheme.getInt("projects"))
                .stream().map(Map.Entry::getKey).collect(Collectors.toList());
        Map<String, Object> result = new HashMap<>(1);
        result.put("result", projectIds.toString());
        return result;
    }
}
