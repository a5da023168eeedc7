// Stand-in for the platform: written from the calls the project makes; not the platform's code.
package kd.bos.metadata.form;

import com.alibaba.fastjson.JSONObject;

/** A form's runtime metadata, as the app's metadata files give it. */
public class FormMetadata {
    private final String number;
    private final JSONObject form;

    public FormMetadata(String number, JSONObject form) {
        this.number = number;
        this.form = form;
    }

    public String getNumber() {
        return number;
    }

}
