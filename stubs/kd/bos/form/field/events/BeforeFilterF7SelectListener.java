// Stand-in for the platform: written from the calls the project makes; not the platform's code.
package kd.bos.form.field.events;

public interface BeforeFilterF7SelectListener {
    void beforeF7Select(BeforeFilterF7SelectEvent evt);
}
