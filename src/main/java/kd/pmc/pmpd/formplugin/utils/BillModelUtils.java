/*
 * Reloads chosen fields of a bill model from the database without marking the bill as edited.
 * reloadEntry gathers every stored field key of one entry, walking nested entries recursively,
 * together with the entry's sequence key. It passes these keys to reloadFields, which wraps
 * syncDataFromDB between beginInit and endInit and then runs a view-refresh callback.
 */
package kd.pmc.pmpd.formplugin.utils;

import java.util.HashSet;
import java.util.Set;

import kd.bos.bill.IBillView;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IBillModel;
import kd.bos.entity.property.EntryProp;

public class BillModelUtils
{
    /**
     * 从数据库重载指定字段的数据
     * @param billModel 模型
     * @param fieldKeys 需要重载的字段
     */
    public static void reloadFields(IBillModel billModel, Set<String> fieldKeys, Runnable refreshViewRunnable){
        //初始化数据
        billModel.beginInit();
        //加载单据体数据
        billModel.syncDataFromDB(fieldKeys);
        //加载数据完成
        billModel.endInit();
        // The freshly loaded data is flagged as unchanged, so the reload is not counted as a user
        // edit.
        billModel.setDataChanged(false);
        // A null callback skips the view refresh; the model is still reloaded.
        if(refreshViewRunnable != null){
            refreshViewRunnable.run();
        }
    }

    /**
     * 重载单据体数据
     */
    public static void reloadEntry(IBillView billView, String entryKey){
        IBillModel billModel = (IBillModel)billView.getModel();
        IDataEntityProperty property = billModel.getProperty(entryKey);
        // A key that is not an entry property returns at once, and nothing is reloaded.
        if(!(property instanceof EntryProp)){
            return;
        }
        Set<String> fieldKeys = new HashSet<>(16);
        addEntryFields((EntryProp)property, fieldKeys);

        BillModelUtils.reloadFields(billModel, fieldKeys, () -> {
            // Only the entry's own control is refreshed, not the whole bill view.
            billView.updateView(entryKey);
        });
    }
    private static void addEntryFields(EntryProp entryProp, Set<String> fieldKeys){
        DataEntityPropertyCollection properties = entryProp.getDynamicCollectionItemPropertyType().getProperties();
        // Iteration starts at index 2, so the first two properties of the entry row type are never
        // added.
        for(int i = 2, size = properties.size(); i < size; i++){
            IDataEntityProperty dataEntityProperty = properties.get(i);
            //别名为空且不入库的属性需要过滤掉
            if(StringUtils.isEmpty(dataEntityProperty.getAlias()) && dataEntityProperty.isDbIgnore()){
                continue;
            }
            if(dataEntityProperty instanceof EntryProp){
                // Fields of nested entries are added flat into the same set, by name.
                addEntryFields((EntryProp)dataEntityProperty, fieldKeys);
            }else {
                fieldKeys.add(dataEntityProperty.getName());
            }
        }
        // Adds the row sequence key, e.g. "entryentity.seq" for an entry named entryentity.
        fieldKeys.add(entryProp.getName() + ".seq");
    }

}
