/*
 * Sets up the inherited model import with entry code entryentity and model number fields fixmodel
 * and engmodel.
 */
package kd.pmc.pmpd.formplugin.standplan;

public class ApplicationModelImportPlugin extends ModelImportPlugin {

	public ApplicationModelImportPlugin() {
		super();
		this.entryCode = "entryentity";
		this.fixModelNumberField = "fixmodel";
		this.fixEngModelNumberField = "engmodel";
	}
}
