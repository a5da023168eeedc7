// Stand-in for the platform: written from the calls the project makes; not the platform's code.
package kd.bos.form.events;

public class BeforeFieldPostBackEvent extends CancelableEvent {
    private static final long serialVersionUID = 1L;
    private final String key;
    private final Object value;
    private final int rowIndex;

    public BeforeFieldPostBackEvent(Object source, String key, Object value, int rowIndex) {
        super(source);
        this.key = key;
        this.value = value;
        this.rowIndex = rowIndex;
    }

    public String getKey() {
        return key;
    }

    public Object getValue() {
        return value;
    }

    public int getRowIndex() {
        return rowIndex;
    }
}
