package kd.pmc.pmpd.common.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;

/**
 * 相似项目的主要要素：参考对象上的字段及其是否参与计算
 */
public class SimilarMainElement {

    private final Long id;

    private final String name;

    private final String entityProp;

    private final boolean useable;

    /**
     * @param entityObj   参考对象（业务对象）
     * @param mainElement 主要要素分录行：是否使用、要素名称、参考对象字段、字段属性
     */
    public SimilarMainElement(DynamicObject entityObj, DynamicObject mainElement) {
        this.id = ObjectConverterWrapper.getLong(mainElement.getPkValue());
        this.name = mainElement.getLocaleString("elementname").toString();
        String entityField = mainElement.getString("entityfield");
        String entityFieldProp = mainElement.getString("entityfieldprop");
        // 基础资料字段取其属性，如 customer.name
        this.entityProp = StringUtils.isBlank(entityFieldProp) || StringUtils.isBlank(entityField)
                ? entityField : entityField + "." + entityFieldProp;
        this.useable = mainElement.getBoolean("isuseable");
    }

    /**
     * 主要要素分录行id
     */
    public Long getId() {
        return id;
    }

    /**
     * 要素名称
     */
    public String getName() {
        return name;
    }

    /**
     * 参考对象上的字段路径
     */
    public String getEntityProp() {
        return entityProp;
    }

    /**
     * 是否参与计算
     */
    public boolean isUseable() {
        return useable;
    }
}
