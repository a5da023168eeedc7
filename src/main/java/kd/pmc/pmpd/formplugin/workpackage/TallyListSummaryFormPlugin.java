/*
 * Form plugin whose after-create-new-data hook is overridden with an empty body.
 */
package kd.pmc.pmpd.formplugin.workpackage;

import java.util.EventObject;

import kd.bos.form.plugin.AbstractFormPlugin;

/**
 * <p>清点清单汇总单</p>
 *
 */
public class TallyListSummaryFormPlugin extends AbstractFormPlugin {
	
	@Override
	public void afterCreateNewData(EventObject e) {
	}
}
