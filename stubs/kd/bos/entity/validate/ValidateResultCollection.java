// Stand-in for the platform: written from the calls the project makes; not the platform's code.
package kd.bos.entity.validate;

import java.util.ArrayList;
import java.util.List;

public class ValidateResultCollection {
    private final List<ValidateResult> validateErrors = new ArrayList<>();

    public List<ValidateResult> getValidateErrors() {
        return validateErrors;
    }

    public boolean isSuccess() {
        return validateErrors.stream().allMatch(v -> v.getAllErrorInfo().isEmpty());
    }
}
