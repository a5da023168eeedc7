// Stand-in for the platform: written from the calls the project makes; not the platform's code.
package kd.bos.form.control;

public class RichTextEditor extends Control {
    private String text;

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }
}
