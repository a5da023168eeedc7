// Stand-in for the platform: written from the calls the project makes; not the platform's code.
package kd.bos.dataentity.metadata.clr;

import java.util.ArrayList;

import kd.bos.dataentity.metadata.IDataEntityProperty;

public class DataEntityPropertyCollection extends ArrayList<IDataEntityProperty> {
    private static final long serialVersionUID = 1L;

    public IDataEntityProperty get(String name) {
        for (IDataEntityProperty p : this) {
            if (p.getName().equals(name)) {
                return p;
            }
        }
        return null;
    }
}
