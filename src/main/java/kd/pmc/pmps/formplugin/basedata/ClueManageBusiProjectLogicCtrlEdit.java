/*
 * Form plugin that hands listener registration, property changes and F7 pre-selection to
 * BusinessProjectEditCommualLogicHelper. All business-project rules for the clue form live in that
 * helper, and this class only forwards each event.
 */
package kd.pmc.pmps.formplugin.basedata;

import java.util.EventObject;

import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.pmc.pmps.business.common.BusinessProjectEditCommualLogicHelper;

/**
 * 线索管理的商机项目逻辑控制，统一委托给通用帮助类处理
 */
public class ClueManageBusiProjectLogicCtrlEdit extends AbstractFormPlugin implements BeforeF7SelectListener {

	@Override
	public void registerListener(EventObject e) {
		// Each call passes this plugin together with the event, so the helper works against this
		// form's view and model rather than holding its own.
		BusinessProjectEditCommualLogicHelper.registerListener(this, e);
	}

	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		BusinessProjectEditCommualLogicHelper.propertyChanged(this, e);
	}

	@Override
	public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
		BusinessProjectEditCommualLogicHelper.beforeF7Select(this, beforeF7SelectEvent);
	}

}
