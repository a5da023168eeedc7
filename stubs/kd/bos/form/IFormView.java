// Stand-in for the platform: written from the calls the project makes; not the platform's code.
package kd.bos.form;

import java.util.Map;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.operate.result.OperationResult;

public interface IFormView {
    IDataModel getModel();

    <T extends kd.bos.form.control.Control> T getControl(String key);

    FormShowParameter getFormShowParameter();

    String getPageId();

    String getEntityId();

    IPageCache getPageCache();

    IFormView getParentView();

    IFormView getView(String pageId);

    IFormView getViewNoPlugin(String pageId);

    <T> T getService(Class<T> type);

    void showForm(FormShowParameter parameter);

    void returnDataToParent(Object data);

    void close();

    OperationResult invokeOperation(String key);

    OperationResult invokeOperation(String key, OperateOption option);

    void updateView();

    void updateView(String key);

    void updateView(String key, int row);

    void updateView(String key, int row, int parentRow);

    void setVisible(Boolean visible, String... keys);

    void setEnable(Boolean enable, String... keys);

    void setEnable(Boolean enable, int row, String... keys);

    void setStatus(OperationStatus status);

    void setFormTitle(LocaleString title);

    void updateControlMetadata(String key, Map<String, Object> metadata);

    void showTipNotification(String message);

    void showTipNotification(String message, Integer delay);

    void showErrorNotification(String message);

    void showSuccessNotification(String message);

    void showMessage(String message);

    void showMessage(String message, String detail, MessageTypes type);

    void showConfirm(String message, MessageBoxOptions options, ConfirmCallBackListener listener);

    void showConfirm(String message, MessageBoxOptions options, ConfirmTypes type, ConfirmCallBackListener listener);

    void showConfirm(String message, String detail, MessageBoxOptions options, ConfirmTypes type, ConfirmCallBackListener listener);

    void showConfirm(String message, String detail, MessageBoxOptions options, ConfirmTypes type,
            ConfirmCallBackListener listener, String buttonCaptions, String customValue);

    void showOperationResult(OperationResult result);

    void showLoading(LocaleString message);

    void hideLoading();

    void sendFormAction(IFormView view);

    void cacheFormShowParameter();
}
