// Stand-in for the platform: written from the calls the project makes; not the platform's code.
package kd.bos.list;

import kd.bos.entity.filter.FilterParameter;

/** The filters a list or lookup is opened with. */
public class ListFilterParameter extends FilterParameter {
    public ListFilterParameter() {
    }
}
