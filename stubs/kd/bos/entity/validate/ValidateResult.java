// Stand-in for the platform: written from the calls the project makes; not the platform's code.
package kd.bos.entity.validate;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.operate.result.OperateErrorInfo;

public class ValidateResult {
    private final List<OperateErrorInfo> allErrorInfo = new ArrayList<>();

    public List<OperateErrorInfo> getAllErrorInfo() {
        return allErrorInfo;
    }
}
