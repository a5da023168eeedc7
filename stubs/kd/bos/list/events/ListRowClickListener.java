// Stand-in for the platform: written from the calls the project makes; not the platform's code.
package kd.bos.list.events;

public interface ListRowClickListener {
    void listRowClick(ListRowClickEvent evt);
}
