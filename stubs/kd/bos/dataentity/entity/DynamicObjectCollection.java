// Stand-in for the platform: written from the calls the project makes; not the platform's code.
package kd.bos.dataentity.entity;

import java.util.ArrayList;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

/** Rows of an entry (or the rows a query returns). New rows get their own id and the next seq. */
public class DynamicObjectCollection extends ArrayList<DynamicObject> {
    private static final long serialVersionUID = 1L;
    private DynamicObjectType dynamicObjectType;
    private Object parent;

    public DynamicObjectCollection() {
    }

    public DynamicObjectCollection(DynamicObjectType type, Object parent) {
        this.dynamicObjectType = type;
        this.parent = parent;
    }

    public int getRowCount() {
        return size();
    }

    /** A collection fires no events here, so there is nothing to hold off between beginInit and endInit. */
    public void beginInit() {
    }

    public void endInit() {
    }

    public DynamicObjectType getDynamicObjectType() {
        return dynamicObjectType;
    }

    public Object getParent() {
        return parent;
    }

    public DynamicObject addNew() {
        DynamicObject row = new DynamicObject(dynamicObjectType);
        add(row);
        return row;
    }

    @Override
    public boolean add(DynamicObject row) {
        adopt(row, size() + 1);
        return super.add(row);
    }

    @Override
    public void add(int index, DynamicObject row) {
        adopt(row, index + 1);
        super.add(index, row);
    }

    private void adopt(DynamicObject row, int seq) {
        if (parent instanceof DynamicObject) {
            row.setParent((DynamicObject) parent);
            if (row.getDynamicObjectType().getProperty("id") != null && isZero(row.get("id"))) {
                row.set("id", kd.bos.id.ID.genLongId());
            }
            if (row.getDynamicObjectType().getProperty("seq") != null && isZero(row.get("seq"))) {
                row.set("seq", seq);
            }
        }
    }

    private static boolean isZero(Object v) {
        return v == null || (v instanceof Number && ((Number) v).longValue() == 0);
    }
}
