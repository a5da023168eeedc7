/*
 * Keeps one entry row per bill marked as chosen while the user pages through bills. The choice is
 * shared with the parent view through the "selectedEntryIdMap" JSON entry in the parent's page
 * cache, which maps the bill pk as a string to the chosen entry id. On load the stored id is
 * looked up, its row is ticked and remembered in rowIndex, and afterBindData colours that row; the
 * page counter comes from the parent's "currentIdList" parameter. Ticking a row unticks the
 * others, so at most one row stays chosen, and saveChanged writes the current choice back before
 * each btn_previous or btn_next jump and before closing.
 */
package kd.pmc.pmpd.formplugin.workpackage;

import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.IntStream;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.form.events.BeforeClosedEvent;

import org.apache.commons.collections4.CollectionUtils;

/**
 * 页码选择器表单插件
 */
public class PaginationSelectorFormPlugin extends AbstractBillPlugIn {

    /**
     * Index of the entry row to highlight after binding; -1 means none, and only
     * fillBackColor4SelectedRow assigns it.
     */
    private int rowIndex = -1;

    @Override
    public void afterLoadData(EventObject e) {
        DynamicObject dataEntity = getModel().getDataEntity();
        IFormView parentView = this.getView().getParentView();
        Object pkValue = dataEntity.getPkValue();
        if (parentView != null) {
            IPageCache parentPageCache = parentView.getPageCache();
            Map<String, Long> selectedEntryIdMap = getSelectedEntryIdMap(parentPageCache);
            // The map is keyed by the bill pk as a string, so the pk is converted the same way
            // saveChanged stores it.
            Long selectedEntryId = selectedEntryIdMap.get(String.valueOf(pkValue));
            if (selectedEntryId != null) {
                fillBackColor4SelectedRow(selectedEntryId);
            } else {
                // There is no stored choice for this bill, so the highlight is removed from every
                // row.
                clearRowBackColor();
            }
            List<Object> allIdList = (List<Object>) parentView.getFormShowParameter().getCustomParam("currentIdList");
            if (CollectionUtils.isNotEmpty(allIdList)) {
                // The position is shown 1-based: a pk at index 2 of a 5-id list shows "3/5", and a
                // pk absent from the list gives indexOf -1 and shows "0/5".
                int index = allIdList.indexOf(pkValue);
                this.getModel().setValue("currentpage", String.format("%1$d/%2$d", index + 1, allIdList.size()));
            }
        }
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // Runs after afterLoadData has set rowIndex; setRowBackColor ignores the -1 default.
        this.setRowBackColor(this.rowIndex);
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners("btn_previous", "btn_next");
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        IDataEntityProperty property = e.getProperty();
        // Only the first change in the set is read.
        ChangeData changeData = e.getChangeSet()[0];
        String name = property.getName();
        if ("isselect".equals(name)) {
            this.selectChanged(changeData);
        }
    }

    @Override
    public void beforeClick(BeforeClickEvent evt) {
        super.beforeClick(evt);
        Control control = (Control) evt.getSource();
        String key = control.getKey();
        if ("btn_next".equals(key) || "btn_previous".equals(key)) {
            // 跳页时，设置数据未变更，保存被选择的数据id到父页面缓存中
            this.getModel().setDataChanged(false);
            this.saveChanged();
        }
    }

    /**
     * 保存改变数据
     */
    private void saveChanged() {
        IFormView parentView = this.getView().getParentView();
        if (parentView != null) {
            IPageCache parentPageCache = parentView.getPageCache();
            Map<String, Long> selectedEntryIdMap = this.getSelectedEntryIdMap(parentPageCache);
            DynamicObject dataEntity = this.getModel().getDataEntity(true);
            DynamicObjectCollection collection = dataEntity.getDynamicObjectCollection("entryentity");
            // The first ticked row wins and ends the method; because selectChanged keeps a single
            // row ticked, there is normally only one. For example, bill 1001 with row 55 ticked
            // stores {"1001":55}.
            for (DynamicObject dynamicObject : collection) {
                if (dynamicObject.getBoolean("isselect")) {
                    selectedEntryIdMap.put(String.valueOf(dataEntity.getPkValue()), (Long) dynamicObject.getPkValue());
                    // 保存选中数据到父页面缓存
                    parentPageCache.put("selectedEntryIdMap", SerializationUtils.toJsonString(selectedEntryIdMap));
                    parentPageCache.saveChanges();
                    return;
                }
            }
            // This is reached only when no row is ticked, so this bill's entry is dropped from the
            // map.
            selectedEntryIdMap.remove(String.valueOf(dataEntity.getPkValue()));
            // 没有选中数据时，从父页面缓存中移除
            parentPageCache.put("selectedEntryIdMap", SerializationUtils.toJsonString(selectedEntryIdMap));
            // Both branches put the new JSON and then call saveChanges, so the parent cache keeps
            // the change.
            parentPageCache.saveChanges();
        }
    }

    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        super.beforeClosed(e);
        // 关闭时不弹出保存确认框，选中的数据已经缓存
        e.setCheckDataChange(false);
        // Saving on close works like a page jump, so a choice made on the last bill shown is not
        // lost.
        this.saveChanged();
    }

    /**
     * @param pageCache 父页面缓存
     * */
    private Map<String, Long> getSelectedEntryIdMap(IPageCache pageCache) {
        String selectedEntryIdMapJson = pageCache.get("selectedEntryIdMap");
        // An absent key yields an empty map, so callers can put or remove without a null check.
        return selectedEntryIdMapJson == null ? new HashMap<>(16) : SerializationUtils.fromJsonString(selectedEntryIdMapJson, HashMap.class);
    }

    private void selectChanged(ChangeData changeData) {
        boolean isSelect = (boolean) changeData.getNewValue();
        int rowIndex = changeData.getRowIndex();
        if (isSelect) {
            int entryRowCount = this.getModel().getEntryRowCount("entryentity");
            // Unticks every other row, so selecting one row replaces any earlier choice on this
            // bill.
            for (int i = 0; i < entryRowCount; i++) {
                if (rowIndex != i) {
                    this.getModel().setValue("isselect", false, i);
                }
            }
            this.setRowBackColor(rowIndex);
        } else {
            // Unticking clears the colour of that row only.
            clearRowBackColor(new int[]{rowIndex});
        }
    }

    private void setRowBackColor(int rowIndex) {
        if (rowIndex >= 0) {
            EntryGrid entryGrid = (EntryGrid) this.getControl("entryentity");
            entryGrid.setRowBackcolor("#87CEFA", new int[]{rowIndex});
            // Besides being coloured, the row also becomes the grid's selected row.
            entryGrid.selectRows(rowIndex);
        }
    }

    private void clearRowBackColor(int[] rowIndexs) {
        EntryGrid entryGrid = (EntryGrid) this.getControl("entryentity");
        // A null colour removes the highlight from the given rows.
        entryGrid.setRowBackcolor(null, rowIndexs);
    }

    private void clearRowBackColor() {
        int entryRowCount = this.getModel().getEntryRowCount("entryentity");
        if (entryRowCount > 0) {
            // Builds the indices 0 to count-1; for example, 3 rows give {0,1,2}.
            int[] rowIndexs = IntStream.range(0, entryRowCount).toArray();
            this.clearRowBackColor(rowIndexs);
        }
    }

    private void fillBackColor4SelectedRow(Long selectedEntryId) {
        int entryRowCount = this.getModel().getEntryRowCount("entryentity");
        Object entryId;
        for (int i = 0; i < entryRowCount; i++) {
            entryId = this.getModel().getValue("entryentity.id", i);
            // 选中数据行id与id相等，标记选中数据的id和填充背景行
            if (selectedEntryId.equals(entryId)) {
                rowIndex = i;
                this.getModel().setValue("isselect", true, i);
                // The loop stops at the first match, and the rows after it are left untouched.
                break;
            }
        }
    }
}
