package kd.pmc.pmpd.business.service;

import java.util.Map;

/**
 * 相似项目服务（mmc/pmpd/ISimilarProjectService）
 */
public interface ISimilarProjectService {

    /**
     * 按相似项目方案计算单据的相似项目
     *
     * @param entityId 单据id（方案的实体对象）
     * @param schemeId 相似项目方案id
     * @return result：相似项目id列表，如 "[12, 34]"，没有时为 "[]"
     */
    Map<String, Object> getSimilarProject(long entityId, long schemeId);
}
