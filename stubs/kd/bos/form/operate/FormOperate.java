// Stand-in for the platform: written from the calls the project makes; not the platform's code.
package kd.bos.form.operate;

import kd.bos.dataentity.OperateOption;
import kd.bos.form.IFormView;

public class FormOperate extends AbstractOperate {
    private kd.bos.entity.datamodel.ListSelectedRowCollection listSelectedData = new kd.bos.entity.datamodel.ListSelectedRowCollection();

    public FormOperate(String operateKey, OperateOption option, IFormView view) {
        super(operateKey, option, view);
    }

    /** The rows the operation acts on: the list's selection, or the form's own record. */
    public kd.bos.entity.datamodel.ListSelectedRowCollection getListSelectedData() {
        return listSelectedData;
    }

    public void setListSelectedData(kd.bos.entity.datamodel.ListSelectedRowCollection listSelectedData) {
        this.listSelectedData = listSelectedData;
    }

    /** The focused row: the last of the selection. */
    public kd.bos.entity.datamodel.ListSelectedRow getListFocusRow() {
        return listSelectedData.isEmpty() ? null : listSelectedData.get(listSelectedData.size() - 1);
    }
}
