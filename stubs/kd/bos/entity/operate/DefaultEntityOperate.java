// Stand-in for the platform: written from the calls the project makes; not the platform's code.
package kd.bos.entity.operate;

import kd.bos.dataentity.OperateOption;
import kd.bos.form.IFormView;
import kd.bos.form.operate.FormOperate;

public class DefaultEntityOperate extends FormOperate {
    public DefaultEntityOperate(String operateKey, OperateOption option, IFormView view) {
        super(operateKey, option, view);
    }
}
