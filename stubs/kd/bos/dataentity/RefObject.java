// Stand-in for the platform: written from the calls the project makes; not the platform's code.
package kd.bos.dataentity;

/** A value a called method hands back through its argument. */
public class RefObject<T> {
    public T argvalue;

    public RefObject() {
    }
}
