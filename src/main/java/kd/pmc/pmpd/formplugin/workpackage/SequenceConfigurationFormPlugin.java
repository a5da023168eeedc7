/*
 * Dialog for entering a single integer sequence number, limited to a range supplied by the caller,
 * which is returned to the parent on OK.
 */
package kd.pmc.pmpd.formplugin.workpackage;

import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.control.Control;
import kd.bos.form.plugin.AbstractFormPlugin;

/**
 * <p>设置套面内序号</p>
 *
 */
public class SequenceConfigurationFormPlugin extends AbstractFormPlugin {

	@Override
	public void afterBindData(EventObject e) {
		super.afterBindData(e);
		Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
		Integer minValue = (Integer) customParams.get("minValue");
		Integer maxValue = (Integer) customParams.get("maxValue");
		// Without both bounds the sequence field keeps its designed limits and no range tip is
		// set.
		if(minValue == null || maxValue == null) {
			return;
		}
		//设置序号输入框范围
		Map<String, Object> paramMap = new HashMap<>(4);
		paramMap.put("min", minValue);
		paramMap.put("max", maxValue);
		// The "[" and "]" markers mirror the bracketed range in the tip text; for min 1 and max 5
		// the tip shows [1-5].
		paramMap.put("minm", "[");
		paramMap.put("maxm", "]");
		paramMap.put("emptytip", String.format(ResManager.loadKDString("请输入[%1$d-%2$d]之间的整数", "SequenceConfigurationFormPlugin_0", "mmc-pmpd-formplugin", new Object[0]), minValue, maxValue));
		Map<String, Object> itemMap = new HashMap<>(2);
		itemMap.put("item", paramMap);
		// The limits are applied as an item-metadata update of the sequence control, not as a
		// model value.
		this.getView().updateControlMetadata("sequence", itemMap);
	}
	
	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		this.addClickListeners("btnok");
	}
	
	@Override
	public void click(EventObject evt) {
		super.click(evt);
		Control control = (Control) evt.getSource();
		if("btnok".equals(control.getKey())) {
			// The sequence value is handed to the parent as an Integer just before the dialog
			// closes.
			Integer seq = (Integer) this.getModel().getValue("sequence");
			this.getView().returnDataToParent(seq);
			this.getView().close();
		}
	}
	
	
}
