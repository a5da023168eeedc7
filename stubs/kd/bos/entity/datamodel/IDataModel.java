// Stand-in for the platform: written from the calls the project makes; not the platform's code.
package kd.bos.entity.datamodel;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.MainEntityType;

public interface IDataModel {
    Object getValue(String key);

    Object getValue(String key, int row);

    Object getValue(String key, int row, int parentRow);

    void setValue(String key, Object value);

    void setValue(String key, Object value, int row);

    void setValue(String key, Object value, int row, int parentRow);

    void setItemValueByID(String key, Object pk);

    DynamicObject getDataEntity();

    DynamicObject getDataEntity(boolean includeEntry);

    MainEntityType getDataEntityType();

    IDataEntityProperty getProperty(String key);

    DynamicObjectCollection getEntryEntity(String entryKey);

    DynamicObject getEntryRowEntity(String entryKey, int row);

    int getEntryRowCount(String entryKey);

    int createNewEntryRow(String entryKey);

    int[] batchCreateNewEntryRow(String entryKey, int count);

    int[] batchCreateNewEntryRow(String entryKey, TableValueSetter values);

    int[] appendEntryRow(String entryKey, int row, int count);

    void deleteEntryRow(String entryKey, int row);

    void deleteEntryRows(String entryKey, int[] rows);

    void deleteEntryData(String entryKey);

    int getEntryCurrentRowIndex(String entryKey);

    void setEntryCurrentRowIndex(String entryKey, int row);

    void clearNoDataRow();

    void beginInit();

    void endInit();

    void setDataChanged(boolean changed);

    boolean getDataChanged();

    void createNewData();

    void createNewData(DynamicObject dataEntity);

    void load(Object pk);

    void updateCache();

    void updateEntryCache(DynamicObjectCollection rows);
}
