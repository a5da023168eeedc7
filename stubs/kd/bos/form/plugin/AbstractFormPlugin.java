// Stand-in for the platform: written from the calls the project makes; not the platform's code.
package kd.bos.form.plugin;

import java.util.EventObject;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.AfterDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.AfterMoveEntryEventArgs;
import kd.bos.entity.datamodel.events.BeforeDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.BizDataEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.control.Control;
import kd.bos.form.control.Toolbar;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.ItemClickListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.PreOpenFormEventArgs;

/** The base of form plugins: the view gives it its model and controls and calls these handlers. */
public class AbstractFormPlugin implements ClickListener, ItemClickListener {
    private IFormView view;

    public void setView(IFormView view) {
        this.view = view;
    }

    public IFormView getView() {
        return view;
    }

    public IDataModel getModel() {
        return view.getModel();
    }

    public <T extends Control> T getControl(String key) {
        return view.getControl(key);
    }

    public IPageCache getPageCache() {
        return view.getPageCache();
    }

    public void addClickListeners(String... keys) {
        for (String key : keys) {
            getControl(key).addClickListener(this);
        }
    }

    public void addItemClickListeners(String... keys) {
        for (String key : keys) {
            Control control = getControl(key);
            if (control instanceof Toolbar) {
                ((Toolbar) control).addItemClickListener(this);
            }
        }
    }

    public void initialize() {
    }

    public void registerListener(EventObject e) {
    }

    public void preOpenForm(PreOpenFormEventArgs e) {
    }

    public void createNewData(BizDataEventArgs e) {
    }

    public void afterCreateNewData(EventObject e) {
    }

    public void afterLoadData(EventObject e) {
    }

    public void afterCopyData(EventObject e) {
    }

    public void beforeBindData(EventObject e) {
    }

    public void afterBindData(EventObject e) {
    }

    public void propertyChanged(PropertyChangedArgs e) {
    }

    public void afterAddRow(AfterAddRowEventArgs e) {
    }

    public void beforeDeleteRow(BeforeDeleteRowEventArgs e) {
    }

    public void afterDeleteRow(AfterDeleteRowEventArgs e) {
    }

    public void afterMoveEntryUp(AfterMoveEntryEventArgs e) {
    }

    public void afterMoveEntryDown(AfterMoveEntryEventArgs e) {
    }

    public void beforeDoOperation(BeforeDoOperationEventArgs e) {
    }

    public void afterDoOperation(AfterDoOperationEventArgs e) {
    }

    public void closedCallBack(ClosedCallBackEvent e) {
    }

    public void confirmCallBack(MessageBoxClosedEvent e) {
    }

    public void beforeClosed(BeforeClosedEvent e) {
    }

    public void pageRelease(EventObject e) {
    }

    public void beforeFieldPostBack(kd.bos.form.events.BeforeFieldPostBackEvent e) {
    }

    public void beforeImportData(kd.bos.entity.datamodel.events.BeforeImportDataEventArgs e) {
    }
}
