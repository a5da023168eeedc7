// Stand-in for the platform: written from the calls the project makes; not the platform's code.
package kd.bos.list;

import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.IFormView;

public interface IListView extends IFormView {
    ListSelectedRowCollection getSelectedRows();

    String getBillFormId();

    IListModel getListModel();

    void refresh();
}
