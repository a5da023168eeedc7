// Stand-in for another app's form plug-in: written from the calls the project makes; not its code.
package kd.mmc.fmm.formplugin;

import java.util.EventObject;

import kd.bos.form.plugin.AbstractFormPlugin;

/**
 * The project milestone panel (fmm_project_milestone) that ResourcePlanProjectMileStonePlugin shows in a container:
 * it shows the project its opener names in the custom parameter projectid, at opening and at each refresh.
 */
public class ProjectMilestonePlugin extends AbstractFormPlugin {

    @Override
    public void afterBindData(EventObject e) {
        this.getModel().setValue("projectid", this.getView().getFormShowParameter().getCustomParam("projectid"));
    }
}
