/*
 * Job card picker dialog. It builds one entry row for each job card in the "jobCardId2RuleIds" map
 * passed by the opener, storing the card id and its rule ids. On OK it returns the set of job card
 * ids of the selected rows to the parent and closes. If no row is selected it shows a tip and
 * stays open.
 */
package kd.pmc.pmpd.formplugin.workpackage;

import com.google.common.collect.Sets;

import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.plugin.AbstractFormPlugin;

/**
 * 作业卡选择插件.
 */
public class JobCardSelectorPlugin extends AbstractFormPlugin {

    /**
     * 注册事件.
     *
     * @param e 事件对象.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Only the "btnok" button is handled in click.
        this.addClickListeners("btnok");
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        Object jobCardId2RuleIds = customParams.get("jobCardId2RuleIds");
        if (jobCardId2RuleIds == null) {
            // 没有作业卡数据
            return;
        }


        // Anything other than a Map is ignored. Keys must be decimal job card id strings, since
        // Long.parseLong throws on any other text, and values are lists of rule ids.
        if (jobCardId2RuleIds instanceof Map) {
            Map<String, List<Long>> jobCardId2RuleIdMap = (Map<String, List<Long>>) jobCardId2RuleIds;
            if (jobCardId2RuleIdMap.isEmpty()) {
                // 没有数据
                return;
            }
            AbstractFormDataModel model = (AbstractFormDataModel) this.getModel();
            // All rows are created in one batch, and count walks the returned row indexes in the
            // map's iteration order. Example: a map with 3 cards yields 3 row indexes, each used
            // once.
            int[] rows = model.batchCreateNewEntryRow("entryentity", jobCardId2RuleIdMap.size());
            int count = 0;
            for (Map.Entry<String, List<Long>> entry : jobCardId2RuleIdMap.entrySet()) {
                int row = rows[count ++];
                model.setValue("jobcard", Long.parseLong(entry.getKey()), row);
                // The rule id list is turned into an array for the multi-value "rules" field.
                model.setValue("rules", entry.getValue().toArray(), row);
            }
        }
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        final Control control = (Control) evt.getSource();
        if ("btnok".equals(control.getKey())) {
            // 获取作业卡信息表格控件
            EntryGrid entryGrid = getControl("entryentity");
            // 获取该控件的选中行
            int[] selectRows = entryGrid.getSelectRows();
            // The dialog stays open when nothing is selected, so the parent gets no return data.
            if (selectRows.length == 0) {
                this.getView().showTipNotification(
                        ResManager.loadKDString("请选择要执行的数据。", "JobCardSelectorPlugin_0", "mmc-pmpd-formplugin"));
                return;
            }

            // 获取数据模型实例
            IDataModel model = this.getModel();
            // 作业卡标识集合
            Set<Object> jobCardSet = Sets.newHashSetWithExpectedSize(selectRows.length);
            // Collected in a set, so each job card id is returned once however many selected rows
            // carry it.
            for (int selectRow : selectRows) {
                jobCardSet.add(model.getValue("jobcard_id", selectRow));
            }

            // 返回选中的作业卡到父页面
            this.getView().returnDataToParent(jobCardSet);
            // 关闭当前选择作业卡页面
            this.getView().close();
        }
    }
}
