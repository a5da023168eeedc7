// Stand-in for the platform: written from the calls the project makes; not the platform's code.
package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.List;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataSetBuilder;
import kd.bos.algo.DataType;
import kd.bos.algo.RowMeta;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.stub.Query;
import kd.bos.stub.Store;

/** Flat rows of a select list over the store: one row per entry row when the list names an entry. */
public class QueryServiceHelper {
    public static DynamicObjectCollection query(String entity, String selectFields, QFilter[] filters) {
        return Query.run(entity, selectFields, filters, null, -1).toCollection();
    }

    public static DynamicObjectCollection query(String entity, String selectFields, QFilter[] filters, String orderBy) {
        return Query.run(entity, selectFields, filters, orderBy, -1).toCollection();
    }

    public static DynamicObjectCollection query(String entity, String selectFields, QFilter[] filters, String orderBy, int top) {
        return Query.run(entity, selectFields, filters, orderBy, top).toCollection();
    }

    public static DynamicObjectCollection query(String algoKey, String entity, String selectFields, QFilter[] filters, String orderBy) {
        return query(entity, selectFields, filters, orderBy);
    }

    public static DynamicObjectCollection query(String algoKey, String entity, String selectFields, QFilter[] filters, String orderBy, int top) {
        return query(entity, selectFields, filters, orderBy, top);
    }

    public static DynamicObject queryOne(String entity, String selectFields, QFilter[] filters) {
        DynamicObjectCollection rows = query(entity, selectFields, filters, null, 1);
        return rows.isEmpty() ? null : rows.get(0);
    }

    public static boolean exists(String entity, Object pk) {
        return Store.get().contains(entity, pk);
    }

    public static boolean exists(String entity, QFilter[] filters) {
        return !Store.get().find(entity, filters).isEmpty();
    }

    public static List<Object> queryPrimaryKeys(String entity, QFilter[] filters, String orderBy, int top) {
        List<Object> pks = new ArrayList<>();
        for (Object[] row : Query.run(entity, "id", filters, orderBy, -1).rows) {
            if (!pks.contains(row[0]) && (top <= 0 || pks.size() < top)) {
                pks.add(row[0]);
            }
        }
        return pks;
    }

    public static DataSet queryDataSet(String algoKey, String entity, String selectFields, QFilter[] filters) {
        return queryDataSet(algoKey, entity, selectFields, filters, null, -1);
    }

    public static DataSet queryDataSet(String algoKey, String entity, String selectFields, QFilter[] filters, String orderBy) {
        return queryDataSet(algoKey, entity, selectFields, filters, orderBy, -1);
    }

    public static DataSet queryDataSet(String algoKey, String entity, String selectFields, QFilter[] filters, String orderBy, int top) {
        return toDataSet(algoKey, Query.run(entity, selectFields, filters, orderBy, top));
    }

    public static DataSet toDataSet(String algoKey, Query q) {
        DataType[] types = new DataType[q.columns.size()];
        for (int i = 0; i < types.length; i++) {
            types[i] = Query.dataType(q.types.get(i));
        }
        DataSetBuilder builder = Algo.create(algoKey).createDataSetBuilder(new RowMeta(q.columns.toArray(new String[0]), types));
        for (Object[] row : q.rows) {
            builder.append(row);
        }
        return builder.build();
    }
}
