// Stand-in for the platform: written from the calls the project makes; not the platform's code.
package kd.bos.dataentity.metadata;

import kd.bos.dataentity.entity.LocaleString;

public interface IDataEntityProperty {
    String getName();

    LocaleString getDisplayName();

    Class<?> getPropertyType();

    Object getValue(Object dataEntity);

    void setValue(Object dataEntity, Object value);

    IDataEntityType getParent();

    int getOrdinal();

    String getAlias();

    boolean isDbIgnore();

    void setValueFast(Object dataEntity, Object value);
}
