// Stand-in for the platform: written from the calls the project makes; not the platform's code.
package kd.bos.form.field;

import kd.bos.form.control.Control;

public class FieldEdit extends Control {
    public String getFieldKey() {
        return key;
    }

    public kd.bos.dataentity.metadata.IDataEntityProperty getProperty() {
        return getModel().getProperty(key);
    }

    public void setMustInput(boolean mustInput) {
        view.updateControlMetadata(key, java.util.Collections.singletonMap("mi", mustInput));
    }
}
