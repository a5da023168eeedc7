/*
 * Form plugin that registers itself, during listener registration, to receive the before-F7-select
 * event of the managernumber field.
 */
package kd.pmc.pmps.formplugin.basedata;

import java.util.EventObject;

import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;

public class ClueManagerPlugin extends AbstractFormPlugin implements BeforeF7SelectListener {

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // The cast assumes managernumber is a base-data field; any other control type throws
        // ClassCastException here.
        BasedataEdit managernumber = (BasedataEdit)this.getView().getControl("managernumber");
        managernumber.addBeforeF7SelectListener(this);
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent evt) {
    }
}
