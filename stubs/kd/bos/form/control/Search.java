// Stand-in for the platform: written from the calls the project makes; not the platform's code.
package kd.bos.form.control;

import kd.bos.form.control.events.SearchEnterEvent;
import kd.bos.form.control.events.SearchEnterListener;

/** A search box: entering text tells the enter listeners. */
public class Search extends Control {
    public void addEnterListener(SearchEnterListener listener) {
        listen("search", listener);
    }

    public void search(String text) {
        for (SearchEnterListener l : this.<SearchEnterListener>listeners("search")) {
            l.search(new SearchEnterEvent(this, text));
        }
    }
}
