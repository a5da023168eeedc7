// Stand-in for the platform: written from the calls the project makes; not the platform's code.
package kd.bos.list;

import kd.bos.entity.MainEntityType;

/** The model of a list: the entity whose records it lists. */
public interface IListModel {
    String getEntityId();

    MainEntityType getDataEntityType();
}
