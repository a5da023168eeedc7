// Stand-in for the platform: written from the calls the project makes; not the platform's code.
package kd.bos.algo;

import java.util.ArrayList;
import java.util.List;

/** Scope opened by Algo.newContext(): DataSets made on this thread while it is open are closed with it. */
public class AlgoContext implements AutoCloseable {

    private static final ThreadLocal<AlgoContext> CURRENT = new ThreadLocal<>();

    private final AlgoContext outer;
    private final List<DataSet> dataSets = new ArrayList<>();

    AlgoContext() {
        outer = CURRENT.get();
        CURRENT.set(this);
    }

    static void track(DataSet dataSet) {
        AlgoContext context = CURRENT.get();
        if (context != null) {
            context.dataSets.add(dataSet);
        }
    }

    @Override
    public void close() {
        for (DataSet dataSet : dataSets) {
            dataSet.close();
        }
        dataSets.clear();
        CURRENT.set(outer);
    }
}
