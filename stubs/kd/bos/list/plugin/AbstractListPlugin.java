// Stand-in for the platform: written from the calls the project makes; not the platform's code.
package kd.bos.list.plugin;

import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.BeforePackageDataEvent;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.IListView;
import kd.bos.list.events.BillClosedCallBackEvent;

/** The base of list plugins: the list view calls these handlers as it sets up, reads and shows its rows. */
public class AbstractListPlugin extends AbstractFormPlugin {
    public ListSelectedRowCollection getSelectedRows() {
        return ((IListView) getView()).getSelectedRows();
    }

    public void filterContainerInit(FilterContainerInitArgs args) {
    }

    public void filterColumnSetFilter(SetFilterEvent args) {
    }

    public void filterContainerBeforeF7Select(BeforeFilterF7SelectEvent args) {
    }

    public void setFilter(SetFilterEvent e) {
    }

    public void beforeCreateListColumns(BeforeCreateListColumnsArgs args) {
    }

    public void beforePackageData(BeforePackageDataEvent e) {
    }

    public void packageData(PackageDataEvent e) {
    }

    public void billListHyperLinkClick(HyperLinkClickArgs args) {
    }

    public void billClosedCallBack(BillClosedCallBackEvent e) {
    }
}
