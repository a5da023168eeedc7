// Stand-in for the platform: written from the calls the project makes; not the platform's code.
package kd.bos.form;

public class StyleCss {
    private String width;
    private String height;

    public void setWidth(String width) {
        this.width = width;
    }

    public void setHeight(String height) {
        this.height = height;
    }
}
