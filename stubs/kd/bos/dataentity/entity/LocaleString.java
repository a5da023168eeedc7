// Stand-in for the platform: written from the calls the project makes; not the platform's code.
package kd.bos.dataentity.entity;

public class LocaleString {
    private String value;

    public LocaleString(String value) {
        this.value = value;
    }

    public String getLocaleValue() {
        return value;
    }

    @Override
    public String toString() {
        return value == null ? "" : value;
    }
}
