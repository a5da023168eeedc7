// Stand-in for the platform: written from the calls the project makes; not the platform's code.
package kd.bos.entity.datamodel;

public interface IBillModel extends IDataModel {
    void syncDataFromDB(java.util.Set<String> fieldKeys);
}
