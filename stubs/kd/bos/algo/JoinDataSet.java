// Stand-in for the platform: written from the calls the project makes; not the platform's code.
package kd.bos.algo;

import java.util.ArrayList;
import java.util.List;

/** join(other, type).on(leftField, rightField).select(leftItems, rightItems).finish(). */
public class JoinDataSet {

    private final DataSet left;
    private final DataSet right;
    private final JoinType type;
    private final List<String[]> keys = new ArrayList<>();
    private List<Expr.Item> leftItems;
    private List<Expr.Item> rightItems;

    JoinDataSet(DataSet left, DataSet right, JoinType type) {
        this.left = left;
        this.right = right;
        this.type = type;
    }

    public JoinDataSet on(String leftField, String rightField) {
        keys.add(new String[] {leftField, rightField});
        return this;
    }

    /** Select items of each side, "field" or "expr [as] alias"; without select() all fields of both sides are kept. */
    public JoinDataSet select(String[] leftFields, String[] rightFields) {
        leftItems = Expr.items(leftFields);
        rightItems = Expr.items(rightFields);
        return this;
    }

    public DataSet finish() {
        RowMeta lm = left.getRowMeta();
        RowMeta rm = right.getRowMeta();
        List<Expr.Item> li = leftItems != null ? leftItems : Expr.items(lm.getFieldNames());
        List<Expr.Item> ri = rightItems != null ? rightItems : Expr.items(rm.getFieldNames());
        int[] lk = new int[keys.size()];
        int[] rk = new int[keys.size()];
        for (int k = 0; k < lk.length; k++) {
            lk[k] = lm.index(keys.get(k)[0]);
            rk[k] = rm.index(keys.get(k)[1]);
        }
        List<Object[]> out = new ArrayList<>();
        for (Object[] l : left.data()) {
            boolean matched = false;
            for (Object[] r : right.data()) {
                if (matches(l, lk, r, rk)) {
                    out.add(combine(li, lm, l, ri, rm, r));
                    matched = true;
                }
            }
            if (!matched && type == JoinType.LEFT) {
                out.add(combine(li, lm, l, ri, rm, null));
            }
        }
        RowMeta lOut = Expr.meta(li, lm);
        RowMeta rOut = Expr.meta(ri, rm);
        String[] names = new String[lOut.size() + rOut.size()];
        DataType[] types = new DataType[names.length];
        for (int i = 0; i < names.length; i++) {
            RowMeta m = i < lOut.size() ? lOut : rOut;
            int j = i < lOut.size() ? i : i - lOut.size();
            names[i] = m.name(j);
            types[i] = m.getDataType(j);
        }
        return new DataSet(new RowMeta(names, types), out);
    }

    private static boolean matches(Object[] l, int[] lk, Object[] r, int[] rk) {
        for (int k = 0; k < lk.length; k++) {
            Object a = l[lk[k]];
            Object b = r[rk[k]];
            if (a == null || b == null || Expr.compare(a, b) != 0) {
                return false;
            }
        }
        return true;
    }

    private static Object[] combine(List<Expr.Item> li, RowMeta lm, Object[] l, List<Expr.Item> ri, RowMeta rm, Object[] r) {
        Object[] values = new Object[li.size() + ri.size()];
        for (int i = 0; i < li.size(); i++) {
            values[i] = li.get(i).expr.eval(lm, l);
        }
        for (int i = 0; i < ri.size(); i++) {
            values[li.size() + i] = r == null ? null : ri.get(i).expr.eval(rm, r);
        }
        return values;
    }
}
