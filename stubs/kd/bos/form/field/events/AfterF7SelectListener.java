// Stand-in for the platform: written from the calls the project makes; not the platform's code.
package kd.bos.form.field.events;

public interface AfterF7SelectListener {
    void afterF7Select(AfterF7SelectEvent evt);
}
