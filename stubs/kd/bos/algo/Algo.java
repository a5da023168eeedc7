// Stand-in for the platform: written from the calls the project makes; not the platform's code.
package kd.bos.algo;

public class Algo {

    private Algo() {
    }

    /** The name only labels the caller's work; every Algo builds in-memory DataSets. */
    public static Algo create(String name) {
        return new Algo();
    }

    public static AlgoContext newContext() {
        return new AlgoContext();
    }

    public DataSetBuilder createDataSetBuilder(RowMeta rowMeta) {
        return new DataSetBuilder(rowMeta);
    }
}
