/*
 * Reuses ModelImportPlugin for work hour templates, setting fixModelNumberField to equipmenttype.
 */
package kd.pmc.pmpd.formplugin.workinghours;

import kd.pmc.pmpd.formplugin.standplan.ModelImportPlugin;

public class WorkHourTemplateModelImportPlugin extends ModelImportPlugin {

    public WorkHourTemplateModelImportPlugin() {
        fixModelNumberField = "equipmenttype";
    }
}
