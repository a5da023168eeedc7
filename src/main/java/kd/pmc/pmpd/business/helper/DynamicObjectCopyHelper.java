/*
 * Deep-copies a bill by walking its type's properties. Plain values are set on the target as read,
 * and entry collections are rebuilt row by row through the same recursion. Only the header is
 * given an id from ID.genLongId here.
 */
package kd.pmc.pmpd.business.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.property.EntryProp;
import kd.bos.id.ID;

/**
 * 单据复制：表头字段与全部分录行（含子分录）复制为一张新单据，表头与分录行都取新id
 */
public final class DynamicObjectCopyHelper {

    private DynamicObjectCopyHelper() {
    }

    /**
     * 复制单据
     *
     * @param source 源单据
     * @return 新单据（未保存）
     */
    public static DynamicObject copy(DynamicObject source) {
        DynamicObject target = new DynamicObject(source.getDynamicObjectType());
        copyValues(source, target);
        target.set("id", ID.genLongId());
        return target;
    }

    private static void copyValues(DynamicObject source, DynamicObject target) {
        for (IDataEntityProperty property : source.getDynamicObjectType().getProperties()) {
            String name = property.getName();
            // id is skipped at every level, so no copied row carries the source row's id.
            if ("id".equals(name)) {
                continue;
            }
            if (property instanceof EntryProp) {
                DynamicObjectCollection targetRows = target.getDynamicObjectCollection(name);
                for (DynamicObject sourceRow : source.getDynamicObjectCollection(name)) {
                    // Each new row uses the source row's own type, so the recursive call finds and
                    // copies any sub-entries inside it.
                    DynamicObject targetRow = new DynamicObject(sourceRow.getDynamicObjectType());
                    copyValues(sourceRow, targetRow);
                    // 加入分录时生成新的行id
                    targetRows.add(targetRow);
                }
            } else {
                target.set(name, source.get(name));
            }
        }
    }
}
