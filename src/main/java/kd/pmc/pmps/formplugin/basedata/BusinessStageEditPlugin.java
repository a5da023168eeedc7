/*
 * Keeps the stage form's related-events dropdown and its category lookup consistent with the rows
 * already entered. Whenever data is bound or any field changes, the dropdown is rebuilt from the
 * six RelatedEventsEnum values, and every value already used in a stage row is hidden so it cannot
 * be picked twice. Opening the category lookup excludes categories already chosen in the type
 * entry. After the newentry operation, level rows are generated from cached assistant data, one
 * row per detail record in a fixed group.
 */
package kd.pmc.pmps.formplugin.basedata;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.pmc.pmps.enums.RelatedEventsEnum;

/**
 * 商机阶段表单插件
 */
public class BusinessStageEditPlugin extends AbstractFormPlugin implements BeforeF7SelectListener {

    /**
     * 商机阶段实体 - 分录 - 商机阶段
     */
    private static final String KEY_BUSINESSSTAGEENTRYENTITY = "businessstageentryentity";
    /**
     * 商机阶段实体 - 分录 - 机会类别
     */
    private static final String KEY_BUSINESSTYPEENTRYENTITY = "businesstypeentryentity";
    /**
     * 商机阶段实体 - 分录1 - 商机阶段name
     */
    private static final String KEY_STAGENAME = "stagename";
    /**
     * 商机阶段实体 - 分录2 - 商机级别
     */
    private static final String KEY_BUSINESSLEVEL = "businesslevel";
    /**
     * 关联事件
     */
    private static final String KEY_EVENTSRELATED = "eventsrelated";
    /**
     * 机会类别number
     */
    private static final String KEY_BUSINESSTYPENUMBER = "businesstypenumber";
    /**
     * 商机类别基础资料
     */
    private static final String KEY_PMPS_BUSINESSTYPE = "pmps_businesstype";
    /**
     * 商机级别基础资料
     */
    private static final String KEY_PMPS_BUSINESSLEVEL = "pmps_businesslevel";
    /**
     * 商机级别分录
     */
    private static final String KEY_SUBENTRYENTITY = "subentryentity";
    /**
     * 编号
     */
    private static final String KEY_NUMBER = "number";
    /**
     * 新增分录
     */
    private static final String BAR_NEWENTRY = "newentry";

    /**
     * Rebuilt before binding so the dropdown reflects the loaded stage rows from the first
     * display.
     */
    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        // 初始化关联事件
        initRelatedEvents();
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        // Reacts to every property change, not only eventsrelated, so the hidden options are
        // recomputed after each edit on the form.
        super.propertyChanged(e);
        // 更新关联事件
        initRelatedEvents();
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // 商机阶段BasedataEdit
        BasedataEdit stageNameEdit = (BasedataEdit) getView().getControl("bizopportunityphase");
        // Both lookups route to beforeF7Select, but only bizopportunitycategory gets a filter
        // there; bizopportunityphase opens without one.
        stageNameEdit.addBeforeF7SelectListener(this);
        // 机会类别BasedataEdit
        BasedataEdit businessTypeNumEdit = (BasedataEdit) getView().getControl("bizopportunitycategory");
        businessTypeNumEdit.addBeforeF7SelectListener(this);
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        // Level rows are generated only after the newentry operation has completed, never on
        // binding or on other operations.
        super.afterDoOperation(afterDoOperationEventArgs);
        // 新增商机优先级
        if (StringUtils.equals(BAR_NEWENTRY, afterDoOperationEventArgs.getOperateKey())) {
            // 初始化商机优先级
            initBusinessOpportunityLevel();
        }

    }

    /**
     * 初始化关联事件，对已选事件不进行显示
     */
    private void initRelatedEvents() {
        // 关联事件控件
        ComboEdit comboEdit = (ComboEdit) getView().getControl(KEY_EVENTSRELATED);
        // 获取所有关联事件
        List<ComboItem> comboItems = getRelatedEventsComboItems();
        // Replaces the whole item list, so visibility from an earlier call never carries over.
        comboEdit.setComboItems(comboItems);
    }

    /**
     * Returns one element per row of the named entry, in row order, holding that row's basedata
     * value for the property; an empty list when the entry is null or has no rows.
     */
    private ArrayList<DynamicObject> getEntryEntityPropertyDynamicObjectList(String propertyName, String entryEntityName) {
        ArrayList<DynamicObject> values = new ArrayList<>();

        DynamicObjectCollection rows = getModel().getEntryEntity(entryEntityName);

        if (rows != null) {
            for (int i = 0; i < rows.getRowCount(); i++) {
                values.add(rows.get(i).getDynamicObject(propertyName));
            }
        }

        return values;
    }

    /**
     * String counterpart of the method above: one getString result per row, with the same
     * empty-list result for a missing or empty entry.
     */
    private ArrayList<String> getEntryEntityPropertyStringList(String propertyName, String entryEntityName) {
        ArrayList<String> values = new ArrayList<>();

        DynamicObjectCollection rows = getModel().getEntryEntity(entryEntityName);

        if (rows != null) {
            for (int i = 0; i < rows.getRowCount(); i++) {
                values.add(rows.get(i).getString(propertyName));
            }
        }

        return values;
    }

    /**
     * Builds six items in enum order ONE to SIX; an item is hidden when its value equals the
     * eventsrelated string of any stage row. For example, if one row holds THREE's value and
     * another holds FIVE's, THREE and FIVE are hidden and the other four stay visible.
     */
    private List<ComboItem> getRelatedEventsComboItems() {

        List<ComboItem> comboItems = new ArrayList<>();

        // Duplicates across rows make no difference because only membership is tested.
        ArrayList<String> entryEntityPropertyList = getEntryEntityPropertyStringList("eventsrelated", KEY_BUSINESSSTAGEENTRYENTITY);

        if (entryEntityPropertyList.contains(RelatedEventsEnum.RELATEDEVENT_ONE.getVal())) {
            ComboItem relatedEventOne = createComboItem(RelatedEventsEnum.RELATEDEVENT_ONE, Boolean.FALSE);
            comboItems.add(relatedEventOne);
        } else {
            ComboItem relatedEventOne = createComboItem(RelatedEventsEnum.RELATEDEVENT_ONE, Boolean.TRUE);
            comboItems.add(relatedEventOne);
        }
        if (entryEntityPropertyList.contains(RelatedEventsEnum.RELATEDEVENT_TWO.getVal())) {
            ComboItem relatedEventTwo = createComboItem(RelatedEventsEnum.RELATEDEVENT_TWO, Boolean.FALSE);
            comboItems.add(relatedEventTwo);
        } else {
            ComboItem relatedEventTwo = createComboItem(RelatedEventsEnum.RELATEDEVENT_TWO, Boolean.TRUE);
            comboItems.add(relatedEventTwo);
        }
        if (entryEntityPropertyList.contains(RelatedEventsEnum.RELATEDEVENT_THREE.getVal())) {
            ComboItem relatedEventThree = createComboItem(RelatedEventsEnum.RELATEDEVENT_THREE, Boolean.FALSE);
            comboItems.add(relatedEventThree);
        } else {
            ComboItem relatedEventThree = createComboItem(RelatedEventsEnum.RELATEDEVENT_THREE, Boolean.TRUE);
            comboItems.add(relatedEventThree);
        }
        if (entryEntityPropertyList.contains(RelatedEventsEnum.RELATEDEVENT_FOUR.getVal())) {
            ComboItem relatedEventFour = createComboItem(RelatedEventsEnum.RELATEDEVENT_FOUR, Boolean.FALSE);
            comboItems.add(relatedEventFour);
        } else {
            ComboItem relatedEventFour = createComboItem(RelatedEventsEnum.RELATEDEVENT_FOUR, Boolean.TRUE);
            comboItems.add(relatedEventFour);
        }
        if (entryEntityPropertyList.contains(RelatedEventsEnum.RELATEDEVENT_FIVE.getVal())) {
            ComboItem relatedEventFive = createComboItem(RelatedEventsEnum.RELATEDEVENT_FIVE, Boolean.FALSE);
            comboItems.add(relatedEventFive);
        } else {
            ComboItem relatedEventFive = createComboItem(RelatedEventsEnum.RELATEDEVENT_FIVE, Boolean.TRUE);
            comboItems.add(relatedEventFive);
        }
        if (entryEntityPropertyList.contains(RelatedEventsEnum.RELATEDEVENT_SIX.getVal())) {
            ComboItem relatedEventSix = createComboItem(RelatedEventsEnum.RELATEDEVENT_SIX, Boolean.FALSE);
            comboItems.add(relatedEventSix);
        } else {
            ComboItem relatedEventSix = createComboItem(RelatedEventsEnum.RELATEDEVENT_SIX, Boolean.TRUE);
            comboItems.add(relatedEventSix);
        }
        return comboItems;

    }

    /**
     * The enum value is both the item id and the stored value, and its name becomes the caption;
     * flag TRUE shows the item, FALSE hides it.
     */
    private ComboItem createComboItem(RelatedEventsEnum commondimension, Boolean flag) {
        ComboItem comboItem = new ComboItem();
        comboItem.setId(commondimension.getVal());
        comboItem.setCaption(new LocaleString(commondimension.getName()));
        comboItem.setValue(commondimension.getVal());
        comboItem.setItemVisible(flag);
        return comboItem;
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        // Dispatch by the field's property name; any other registered field, such as
        // bizopportunityphase, falls through unchanged.
        String name = beforeF7SelectEvent.getProperty().getName();
        if ("bizopportunitycategory".equals(name)) {
            beforeBizOpportunityCategorySelect(beforeF7SelectEvent);
        }
    }

    /*
    * 过滤已选的机会类型
    * */
    private void beforeBizOpportunityCategorySelect(BeforeF7SelectEvent beforeF7SelectEvent) {
        DynamicObjectCollection entryEntity = getModel().getEntryEntity(KEY_BUSINESSTYPEENTRYENTITY);
        // Collects the category id of every type row into a set, so repeated choices collapse to
        // one id, and rows whose id reads as 0 are dropped. Example: rows with ids 101, 0 and 101
        // give {101}.
        @SuppressWarnings("unchecked") Set<Long> ids = (Set<Long>)entryEntity.stream()
                .map(dynamicObject -> dynamicObject.getLong("bizopportunitycategory_id"))
                .filter(id -> id != 0)
                .collect(Collectors.toSet());

        // With no category chosen yet, no exclusion is added to the lookup.
        if(ids.isEmpty()){
            return;
        }

        // Adds a condition on top of the lookup's own filters that hides already-used ids, e.g. id
        // not in {101}.
        beforeF7SelectEvent.addCustomQFilter(new QFilter("id", "not in", ids));
    }

    /**
     * Loads, through the cache, the assistant data detail records of one fixed group, keyed by id;
     * only the keys are used below.
     */
    private void initBusinessOpportunityLevel() {
        // 查询商机级别基础资料
        Map<Object, DynamicObject> businessOpportunityLevelCache = BusinessDataServiceHelper.loadFromCache(
                "bos_assistantdata_detail",
                "id",
                new QFilter[]{new QFilter("group", "=", Long.valueOf(2017351758048658432L))});
        // 根据数据创建商机级别
        if (!businessOpportunityLevelCache.isEmpty()) {
            // index walks the row indexes returned by the batch create, pairing the n-th map key
            // with the n-th new row.
            int index = 0;
            // Creates as many sub-entry rows as records found, so the loop fills every new row;
            // with three records, three rows are created and each gets one level id in the map's
            // key order.
            int[] rows = getModel().batchCreateNewEntryRow(KEY_SUBENTRYENTITY, businessOpportunityLevelCache.size());
            // 遍历一级商机级别进行分录
            for (Object id : businessOpportunityLevelCache.keySet()
            ) {
                getModel().setValue("businessopportunitylevel", id, rows[index++]);
            }
        }

    }


}
