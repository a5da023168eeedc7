// Stand-in for the platform: written from the calls the project makes; not the platform's code.
package kd.bos.mvc.bill;

import kd.bos.entity.datamodel.IBillModel;
import kd.bos.mvc.base.BaseModel;

public class BillModel extends BaseModel implements IBillModel {
    public BillModel(String entityNumber) {
        super(entityNumber);
    }
}
