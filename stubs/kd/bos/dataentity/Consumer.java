// Stand-in for the platform: written from the calls the project makes; not the platform's code.
package kd.bos.dataentity;

@FunctionalInterface
public interface Consumer<T> {
    void accept(T t);
}
