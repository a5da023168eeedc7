// Stand-in for the platform: written from the calls the project makes; not the platform's code.
package kd.bos.designer.query;

import kd.bos.entity.MainEntityType;

public class QueryEntityTreeBuildParameter {
    private final MainEntityType mainType;

    public QueryEntityTreeBuildParameter(MainEntityType mainType) {
        this.mainType = mainType;
    }

    public MainEntityType getMainType() {
        return mainType;
    }
}
