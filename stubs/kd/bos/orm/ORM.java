// Stand-in for the platform: written from the calls the project makes; not the platform's code.
package kd.bos.orm;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

public class ORM {
    public static ORM create() {
        return new ORM();
    }

    public long genLongId(String entity) {
        return kd.bos.id.ID.genLongId();
    }

    public DynamicObject newDynamicObject(String entity) {
        return BusinessDataServiceHelper.newDynamicObject(entity);
    }

    public DataSet queryDataSet(String algoKey, String entity, String selectFields, QFilter[] filters) {
        return QueryServiceHelper.queryDataSet(algoKey, entity, selectFields, filters);
    }

    public DataSet queryDataSet(String algoKey, String entity, String selectFields, QFilter[] filters, String orderBy) {
        return QueryServiceHelper.queryDataSet(algoKey, entity, selectFields, filters, orderBy);
    }

    public DataSet queryDataSet(String algoKey, String entity, String selectFields, QFilter[] filters, String orderBy, int top) {
        return QueryServiceHelper.queryDataSet(algoKey, entity, selectFields, filters, orderBy, top);
    }
}
