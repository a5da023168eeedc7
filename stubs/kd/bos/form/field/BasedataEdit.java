// Stand-in for the platform: written from the calls the project makes; not the platform's code.
package kd.bos.form.field;

import kd.bos.form.field.events.AfterF7SelectListener;
import kd.bos.form.field.events.BeforeF7SelectListener;

/** A basedata field's lookup (F7): its listeners hear beforeF7Select and afterF7Select. */
public class BasedataEdit extends FieldEdit {
    public void addBeforeF7SelectListener(BeforeF7SelectListener listener) {
        listen("beforeF7", listener);
    }

    public void addBeforeF7ViewDetailListener(java.util.function.Consumer<kd.bos.form.field.events.BeforeF7ViewDetailEvent> listener) {
        listen("viewDetail", listener);
    }

    public void addAfterF7SelectListener(AfterF7SelectListener listener) {
        listen("afterF7", listener);
    }
}
