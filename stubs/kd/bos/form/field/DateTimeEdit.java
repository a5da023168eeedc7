// Stand-in for the platform: written from the calls the project makes; not the platform's code.
package kd.bos.form.field;

/** A date field; the dates it accepts are kept as its control metadata. */
public class DateTimeEdit extends FieldEdit {
    public void setMinDate(java.util.Date date) {
        view.updateControlMetadata(key, java.util.Collections.singletonMap("mindate", date));
    }

    public void setMaxDate(java.util.Date date) {
        view.updateControlMetadata(key, java.util.Collections.singletonMap("maxdate", date));
    }
}
