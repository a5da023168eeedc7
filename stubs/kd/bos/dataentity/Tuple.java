// Stand-in for the platform: written from the calls the project makes; not the platform's code.
package kd.bos.dataentity;

public class Tuple<T1, T2> {
    public T1 item1;
    public T2 item2;

    public Tuple(T1 item1, T2 item2) {
        this.item1 = item1;
        this.item2 = item2;
    }
}
