// Stand-in for the platform: written from the calls the project makes; not the platform's code.
package kd.bos.entity.validate;

import java.util.ArrayList;
import java.util.List;

/** The errors of a check that a group of fields is unique, with the keys of those fields. */
public class GroupFieldsUniqueValidateResult extends ValidateResult {
    private final List<String> fieldKeys = new ArrayList<>();

    public List<String> getFieldKeys() {
        return fieldKeys;
    }
}
