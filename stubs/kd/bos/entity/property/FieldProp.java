// Stand-in for the platform: written from the calls the project makes; not the platform's code.
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class FieldProp extends DynamicProperty {
    public FieldProp(String name, Class<?> propertyType, Object defaultValue) {
        super(name, propertyType, defaultValue);
    }

    private boolean mustInput;

    public boolean isMustInput() {
        return mustInput;
    }

    public void setMustInput(boolean mustInput) {
        this.mustInput = mustInput;
    }
}
