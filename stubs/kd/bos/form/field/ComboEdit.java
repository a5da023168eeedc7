// Stand-in for the platform: written from the calls the project makes; not the platform's code.
package kd.bos.form.field;

import java.util.ArrayList;
import java.util.List;

public class ComboEdit extends FieldEdit {
    private List<ComboItem> comboItems = new ArrayList<>();

    public void setComboItems(List<ComboItem> comboItems) {
        this.comboItems = comboItems;
        view.updateControlMetadata(key, java.util.Collections.singletonMap("items", comboItems.size()));
    }

    public List<ComboItem> getComboItems() {
        return comboItems;
    }
}
