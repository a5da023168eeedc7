// Stand-in for the platform: written from the calls the project makes; not the platform's code.
package kd.bos.form;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.stub.Metadata;

public class FormMetadataCache {
    /** The form's configuration from the app's metadata; its caption is the form's name. */
    public static FormConfig getFormConfig(String formId) {
        FormConfig config = new FormConfig();
        String name = Metadata.require(formId).getString("name");
        config.setCaption(new LocaleString(name == null ? formId : name));
        return config;
    }
}
