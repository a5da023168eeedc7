// Stand-in for the platform: written from the calls the project makes; not the platform's code.
package kd.bos.form.operate;

import kd.bos.dataentity.OperateOption;
import kd.bos.form.IFormView;

public class AbstractOperate {
    private final String operateKey;
    private OperateOption option;
    private final IFormView view;

    public AbstractOperate(String operateKey, OperateOption option, IFormView view) {
        this.operateKey = operateKey;
        this.option = option == null ? OperateOption.create() : option;
        this.view = view;
    }

    public String getOperateKey() {
        return operateKey;
    }

    public OperateOption getOption() {
        return option;
    }

    public void setOption(OperateOption option) {
        this.option = option;
    }

    public IFormView getView() {
        return view;
    }
}
