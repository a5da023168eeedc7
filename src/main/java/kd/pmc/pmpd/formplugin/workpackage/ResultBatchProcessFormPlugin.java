/*
 * Form plugin whose listener registration and click handling are overridden with empty bodies,
 * doing nothing.
 */
package kd.pmc.pmpd.formplugin.workpackage;

import java.util.EventObject;

import kd.bos.form.plugin.AbstractFormPlugin;

public class ResultBatchProcessFormPlugin extends AbstractFormPlugin {

	@Override
	public void registerListener(EventObject e) {
	}

	@Override
	public void click(EventObject evt) {
	}
}
