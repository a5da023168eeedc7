// Stand-in for the platform: written from the calls the project makes; not the platform's code.
package kd.bos.form.operate;

import kd.bos.dataentity.OperateOption;
import kd.bos.form.IFormView;

public class FormOperate extends AbstractOperate {
    public FormOperate(String operateKey, OperateOption option, IFormView view) {
        super(operateKey, option, view);
    }
}
