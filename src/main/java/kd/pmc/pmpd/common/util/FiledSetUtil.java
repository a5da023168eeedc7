/*
 * Copies a source bill into the data model of the open form, header fields first and then each
 * requested entry, all through model.setValue. Each requested entry is emptied and refilled row by
 * row. toValue turns base data values into primary keys before they are set, and each refilled
 * entry is refreshed on the view.
 */
package kd.pmc.pmpd.common.util;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.form.IFormView;

/**
 * 字段赋值工具：把一个单据的数据带到当前界面的新单据
 */
public final class FiledSetUtil {

    private FiledSetUtil() {
    }

    /**
     * 把源单据的表头字段和指定分录的数据赋值到界面模型，赋值会触发值改变事件
     *
     * @param source         源单据
     * @param model          界面模型
     * @param view           界面视图
     * @param entryNameList  要带入的分录，界面上这些分录原有的行会被清空
     * @param setFieldList   只带入这些表头字段，为空时带入全部表头字段
     * @param noSetFieldList 不带入的表头字段
     */
    public static void setNewDynamicObjectData(DynamicObject source, IDataModel model, IFormView view,
                                               List<String> entryNameList, List<String> setFieldList,
                                               List<String> noSetFieldList) {
        DynamicObjectType targetType = model.getDataEntityType();
        for (IDataEntityProperty property : source.getDynamicObjectType().getProperties()) {
            String name = property.getName();
            // Entries are copied only through entryNameList below; a multi-select base data field
            // is exempt from this skip, so it is copied as a header value.
            if (property instanceof EntryProp && !(property instanceof MulBasedataProp)) {
                continue;
            }
            // A null setFieldList lets every field through, but an empty one lets none through,
            // because contains then fails for every name. Fields the target type lacks are
            // skipped.
            if ("id".equals(name) || targetType.getProperty(name) == null
                    || (noSetFieldList != null && noSetFieldList.contains(name))
                    || (setFieldList != null && !setFieldList.contains(name))) {
                continue;
            }
            model.setValue(name, toValue(property, source.get(name)));
        }
        if (entryNameList == null) {
            return;
        }
        for (String entryName : entryNameList) {
            // Names that are not an entry on the form are skipped, so nothing is deleted for them.
            if (!(targetType.getProperty(entryName) instanceof EntryProp)) {
                continue;
            }
            DynamicObjectType rowType = ((EntryProp) targetType.getProperty(entryName)).getItemType();
            // Old rows are deleted first, so the form ends with exactly the source rows rather
            // than the old rows plus the copies.
            model.deleteEntryData(entryName);
            for (DynamicObject sourceRow : source.getDynamicObjectCollection(entryName)) {
                int row = model.createNewEntryRow(entryName);
                for (IDataEntityProperty property : sourceRow.getDynamicObjectType().getProperties()) {
                    String name = property.getName();
                    boolean isEntry = property instanceof EntryProp && !(property instanceof MulBasedataProp);
                    // seq is left to the new row, and nested entries below a row are not copied.
                    if ("id".equals(name) || "seq".equals(name) || isEntry || rowType.getProperty(name) == null) {
                        continue;
                    }
                    model.setValue(name, toValue(property, sourceRow.get(name)), row);
                }
            }
            view.updateView(entryName);
        }
    }

    /**
     * 基础资料取主键，多选基础资料取主键数组
     */
    private static Object toValue(IDataEntityProperty property, Object value) {
        // Each row of a multi-select collection holds its base data under fbasedataid. Rows whose
        // base data is null are left out, so the array can be shorter than the collection.
        if (property instanceof MulBasedataProp) {
            List<Object> pks = new ArrayList<>(10);
            for (DynamicObject row : (DynamicObjectCollection) value) {
                DynamicObject basedata = row.getDynamicObject("fbasedataid");
                if (basedata != null) {
                    pks.add(basedata.getPkValue());
                }
            }
            return pks.toArray();
        }
        if (value instanceof DynamicObject) {
            return ((DynamicObject) value).getPkValue();
        }
        return value;
    }
}
