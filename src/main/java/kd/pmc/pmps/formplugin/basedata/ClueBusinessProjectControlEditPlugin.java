/*
 * Delegates listener registration, property changes and pre-lookup events to the static methods of
 * BusinessProjectEditCommualLogicHelper, passing itself as the first argument, so the form
 * behaviour lives in that helper and this class only wires it into the form's event flow.
 */
package kd.pmc.pmps.formplugin.basedata;

import java.util.EventObject;

import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.pmc.pmps.business.common.BusinessProjectEditCommualLogicHelper;

/**
 * @description: 售前线索\项目\商机共用编辑表单控制插件
 */

public class ClueBusinessProjectControlEditPlugin extends AbstractFormPlugin
    implements BeforeF7SelectListener{
	private static final String algokey = ClueBusinessProjectControlEditPlugin.class.getName();
	@Override
	public void registerListener(EventObject e) 
	{
		BusinessProjectEditCommualLogicHelper.registerListener(this, e);
	}
	
	@Override
	public void propertyChanged(PropertyChangedArgs e)
	{
		BusinessProjectEditCommualLogicHelper.propertyChanged(this, e);
	}
	
	@Override
	public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) 
	{
		BusinessProjectEditCommualLogicHelper.beforeF7Select(this, beforeF7SelectEvent);
	}
}
