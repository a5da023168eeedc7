/*
 * Fills the release-setting grid with one row per field or entry of the pmpd_resourceplan bill,
 * taken from its metadata. New data and the reset toolbar item run createEntryData, which writes
 * the four-value lists from loadMetaData (filtered by isMatch and isMatchEntry) into the grid and
 * sets isrelease. lockRelease runs after every bind and operation to disable isrelease again for
 * the names in fields.
 */
package kd.pmc.pmpd.formplugin.base;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.EntryProp;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.servicehelper.MetadataServiceHelper;

/**
 * desc: 资源计划发布设置
 */
public class ResourcePlanReleaseSettingEdit extends AbstractFormPlugin {

    private static final String FIELD = "field";
    private static final String FIELDNAME = "fieldname";
    private static final String ENTITY = "entity";
    private static final String ENTITYNAME = "entityname";
    private static final String ISRELEASE = "isrelease";
    private static final String ENTRYENTITY = "entryentity";
    /**
     * Property names whose rows get isrelease false and a disabled cell; matching is exact, via
     * List.contains.
     */
    private String[] fields = new String[]{"billno", "billstatus", "entry_report_workhour",
            "entry_standard_workhour", "creator", "planroom", "modifier", "auditor", "auditdate",
            "modifytime", "createtime", "viewscheme", "entity", "version",
            "ispush","isnosetotail","nosetotail","entry_project",
            "entry_contract","entry_workhour","billtype"};

    @Override
    public void afterCreateNewData(EventObject e) {
        createEntryData();
    }

    /**
     * If loadMetaData returns an empty list, as it does for a non-bill entity type, no rows are
     * added.
     */
    private void createEntryData()
    {
        List entitys = loadMetaData();
        List<String> ls = Arrays.asList(fields);
        if(!entitys.isEmpty())
        {
            // Each returned row index i is paired with list element i-1, and its values go to row
            // i-1.
            int[] entryentities = getModel().batchCreateNewEntryRow(ENTRYENTITY,entitys.size());
            for (int i : entryentities)
            {
                ArrayList<String> entity = (ArrayList)entitys.get(i-1);
                // isMatch already drops header fields containing _dif, so this check can only skip
                // entry properties, whose rows then stay empty.
                if(!entity.get(0).contains("_dif"))
                {
                    getModel().setValue(FIELD,entity.get(0),i-1);
                    getModel().setValue(FIELDNAME,entity.get(1),i-1);
                    getModel().setValue(ENTITY,entity.get(2),i-1);
                    getModel().setValue(ENTITYNAME,entity.get(3),i-1);
                    // Example: billno is in fields, so its row gets isrelease false and a locked
                    // cell; a header field not listed gets true and stays editable.
                    if(ls.contains(entity.get(0)))
                    {
                        getModel().setValue(ISRELEASE,false,i-1);
                        this.getView().setEnable(false,i-1,new String[]{ISRELEASE});
                    }
                    else
                    {
                        getModel().setValue(ISRELEASE,true,i-1);
                    }
                }
            }
        }
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addItemClickListeners(new String[]{"advcontoolbarap"});
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        lockRelease();
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        lockRelease();
    }

    /**
     * Disables isrelease on each row whose stored field value is in fields, so rows loaded from
     * saved data or refreshed by an operation get the lock that createEntryData gives new rows.
     */
    private void lockRelease()
    {
        List<String> ls = Arrays.asList(fields);
        DynamicObjectCollection entryentity = getModel().getEntryEntity(ENTRYENTITY);
        for(int i = 0; i < entryentity.size();i++)
        {
            DynamicObject entry = entryentity.get(i);
            if(ls.contains(entry.getString(FIELD)))
            {
                this.getView().setEnable(false,i,new String[]{ISRELEASE});
            }
        }


        EntryGrid entryGrid = this.getControl(ENTRYENTITY);
        entryGrid.selectRows(-1);

    }

    /**
     * 加载资源计划实体属性
     * @return 字段列表
     */
    private List loadMetaData() {
        // 列表数据源
        ArrayList ls = Lists.newArrayList();
        // 实体元数据type
        MainEntityType mdt = MetadataServiceHelper.getDataEntityType("pmpd_resourceplan");
        if (mdt instanceof BillEntityType) {
            BillEntityType bet = (BillEntityType)mdt;
            // Header properties are collected first, so they come before entry properties in the
            // grid.
            ArrayList<Object> result = (ArrayList)bet.getProperties().stream().collect(ArrayList::new, (acc, p) -> {
                if (isMatch(p)) {
                    ArrayList<String> tempLs = new ArrayList<>(4);
                    // Slots hold property name, its display name, entity name and entity display
                    // name, read by index in createEntryData.
                    tempLs.add(0, p.getName()); //字段标识
                    tempLs.add(1, p.getDisplayName().getLocaleValue()); //字段名
                    tempLs.add(2, bet.getName());
                    tempLs.add(3, bet.getDisplayName().getLocaleValue());
                    acc.add(tempLs);
                }
            }, (acc, other) -> {
                other.add(acc);
            });
            ls.addAll(result);
            // The second pass keeps only entries accepted by isMatchEntry, which rejects non-entry
            // properties and names containing _lk.
            ArrayList<Object> eresult = (ArrayList)bet.getProperties().stream().collect(ArrayList::new, (acc, p) -> {
                if (isMatchEntry(p)) {
                    ArrayList<String> tempLs = new ArrayList<>(4);
                    tempLs.add(0, p.getName());
                    tempLs.add(1, p.getDisplayName().getLocaleValue());
                    tempLs.add(2, bet.getName());
                    tempLs.add(3, bet.getDisplayName().getLocaleValue());
                    acc.add(tempLs);
                }
            }, (acc, other) -> {
                other.add(acc);
            });
            ls.addAll(eresult);



        }

        return ls;
    }

    /**
     * Keeps properties with a non-blank alias that are not entries, are not named exactly id,
     * pulishstatus or changeentity, and contain neither _id nor _dif; org_id, for example, fails
     * even with an alias.
     */
    private boolean isMatch(IDataEntityProperty p) {
        boolean dbField = !StringUtils.isBlank(p.getAlias()); //只取数据库存储字段
        boolean isBaseID = !p.getName().contains("_id");   // _id属性不要
        boolean isID = !StringUtils.equals(p.getName(), "id");
        boolean isst = !StringUtils.equals(p.getName(), "pulishstatus");
        boolean isenty = !(p instanceof EntryProp);
        boolean isdif = !p.getName().contains("_dif");
        boolean isentity = !StringUtils.equals(p.getName(), "changeentity");
        return (dbField && isID & isst && isBaseID && isenty && isdif && isentity);
    }

    private boolean isMatchEntry(IDataEntityProperty p) {
        boolean isenty = p instanceof EntryProp;  //取出当前对象中的所有分录信息
        boolean islk = !p.getName().contains("_lk");   // _lk属性不要
        return (isenty && islk);
    }


    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        if (StringUtils.equals(evt.getItemKey(),"reset"))
        {
            // Removes every row and adds one empty row before rebuilding, so the user's settings
            // are replaced by the defaults.
            getModel().deleteEntryData(ENTRYENTITY);
            getModel().createNewEntryRow(ENTRYENTITY);
            createEntryData();
        }
    }
}
