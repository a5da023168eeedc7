/*
 * Adds or reorders entry grid rows in bulk on a form and refreshes the grid afterwards. Creation
 * runs inside the model's init block so field change events stay quiet. Moving rebuilds the row
 * collection, renumbers seq from 1, marks the model changed and reselects the moved rows at their
 * new positions.
 */
package kd.pmc.pmpd.common.helper.control;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.form.IFormView;
import kd.bos.form.control.EntryGrid;

/**
 * 分录表格工具：批量新增行、批量移动行
 */
public final class EntryGridHelper {

    private EntryGridHelper() {
    }

    /**
     * 批量新增分录行，新增时不触发值改变事件，完成后刷新表格
     *
     * @param view     表单视图
     * @param entryKey 分录标识
     * @param values   行数据
     * @return 新增行的行号
     */
    public static int[] batchCreateNewEntryRow(IFormView view, String entryKey, TableValueSetter values) {
        if (values == null || values.getCount() == 0) {
            return new int[0];
        }
        IDataModel model = view.getModel();
        int[] rows;
        model.beginInit();
        try {
            rows = model.batchCreateNewEntryRow(entryKey, values);
        } finally {
            // Kept in finally so the model leaves init mode even when row creation throws.
            model.endInit();
        }
        view.updateView(entryKey);
        return rows;
    }

    /**
     * 把选中的行按原顺序整体移动到目标位置（从0开始），移动后重排序号并选中移动的行
     *
     * @param view        表单视图
     * @param entryKey    分录标识
     * @param selectRows  选中的行号
     * @param targetIndex 目标位置
     */
    public static void batchMoveEntryRow(IFormView view, String entryKey, int[] selectRows, int targetIndex) {
        if (selectRows == null || selectRows.length == 0) {
            return;
        }
        IDataModel model = view.getModel();
        DynamicObjectCollection rows = model.getEntryEntity(entryKey);
        // Out-of-range and repeated row numbers are dropped and the rest sorted, so the moved rows
        // keep their grid order whatever order they were selected in.
        int[] sorted = Arrays.stream(selectRows).filter(row -> row >= 0 && row < rows.size()).distinct().sorted().toArray();
        if (sorted.length == 0) {
            return;
        }
        List<DynamicObject> moving = new ArrayList<>(sorted.length);
        for (int row : sorted) {
            moving.add(rows.get(row));
        }
        List<DynamicObject> rest = new ArrayList<>(rows);
        rest.removeAll(moving);
        // 目标位置超出剩余行时放到末尾
        int index = Math.max(0, Math.min(targetIndex, rest.size()));
        // targetIndex counts within the rows left after removal. Example: with rows A B C D E,
        // selection {3,1} and target 0, moving is B D and rest is A C E. The result is B D A C E,
        // and rows 0 and 1 are selected.
        rest.addAll(index, moving);
        rows.clear();
        rows.addAll(rest);
        for (int i = 0; i < rows.size(); i++) {
            // seq is rewritten on every row so the numbering follows the new order.
            rows.get(i).set("seq", i + 1);
        }
        model.setDataChanged(true);
        view.updateView(entryKey);

        int[] newRows = new int[moving.size()];
        for (int i = 0; i < newRows.length; i++) {
            newRows[i] = index + i;
        }
        EntryGrid entryGrid = view.getControl(entryKey);
        if (entryGrid != null) {
            entryGrid.selectRows(newRows, newRows[0]);
        }
    }
}
