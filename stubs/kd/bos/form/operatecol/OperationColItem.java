// Stand-in for the platform: written from the calls the project makes; not the platform's code.
package kd.bos.form.operatecol;

/** One operation of a list row's operation column; packageData may hide it. */
public class OperationColItem {
    private final String operationKey;
    private boolean visible = true;

    public OperationColItem(String operationKey) {
        this.operationKey = operationKey;
    }

    public String getOperationKey() {
        return operationKey;
    }

    public boolean isVisible() {
        return visible;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }
}
