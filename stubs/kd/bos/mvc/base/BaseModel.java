// Stand-in for the platform: written from the calls the project makes; not the platform's code.
package kd.bos.mvc.base;

import kd.bos.entity.datamodel.AbstractFormDataModel;

public class BaseModel extends AbstractFormDataModel {
    public BaseModel(String entityNumber) {
        super(entityNumber);
    }
}
