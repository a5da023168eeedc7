// Stand-in for the platform: written from the calls the project makes; not the platform's code.
package kd.bos.form.field.events;

public interface BeforeF7SelectListener {
    void beforeF7Select(BeforeF7SelectEvent evt);
}
