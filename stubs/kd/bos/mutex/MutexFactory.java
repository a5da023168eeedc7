// Stand-in for the platform: written from the calls the project makes; not the platform's code.
package kd.bos.mutex;

public class MutexFactory {
    public static DataMutex createDataMutex() {
        return new DataMutex();
    }
}
