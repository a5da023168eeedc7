// Stand-in for the platform: written from the calls the project makes; not the platform's code.
package kd.bos.list;

/** A column of a list. */
public interface IListColumn {
    String getListFieldKey();

    void setFixed(boolean fixed);
}
