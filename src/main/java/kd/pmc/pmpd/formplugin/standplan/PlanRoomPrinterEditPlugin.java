/*
 * Fills a form with the printer resources used by completed plan room occupation bills. A project
 * id and an optional resource plan id come from the show parameters. queryPlanRoomPrinters finds
 * matching bill entry rows whose resource is a printer resource, and createPrintEntry writes one
 * entry row per distinct resource.
 */
package kd.pmc.pmpd.formplugin.standplan;

import java.util.EventObject;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.form.FormShowParameter;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.pmc.pmps.business.standplan.PlanRoomHelper;

public class PlanRoomPrinterEditPlugin extends AbstractFormPlugin {
    @Override
    public void afterCreateNewData(EventObject e) {
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        String resourcePlanPks = (String) formShowParameter.getCustomParam("resourcePlanPks");
        String projectPk = (String) formShowParameter.getCustomParam("projectPk");
        this.createPrintEntry(projectPk, resourcePlanPks);
    }

    private void createPrintEntry(String projectPk, String resourcePlanPk) {
        DynamicObjectCollection dynamicObjects = queryPlanRoomPrinters(projectPk, resourcePlanPk);
        // Both an empty result and null, which is returned when no printer resources exist, leave
        // the entry grid empty.
        if (CollectionUtils.isEmpty(dynamicObjects)) {
            return;
        }
        AbstractFormDataModel dataModel = (AbstractFormDataModel) this.getModel();
        TableValueSetter tableValueSetter = new TableValueSetter(new String[]{"resource"});
        Set<Object> addedResources = new HashSet<>();
        for (DynamicObject obj : dynamicObjects) {
            // One row per distinct resource; a resource used by several bills is added only once.
            if (addedResources.add(obj.get(0))) {
                tableValueSetter.addRow(new Object[]{obj.get(0)});
            }
        }
        // Rows are created in one batch between beginInit and endInit, and then the grid is
        // refreshed. For example, query rows R1, R2, R1 give two rows, R1 and R2.
        dataModel.beginInit();
        dataModel.batchCreateNewEntryRow("entryentity", tableValueSetter);
        dataModel.endInit();
        this.getView().updateView("entryentity");
    }

    public DynamicObjectCollection queryPlanRoomPrinters(String projectPk, String resourcePlanPk) {
        // projectPk must be a numeric string, since Long.valueOf throws on null or other text. A
        // resource plan id widens the match to bills of that project or of that plan.
        QFilter qFilter = new QFilter("projects.fbasedataid", "=", Long.valueOf(projectPk));
        if (StringUtils.isNotEmpty(resourcePlanPk)) {
            qFilter.or("resplan", "=", Long.valueOf(resourcePlanPk));
        }
        // The status C condition and the printer resource list are joined with AND around the
        // project-or-plan filter, so all three must hold.
        QFilter statusFilter = new QFilter("billstatus", "=", "C");
        DynamicObjectCollection resourceObjs = PlanRoomHelper.queryPrinterResource(null);
        if (CollectionUtils.isEmpty(resourceObjs)) {
            return null;
        }
        List<Object> resource = resourceObjs.stream().map(i -> i.get(0)).collect(Collectors.toList());
        statusFilter.and("entryentity.resource", "in", resource);
        statusFilter.and(qFilter);
        return QueryServiceHelper.query("pmpd_planroomuse", "entryentity.resource", statusFilter.toArray());
    }

}
