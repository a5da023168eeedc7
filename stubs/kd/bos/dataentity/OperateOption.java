// Stand-in for the platform: written from the calls the project makes; not the platform's code.
package kd.bos.dataentity;

import java.util.HashMap;
import java.util.Map;

public class OperateOption {
    private final Map<String, String> variables = new HashMap<>();

    public static OperateOption create() {
        return new OperateOption();
    }

    public void setVariableValue(String name, String value) {
        variables.put(name, value);
    }

    public String getVariableValue(String name, String defaultValue) {
        return variables.getOrDefault(name, defaultValue);
    }

    public boolean tryGetVariableValue(String name, kd.bos.dataentity.RefObject<String> value) {
        if (!variables.containsKey(name)) {
            return false;
        }
        value.argvalue = variables.get(name);
        return true;
    }

    public boolean containsVariable(String name) {
        return variables.containsKey(name);
    }
}
