/*
 * Shows the resource plans that differ from their published state and lets the user release them.
 * setFilter keeps only version conditions on the list and hands the others to
 * ResourcePlanReleaseHelper.generateDifResult. It caches the result per bill as JSON in the page
 * cache: fieldMap holds the differing field names and difMap the difference texts.
 * beforePackageData reads difMap to fill the "_dif" columns and the changeentity column.
 * afterBindData reads fieldMap to paint differing cells red, using column keys cached by
 * beforeCreateListColumns. Both therefore depend on setFilter having filled the cache first, and
 * releasedata receives the same two cached strings.
 */
package kd.pmc.pmpd.formplugin.standplan;

import com.google.common.base.Joiner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.BeforePackageDataEvent;
import kd.bos.entity.operate.DefaultEntityOperate;
import kd.bos.entity.report.CellStyle;
import kd.bos.filter.CommonBaseDataFilterColumn;
import kd.bos.filter.FilterColumn;
import kd.bos.filter.FilterContainer;
import kd.bos.form.control.events.SelectRowsEvent;
import kd.bos.form.control.events.SelectRowsEventListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.list.BillList;
import kd.bos.list.IListColumn;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.pmc.pmpd.common.model.ResourcePlanDifData;
import kd.pmc.pmps.business.standplan.ResourcePlanReleaseHelper;

/**
 * @Description 主资源计划发布列表插件
 */
public class ResourcePlanReleaseList extends AbstractListPlugin implements SelectRowsEventListener {

    /**
     * Registers this plugin on the billlistap list so selectRowsChange is called when the
     * selection changes.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        BillList list = this.getControl("billlistap");
        list.addSelectRowsListener(this);
    }

    @Override
    public void filterContainerInit(FilterContainerInitArgs args) {
        super.filterContainerInit(args);
        // Takes the first common filter column on projectorg.number; if no such column exists,
        // get() throws NoSuchElementException.
        FilterColumn filterColumn =
                args.getCommonFilterColumns().stream().filter(l -> StringUtils.equals(l.getFieldName(), "projectorg.number")).findFirst().get();
        // The opener must pass orgId; without it toString() fails with a NullPointerException.
        String orgId = this.getView().getFormShowParameter().getCustomParam("orgId").toString();

        CommonBaseDataFilterColumn col = (CommonBaseDataFilterColumn) filterColumn;
        //查询条件中的项目组织
        col.getComboItems().removeIf(comboItem -> {
            return !StringUtils.equals(comboItem.getValue(), orgId);
        });
        // Makes the only remaining choice the default, so the list opens already filtered to the
        // passed organization.
        col.setDefaultValue(orgId);
    }

    @Override
    public void filterContainerBeforeF7Select(BeforeFilterF7SelectEvent args) {
        super.filterContainerBeforeF7Select(args);
        // Limits the project organization F7 picker to the single organization passed in;
        // parseLong needs orgId to be numeric.
        if (StringUtils.equals(args.getFieldName(), "projectorg.id")) {
            ArrayList<QFilter> ls = new ArrayList<>(2);
            String orgId = this.getView().getFormShowParameter().getCustomParam("orgId").toString();
            ls.add(new QFilter("id", "=", Long.parseLong(orgId)));
            args.setCustomQFilters(ls);
        }
    }

    @Override
    public void initialize() {
        super.initialize();
        BillList list = this.getControl("billlistap");
        list.addSelectRowsListener(this);
        // Entity display names are built once per page and reused from the cache on later calls.
        if (StringUtils.isBlank(this.getPageCache().get("allEntitys"))) {
            MainEntityType mainEntityType = MetadataServiceHelper.getDataEntityType("pmpd_resourceplan");
            // Maps each entity key of pmpd_resourceplan to its localized display name and skips
            // entities whose name is blank; setDifData uses this map to label changed entities.
            HashMap<String, String> collect =
                    mainEntityType.getAllEntities().entrySet().stream().collect(HashMap::new, (m1, entry) -> {
                        if (StringUtils.isNotBlank(entry.getValue().getDisplayName().getLocaleValue())) {
                            m1.put(entry.getKey(), entry.getValue().getDisplayName().getLocaleValue());
                        }
                    }, (m1, m2) -> m2.putAll(m1));
            this.getPageCache().put("allEntitys", SerializationUtils.toJsonString(collect));
        }
        // The opener sets opKey to the operation key that opened this list. For "viewrelease" the
        // release button is hidden and for any other value it is shown; a missing opKey throws a
        // NullPointerException.
        String opKey = (String) this.getView().getFormShowParameter().getCustomParam("opKey");
        if (opKey.equals("viewrelease")) {//查看、则隐藏释放按钮
            this.getView().setVisible(false, new String[]{"releasedata"});
        } else {
            this.getView().setVisible(true, new String[]{"releasedata"});
        }
    }

    /**
     * 列表设置数据过滤事件，过滤未发布的数据.
     *
     * @param e
     */
    @Override
    public void setFilter(SetFilterEvent e) {
        //需要特殊处理过滤条件、非版本相关的条件转入差异计算
        List<QFilter> qFilterList = new ArrayList<>(2);
        // The main-organization condition is always passed to the difference computation.
        qFilterList.add(e.getMainOrgQFilter());
        // By default only rows with pulishstatus "0" are listed; an isshowex condition can widen
        // this below.
        QFilter filter = new QFilter("pulishstatus", "=", "0");//默认
        e.getQFilters().removeIf(qFilter -> {
            // A condition whose property contains "version" in any letter case stays on the list.
            // Every other condition is removed here and rewritten for the difference computation.
            boolean match = !qFilter.getProperty().toUpperCase().contains("VERSION");
            //非版本相关的过滤字段移出列表条件，转为差异计算条件
            if (match) {
                // adjustuser is mapped to modifier.id and ftcustomer to customer.id, keeping the
                // original operator and value.
                if (qFilter.getProperty().contains("adjustuser")) {
                    qFilterList.add(new QFilter("modifier.id", qFilter.getCP(), qFilter.getValue()));
                } else if (qFilter.getProperty().contains("ftcustomer")) {
                    qFilterList.add(new QFilter("customer.id", qFilter.getCP(), qFilter.getValue()));
                } else if (qFilter.getProperty().contains("isshowex")) {
                    // With isshowex equal to "1", rows with pulishstatus "1" are also listed
                    // through an OR condition. Any other isshowex value is dropped without adding
                    // anything.
                    if (qFilter.getValue().equals("1")) {
                        filter.or(new QFilter("pulishstatus", qFilter.getCP(), "1"));
                    }
                } else {
                    qFilterList.add(qFilter);
                }
            }
            return match;
        });
        //进行差异计算，json序列化显示字段，逗号分隔，将计算结果缓存供列表展示和发布使用
        List<Map.Entry<Long, Map<String, List<ResourcePlanDifData>>>> list = ResourcePlanReleaseHelper.generateDifResult(qFilterList);
        //存在差异的单据id
        HashSet<Object> collect = list.stream().collect(HashSet::new, (s1, e1) -> {
            s1.add(e1.getKey());
        }, (s1, s2) -> {
            s2.addAll(s1);
        });
        //1、key为id，value为key为实体标识（实体key即~），值为字段标识，逗号分隔
        HashMap<Long, Map> fieldMap = list.stream().collect(HashMap::new, (m1, r1) -> {
            Long id = r1.getKey();
            HashMap<String, Object> newMap = r1.getValue().entrySet().stream().collect(HashMap::new, (me, r) -> {
                String entityKey = r.getKey();
                ArrayList<String> ls = r.getValue().stream().collect(ArrayList::new, (l1, s1) -> {
                    l1.add(s1.field);
                }, (l1, l2) -> {
                    l2.addAll(l1);
                });
                String fields = Joiner.on(",").join(ls);
                me.put(entityKey, fields);
            }, (me, mee) -> mee.putAll(me));
            m1.put(id, newMap);
        }, (m1, m2) -> {
            m2.putAll(m1);
        });

        //2、key为id，value为key为实体标识（实体key即~），值为差异描述，分号分隔
        HashMap<Long, Map> difMap = list.stream().collect(HashMap::new, (m1, r1) -> {
            Long id = r1.getKey();
            HashMap<String, Object> newMap = r1.getValue().entrySet().stream().collect(HashMap::new, (me, r) -> {
                String entityKey = r.getKey();
                ArrayList<String> ls = r.getValue().stream().collect(ArrayList::new, (l1, s1) -> {
                    l1.add(s1.difStr);
                }, (l1, l2) -> {
                    l2.addAll(l1);
                });
                String fields = Joiner.on(";").join(ls);
                me.put(entityKey, fields);
            }, (me, mee) -> mee.putAll(me));
            m1.put(id, newMap);
        }, (m1, m2) -> {
            m2.putAll(m1);
        });

        // The maps are stored as JSON, so the ids come back as string keys; later readers compare
        // ids as strings for this reason.
        this.getPageCache().put("fieldMap", SerializationUtils.toJsonString(fieldMap));
        this.getPageCache().put("difMap", SerializationUtils.toJsonString(difMap));
        // Looks up the bill numbers of the differing ids, because the list is then limited by
        // billno rather than by id.
        DynamicObjectCollection nums =
                QueryServiceHelper.query("pmpd_resourceplan", "billno", new QFilter("id", "in", collect).toArray());
        HashSet<String> billnos = nums.stream().collect(HashSet::new, (s1, n) -> {
            s1.add(n.getString("billno"));
        }, (s1, s2) -> {
            s2.addAll(s1);
        });
        // Rows whose bill number has no difference are excluded from the list.
        e.addCustomQFilter(new QFilter("billno", "in", billnos));
        e.addCustomQFilter(filter);
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // Cell colors are applied after binding, when the list rows and their positions exist.
        setListColor();
    }

    @Override
    public void beforeCreateListColumns(BeforeCreateListColumnsArgs args) {
        List<IListColumn> listColumns = args.getListColumns();
        //1、缓存列表字段标识
        ArrayList<String> collect = listColumns.stream().collect(ArrayList::new, (l1, lc) -> {
            // Caches every list column key; getSwitchString maps difference field names onto these
            // columns.
            l1.add(lc.getListFieldKey());
        }, (l1, l2) -> {
            l2.addAll(l1);
        });
        this.getPageCache().put("ListFieldKey", SerializationUtils.toJsonString(collect));
        //2、设置列是否固定
        listColumns.stream().filter(l -> l.getListFieldKey().equals("billno") || l.getListFieldKey().contains("_dif"))
                .forEach(l -> l.setFixed(true));
    }

    /**
     * 界面设置标红颜色
     */
    private void setListColor() {
        BillList list = this.getControl("billlistap");
        // The position of a row in pkEntryIdValues is used as the row index for cell styles.
        ListSelectedRowCollection rows = list.getCurrentListAllRowCollection();
        List<Map<Object, Object>> pkEntryIdValues = rows.getPKEntryIdValues();
        HashMap<String, Map> fieldMap = (HashMap) SerializationUtils
                .fromJsonString(this.getPageCache().get("fieldMap"), Map.class);
        // For each bill and each entity key in fieldMap, finds the first matching list row and
        // colors its differing fields on that row.
        fieldMap.entrySet().forEach(fe -> {
            String id = fe.getKey();
            Map<String, String> value = fe.getValue();
            value.entrySet().forEach(ve -> {
                String vKey = ve.getKey();
                String fields = ve.getValue();
                if (vKey.contains("~")) {
                    // For a key such as "e~5" the entry id is "5". A row matches when any of its
                    // non-null values equals that entry id.
                    String entryId = vKey.split("~")[1];
                    List<Map<Object, Object>> collect = pkEntryIdValues.stream()
                            .filter(m -> m.entrySet().stream().anyMatch(mm -> {
                                if (Objects.isNull(mm.getValue())) {
                                    return false;
                                }
                                String mmid = mm.getValue().toString();
                                return StringUtils.equals(mmid, entryId);
                            })).collect(Collectors.toList());
                    if (!collect.isEmpty()) {
                        int i = pkEntryIdValues.indexOf(collect.get(0));
                        List<String> strings = new ArrayList<>(2);
                        // A field list without a comma is a single field name, so it is wrapped in
                        // a list rather than split.
                        if (fields.contains(",")) {
                            strings = Arrays.asList(fields.split(","));
                        } else {
                            strings.add(fields);
                        }
                        // Turns difference field names into actual list column keys before
                        // styling.
                        strings = getSwitchString(strings);
                        setFieldColor(strings, i);
                    }
                } else {
                    // For a header-level key, the row is matched by its bill id among the map
                    // keys.
                    List<Map<Object, Object>> collect = pkEntryIdValues.stream()
                            .filter(m -> m.entrySet().stream().anyMatch(mm -> {
                                String mmid = mm.getKey().toString();
                                return StringUtils.equals(mmid, id);
                            })).collect(Collectors.toList());
                    if (!collect.isEmpty()) {
                        int i = pkEntryIdValues.indexOf(collect.get(0));
                        List<String> strings = Arrays.asList(fields.split(","));
                        strings = getSwitchString(strings);
                        setFieldColor(strings, i);
                    }
                }
            });
        });
    }

    /**
     * 对数组的字符进行替换（基础类替换）
     * 基础类的字段可能存在.的问题，所以需要额外处理
     *
     * @param strings
     */
    private List<String> getSwitchString(List<String> strings) {
        // Column keys cached by beforeCreateListColumns; this is a list of strings, not a map.
        ArrayList<String> listFieldKeys = SerializationUtils
                .fromJsonString(this.getPageCache().get("ListFieldKey"), ArrayList.class);
        ArrayList<String> result = strings.stream().collect(ArrayList::new, (l1, s) -> {
            ArrayList<String> collect = listFieldKeys.stream().collect(ArrayList::new, (ll1, ss) -> {
                //这里通过过滤条件选择的实体处理，如果为空，则默认使用entry_repair
                String c = s;
                if (s.equals("addentry")) {
                    FilterContainer filtercontainerap = this.getControl("filtercontainerap");
                    String entryEntity = filtercontainerap.getCachedFilterValues().getEntryEntity();
                    if (StringUtils.isBlank(entryEntity)) {
                        c = "entry_repair";
                    } else {
                        c = entryEntity;
                    }
                }
                if (StringUtils.isNotBlank(c)) {
                    // Containment is a substring test, so one field name can match several columns
                    // and each match is added. For example, field "customer" and column
                    // "customer.name" give "customer_name", with dots turned into underscores.
                    if (ss.contains(c)) {
                        ss = ss.replace(".", "_");
                        ll1.add(ss);
                    }
                }
            }, (ll1, ll2) -> {
                ll1.addAll(ll2);
            });
            l1.addAll(collect);
        }, (l1, l2) -> {
            l1.addAll(l2);
        });
        return result;
    }

    private void setFieldColor(List<String> strings, int i) {
        // Builds one red-text style per column key for row i and applies them all in a single
        // call.
        List<CellStyle> cellStyles = new ArrayList<>(2);
        CellStyle cellStyle;
        for (String s : strings) {
            cellStyle = new CellStyle();
            cellStyle.setFieldKey(s);
            cellStyle.setRow(i);
            cellStyle.setForeColor("red");
            cellStyles.add(cellStyle);
        }
        BillList billList = this.getView().getControl("billlistap");
        billList.setCellStyle(cellStyles);
    }

    /**
     * 加载前数据包处理事件-设置修改标识
     *
     * @param e
     */
    @Override
    public void beforePackageData(BeforePackageDataEvent e) {
        // Reads the difference texts cached by setFilter and writes them into the rows before they
        // are sent to the page.
        HashMap<String, Map> difMap = (HashMap) SerializationUtils
                .fromJsonString(this.getPageCache().get("difMap"), Map.class);
        DynamicObjectCollection pageData = e.getPageData();
        setDifData(pageData, difMap);

    }

    /**
     * 对缓存的json序列化数据进行分析，找到对应的值并进行展示
     *
     * @param pageData
     * @param difMap
     */
    private void setDifData(DynamicObjectCollection pageData, HashMap<String, Map> difMap) {
        FilterContainer filtercontainerap = this.getControl("filtercontainerap");
        // Entry-level differences are written only for the entry entity currently chosen in the
        // filter.
        String entryEntity = filtercontainerap.getCachedFilterValues().getEntryEntity();
        pageData.stream().forEach(pd -> {
            HashSet<String> entitys = new HashSet<>();
            // The id is read as a string to match the string keys of the JSON-restored difMap.
            String id = pd.getString("id");
            //获取对应的差异情况
            List<Map.Entry<String, Map>> collect =
                    difMap.entrySet().stream().filter(de -> StringUtils.equals(de.getKey(), id))
                            .collect(Collectors.toList());
            if (!collect.isEmpty()) {
                Map.Entry<String, Map> longMapEntry = collect.get(0);
                Map<String, String> value = longMapEntry.getValue();
                value.entrySet().forEach(ve -> {//比对属性，如果存在包含有字符~，则说明为分录差异设置
                    if (ve.getKey().contains("~")) {
                        // For key "e~5", "e" is the entry entity and "5" the entry id. The entity
                        // counts as changed only if its description is not blank.
                        String[] s = ve.getKey().split("~");
                        String entryEt = s[0];
                        if (StringUtils.isNotBlank(ve.getValue())) {
                            entitys.add(entryEt);
                        }
                        if (StringUtils.equals(entryEt, entryEntity)) {
                            String pdeid = pd.getString(String.format("%s.id", entryEt));
                            String entryid = s[1];
                            // The text is written only to the row whose entry id equals the key's
                            // entry id, because each entry shows on its own list row.
                            if (StringUtils.equals(pdeid, entryid)) {
                                // For entity "e" the target field is "e.e_dif".
                                String diffield = String.format("%s.%s_dif", entryEt, entryEt);//固定拼接规则按统一（分录名称_差异字段）
                                // If the list data has no such field, a notification names the
                                // entity and the missing field, and nothing is written for it.
                                if (Objects.isNull(pd.getDynamicObjectType().getProperty(diffield))) {
                                    this.getView().showSuccessNotification(String.format(ResManager
                                                    .loadKDString("标识为%1$s单据体不存在%2$s字段，请添加。", "ResourcePlanReleaseList_1",
                                                            "mmc-pmpd-formplugin", new Object[0]), entryEt,
                                            diffield));
                                } else {
                                    if (StringUtils.isNotBlank(ve.getValue())) {
                                        pd.set(diffield, ve.getValue());
                                    }
                                }
                            }
                        }
                    } else {
                        // A header-level key k writes its text into "k_dif", even when the text is
                        // blank, and always marks k as changed.
                        String diffield = ve.getKey() + "_dif";//固定拼接规则按统一（字段_差异字段）
                        entitys.add(ve.getKey());
                        pd.set(diffield, ve.getValue());
                    }
                });
            }
            // Fills changeentity with the display name of each changed entity, one per line.
            if (!entitys.isEmpty() && StringUtils.isNotBlank(this.getPageCache().get("allEntitys"))) {
                Map<String, String> allEntitys =
                        SerializationUtils.fromJsonString(this.getPageCache().get("allEntitys"), Map.class);
                StringBuilder stringBuilder =
                        entitys.stream().collect(StringBuilder::new, (s1, s) -> {
                            if (StringUtils.isNotBlank(s)) {
                                s1.append(allEntitys.get(s)).append("\n");
                            }
                        }, (s1, s2) -> {
                            s2.append(s1);
                        });
                pd.set("changeentity", stringBuilder.toString());
            }
        });
    }

    @Override
    public void selectRowsChange(SelectRowsEvent evt) {
        List<Integer> newRows = evt.getNewRows();
        List<Integer> oldRows = evt.getOldRows();
        // Splits the selection into newly added rows, removed rows and rows kept from before;
        // collect starts as kept plus added, which is the current selection.
        List<Integer> addcollect = newRows.stream().filter(i -> !oldRows.contains(i)).collect(Collectors.toList());//新增
        List<Integer> delcollect = oldRows.stream().filter(i -> !newRows.contains(i)).collect(Collectors.toList());//减少
        List<Integer> collect = newRows.stream().filter(i -> oldRows.contains(i)).collect(Collectors.toList());//交集
        collect.addAll(addcollect);
        //同一单据编号的行需同步选中或取消
        BillList list = this.getControl("billlistap");
        ListSelectedRowCollection allRows = list.getCurrentListAllRowCollection();

        ArrayList<Integer> ccopy = new ArrayList<>(2);
        ccopy.addAll(collect);
        ArrayList<Integer> needaddcols = new ArrayList<>(2);
        ArrayList<Integer> needdelcols = new ArrayList<>(2);
        ccopy.stream().forEach(integer -> {
            ArrayList<ListSelectedRow> cuRows = allRows.stream().collect(ArrayList::new, (l1, row1) -> {
                if (row1.getRowKey() == integer) {
                    l1.add(row1);
                }
            }, (l1, l2) -> {
                l2.addAll(l1);
            });
            if (!cuRows.isEmpty()) {
                ListSelectedRow curRow = cuRows.get(0);
                // Looks for another row of the same bill that is not currently selected.
                ArrayList<ListSelectedRow> ot = allRows.stream().collect(ArrayList::new, (l1, row1) -> {
                    boolean isnomatch = StringUtils.equals(row1.getBillNo(), curRow.getBillNo());
                    boolean ispkmatch = !Objects.equals(curRow.getPrimaryKeyValue(), row1.getPrimaryKeyValue());
                    boolean isnotsel = !collect.contains(row1.getRowKey());
                    if (isnomatch && ispkmatch && isnotsel) {
                        l1.add(row1);
                    }
                }, (l1, l2) -> {
                    l2.addAll(l1);
                });
                if (!ot.isEmpty()) {
                    ListSelectedRow row = ot.get(0);
                    //说明选中了同一单据的数据，若另一行刚被取消则当前行也取消，否则另一行需要选中
                    if (delcollect.contains(row.getRowKey())) {
                        needdelcols.add(integer);
                    } else {
                        needaddcols.add(row.getRowKey());
                    }
                }
            }
        });
        // The selection is reset only when a linked row has to change.
        if (!needaddcols.isEmpty() || !needdelcols.isEmpty()) {
            collect.addAll(needaddcols);
            needdelcols.forEach(del -> {
                // del is an Integer, so remove takes out that value, not the element at that
                // index.
                collect.remove(del);
            });
            list.selectRows(collect.stream().mapToInt(Integer::intValue).toArray());
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        if (args.getSource() instanceof DefaultEntityOperate) {
            DefaultEntityOperate operate = (DefaultEntityOperate) args.getSource();
            // The release operation gets the same cached field and description maps as JSON
            // strings, so it releases exactly the differences shown.
            if (operate.getOperateKey().equals("releasedata")) {
                OperateOption operateOption = OperateOption.create();
                operateOption.setVariableValue("fieldMap", this.getPageCache().get("fieldMap"));
                operateOption.setVariableValue("difMap", this.getPageCache().get("difMap"));
                operate.setOption(operateOption);
            }
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        if (args.getSource() instanceof DefaultEntityOperate) {
            DefaultEntityOperate operate = (DefaultEntityOperate) args.getSource();
            if (operate.getOperateKey().equals("releasedata")) {
                BillList list = this.getControl("billlistap");
                // Reloads the list after a release so that its contents are queried again.
                list.refreshData();
            }
        }

    }
}
