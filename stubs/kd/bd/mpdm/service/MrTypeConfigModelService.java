// Stand-in for another app's service: bd/mpdm IMrTypeConfigModelService, written from the calls the project makes; not its code.
package kd.bd.mpdm.service;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/** The model hierarchy of mpdm_maintenequipmodel: each model names its level and its parent model. */
public class MrTypeConfigModelService {

    /** The model and its ancestors by level ("modelone", "modelmpdone"...), the nearest one of a level first. */
    public Map<String, Long> getParentTypeById(Long modelId) {
        Map<String, Long> levels = new HashMap<>(8);
        Set<Object> seen = new HashSet<>();
        DynamicObject model = modelId == null ? null : BusinessDataServiceHelper.loadSingle(modelId, "mpdm_maintenequipmodel");
        while (model != null && seen.add(model.getPkValue())) {
            String level = model.getString("level");
            if (level != null && !level.isEmpty()) {
                levels.putIfAbsent(level, model.getLong("id"));
            }
            model = model.getDynamicObject("parent");
        }
        return levels;
    }

    /** getParentTypeById of each model of the list, by model id (empty ids are left out). */
    public Map<Long, Map<String, Long>> getParentTypesMap(List<Object> modelIds) {
        Map<Long, Map<String, Long>> types = new HashMap<>(8);
        for (Object modelId : modelIds) {
            if (modelId instanceof Long && (Long) modelId != 0L) {
                types.put((Long) modelId, getParentTypeById((Long) modelId));
            }
        }
        return types;
    }

    /** The model type ("modelone" level) of a maintenance model: itself or its nearest such ancestor; null when it has none. */
    public Long getMrTypeModelId(Object modelId) {
        return modelId instanceof Long ? getParentTypeById((Long) modelId).get("modelone") : null;
    }
}
