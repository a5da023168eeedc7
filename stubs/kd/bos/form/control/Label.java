// Stand-in for the platform: written from the calls the project makes; not the platform's code.
package kd.bos.form.control;

public class Label extends Control {
    public void setText(String text) {
        view.updateControlMetadata(key, java.util.Collections.singletonMap("text", text));
    }
}
