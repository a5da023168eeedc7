// Stand-in for the platform: written from the calls the project makes; not the platform's code.
package kd.bos.entity.property;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.ValueMapItem;

public class ComboProp extends FieldProp {
    private final List<ValueMapItem> comboItems = new ArrayList<>();

    public ComboProp(String name, String defValue) {
        super(name, String.class, defValue);
    }

    public Object getDefValue() {
        return getDefaultValue();
    }

    public List<ValueMapItem> getComboItems() {
        return comboItems;
    }

}
