/*
 * Holds one main-element row of a similar-project scheme as an immutable value: its row id, name,
 * the field path to read on the reference object, and whether it takes part in the calculation.
 * The path comes from the serialized expression in entityfieldprop, not from the display-only
 * field name.
 */
package kd.pmc.pmpd.common.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.workflow.engine.rule.expression.property.ExpressionProperty;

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
     * @param mainElement 主要要素分录行：是否使用、要素名称、实体字段（显示名）、实体字段属性（表达式JSON）
     */
    public SimilarMainElement(DynamicObject entityObj, DynamicObject mainElement) {
        this.id = ObjectConverterWrapper.getLong(mainElement.getPkValue());
        this.name = mainElement.getLocaleString("elementname").toString();
        // 实体字段只是显示名，字段路径取实体字段属性中的表达式，如 customer.name
        String entityFieldProp = mainElement.getString("entityfieldprop");
        // A blank property leaves the path null, and SpFiledHelper then leaves the element out of
        // its query fields.
        this.entityProp = StringUtils.isBlank(entityFieldProp) ? null
                : SerializationUtils.fromJsonString(entityFieldProp, ExpressionProperty.class).getExpression();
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
