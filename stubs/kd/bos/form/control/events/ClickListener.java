// Stand-in for the platform: written from the calls the project makes; not the platform's code.
package kd.bos.form.control.events;

import java.util.EventObject;

public interface ClickListener {
    default void beforeClick(BeforeClickEvent evt) {
    }

    default void click(EventObject evt) {
    }
}
