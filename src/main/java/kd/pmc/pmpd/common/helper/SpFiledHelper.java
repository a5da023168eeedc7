/*
 * Collects a scheme's main elements by row id and turns them into the select-field string used to
 * query the reference object. Adding an element whose id already exists replaces it and keeps its
 * first position.
 */
package kd.pmc.pmpd.common.helper;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;

/**
 * 相似项目参考对象的字段工具：汇总主要要素，构建查询参考对象的字段
 */
public class SpFiledHelper {

    private final DynamicObject entityObj;

    private final Map<Long, SimilarMainElement> elements = new LinkedHashMap<>(16);

    /**
     * @param entityObj 参考对象（业务对象），单据类取单据编号，其他取编码
     */
    public SpFiledHelper(DynamicObject entityObj) {
        this.entityObj = entityObj;
    }

    public void addElement(SimilarMainElement element) {
        elements.put(element.getId(), element);
    }

    /**
     * 主要要素，按分录行id
     */
    public Map<Long, SimilarMainElement> getElements() {
        return elements;
    }

    /**
     * 查询参考对象的字段：id、单据编号或编码，以及各主要要素的字段
     */
    public String getEntitySelectors() {
        Set<String> fields = new LinkedHashSet<>(16);
        fields.add("id");
        // Bill-type reference objects are identified by billno, all others by number.
        fields.add("BillFormModel".equals(entityObj.getString("modeltype")) ? "billno" : "number");
        for (SimilarMainElement element : elements.values()) {
            if (StringUtils.isNotBlank(element.getEntityProp())) {
                fields.add(element.getEntityProp());
            }
        }
        // Example: a bill object with elements customer.name, amount and customer.name gives
        // "id,billno,customer.name,amount". The repeat is dropped, and elements are included
        // whether or not they are usable.
        return String.join(",", fields);
    }
}
