// Stand-in for the platform: written from the calls the project makes; not the platform's code.
package kd.bos.form.field;

public class TextEdit extends FieldEdit {
    /** The field's button: a click on it reaches the listener. */
    public void addButtonClickListener(kd.bos.form.control.events.ClickListener listener) {
        addClickListener(listener);
    }
}
