// Stand-in for the platform: written from the calls the project makes; not the platform's code.
package kd.bos.form.plugin.impt;

import com.alibaba.fastjson.JSONObject;

/** One bill read from an import file: its fields as JSON, entries as arrays of rows, refs as objects. */
public class ImportBillData {
    private final JSONObject data;

    public ImportBillData(JSONObject data) {
        this.data = data;
    }

    public JSONObject getData() {
        return data;
    }
}
