// Stand-in for the platform: written from the calls the project makes; not the platform's code.
package kd.bos.entity.datamodel.events;

import java.util.EventObject;

import kd.bos.dataentity.metadata.IDataEntityProperty;

public class PropertyChangedArgs extends EventObject {
    private static final long serialVersionUID = 1L;
    private final IDataEntityProperty property;
    private final ChangeData[] changeSet;

    public PropertyChangedArgs(Object source, IDataEntityProperty property, ChangeData[] changeSet) {
        super(source);
        this.property = property;
        this.changeSet = changeSet;
    }

    public IDataEntityProperty getProperty() {
        return property;
    }

    public ChangeData[] getChangeSet() {
        return changeSet;
    }
}
