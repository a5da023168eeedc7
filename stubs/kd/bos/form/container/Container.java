// Stand-in for the platform: written from the calls the project makes; not the platform's code.
package kd.bos.form.container;

import kd.bos.form.control.Control;

public class Container extends Control {
    public void setCollapse(boolean collapse) {
        view.updateControlMetadata(key, java.util.Collections.singletonMap("collapse", collapse));
    }
}
