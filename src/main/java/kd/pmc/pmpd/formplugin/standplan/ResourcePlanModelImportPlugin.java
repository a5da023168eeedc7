/*
 * Reuses ModelImportPlugin, only pointing its two model-number field settings at fixmodel and
 * engmodel.
 */
package kd.pmc.pmpd.formplugin.standplan;

/**
 * 
 * 描述：主资源计划-模型导入插件
 *
 */
public class ResourcePlanModelImportPlugin extends ModelImportPlugin {

	public ResourcePlanModelImportPlugin() {
		super();
		this.fixModelNumberField = "fixmodel";
		this.fixEngModelNumberField = "engmodel";
	}

}
