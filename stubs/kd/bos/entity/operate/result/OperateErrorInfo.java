// Stand-in for the platform: written from the calls the project makes; not the platform's code.
package kd.bos.entity.operate.result;

public class OperateErrorInfo implements IOperateInfo {
    private String message;
    private final Object pkValue;

    public OperateErrorInfo(String message, Object pkValue) {
        this.message = message;
        this.pkValue = pkValue;
    }

    @Override
    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    @Override
    public Object getPkValue() {
        return pkValue;
    }
}
