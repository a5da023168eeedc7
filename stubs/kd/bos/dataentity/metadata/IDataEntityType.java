// Stand-in for the platform: written from the calls the project makes; not the platform's code.
package kd.bos.dataentity.metadata;

import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;

public interface IDataEntityType {
    String getName();

    DataEntityPropertyCollection getProperties();

    IDataEntityType getParent();
}
