// Stand-in for the platform: written from the calls the project makes; not the platform's code.
package kd.bos.license.api;

import kd.bos.form.FormShowParameter;

public class LicenseCheckResult {
    private final Boolean hasLicense;
    private final String msg;
    private final FormShowParameter cancelFormShowParameter;

    public LicenseCheckResult(Boolean hasLicense, String msg, FormShowParameter cancelFormShowParameter) {
        this.hasLicense = hasLicense;
        this.msg = msg;
        this.cancelFormShowParameter = cancelFormShowParameter;
    }

    public Boolean getHasLicense() {
        return hasLicense;
    }

    public String getMsg() {
        return msg;
    }

    public FormShowParameter getCancelFormShowParameter() {
        return cancelFormShowParameter;
    }
}
