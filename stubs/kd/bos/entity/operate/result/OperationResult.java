// Stand-in for the platform: written from the calls the project makes; not the platform's code.
package kd.bos.entity.operate.result;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.validate.ValidateResult;
import kd.bos.entity.validate.ValidateResultCollection;

/** What an operation did: the pks it succeeded on and the errors of those it refused. */
public class OperationResult {
    private boolean success = true;
    private final List<Object> successPkIds = new ArrayList<>();
    private final ValidateResultCollection validateResult = new ValidateResultCollection();
    private String message;
    private boolean showMessage = true;

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public List<Object> getSuccessPkIds() {
        return successPkIds;
    }

    public ValidateResultCollection getValidateResult() {
        return validateResult;
    }

    public void addError(OperateErrorInfo info) {
        if (validateResult.getValidateErrors().isEmpty()) {
            validateResult.getValidateErrors().add(new ValidateResult());
        }
        validateResult.getValidateErrors().get(0).getAllErrorInfo().add(info);
        success = false;
    }

    public List<IOperateInfo> getAllErrorOrValidateInfo() {
        List<IOperateInfo> list = new ArrayList<>();
        for (ValidateResult v : validateResult.getValidateErrors()) {
            list.addAll(v.getAllErrorInfo());
        }
        return list;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public boolean isShowMessage() {
        return showMessage;
    }

    public void setShowMessage(boolean showMessage) {
        this.showMessage = showMessage;
    }

    @Override
    public String toString() {
        return (success ? "success " + successPkIds : "failed") + (getAllErrorOrValidateInfo().isEmpty() ? ""
                : " " + getAllErrorOrValidateInfo().stream().map(IOperateInfo::getMessage).reduce((a, b) -> a + "; " + b).get());
    }
}
