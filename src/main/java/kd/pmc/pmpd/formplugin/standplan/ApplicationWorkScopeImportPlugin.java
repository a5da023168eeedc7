/*
 * Before each import batch is saved, builds a work scope record (mpdm_workscopeins) for each
 * imported entry that has plus-separated work detail numbers but no work scope yet, and links the
 * entry to that record by id. save first collects detail numbers, entry ids and template numbers
 * from all rows. It then loads enabled details with their categories, caches templates and their
 * category details, and, for override imports, loads the work scopes already attached to entries.
 * saveAndValidatorWorkScope validates each entry, builds its record from a template or from the
 * details' own categories, and saves it; rows that fail are logged and dropped before the
 * inherited save runs. The two template caches live on the instance, so they grow across batches.
 */
package kd.pmc.pmpd.formplugin.standplan;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringJoiner;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.ThreeTuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.api.ApiResult;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.ImportLogger;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.form.plugin.impt.BatchImportPlugin;
import kd.bos.form.plugin.impt.ImportBillData;
import kd.bos.id.ID;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 引入时，生成工作内容
 */
public class ApplicationWorkScopeImportPlugin extends BatchImportPlugin {

    private static final Log LOG = LogFactory.getLog(ApplicationWorkScopeImportPlugin.class);

    /**
     * 编号分隔符
     */
    private String workDetailSplit = "\\+";
    /**
     * 工作内容模板数据
     */
    private Map<String, List<DynamicObject>> workScopeTpls = new ConcurrentHashMap<>();
    /**
     * 工作内容类别明细数据
     */
    private Map<Long, List<Object>> workcateDetails = new ConcurrentHashMap<>();

    /**
     * The order matters: detail and template data must be loaded before saveAndValidatorWorkScope
     * checks entries against them, and the work scope references must be written into the entry
     * JSON before super.save imports the rows.
     */
    @Override
    protected ApiResult save(List<ImportBillData> rowdatas, ImportLogger logger) {

        ThreeTuple<Set<String>, Set<Long>, Set<String>> refData = getAllWorkDetailNumber(rowdatas);
        Map<String, Map<String, Object>> workDetailsMap = queryAllWorkCateDetail(refData.item1);
        queryWorkScopeTpl(refData.item3);

        Map<Object, DynamicObject> entryWorkScope = null;
        // Existing work scopes are loaded only when the import type option contains "override";
        // otherwise entryWorkScope stays null and every built record is new.
        String type = (String) ctx.getOption().get("importtype");
        if (type != null && type.contains("override")) {// 有更新且更新工作内容
            if (!CollectionUtils.isEmpty(refData.item2))
                entryWorkScope = queryAllWorkScope(refData.item2);
        }

        saveAndValidatorWorkScope(rowdatas, logger, workDetailsMap, entryWorkScope);

        // By this point rowdatas holds only rows whose entries all passed validation and whose
        // work scopes were saved.
        return super.save(rowdatas, logger);
    }

    /**
     * Drops a row from rowdatas when any of its entries fails validation or when its work scopes
     * fail to save, so the inherited save never imports that row; when validation fails, none of
     * the work scopes built for that row are saved.
     */
    public void saveAndValidatorWorkScope(List<ImportBillData> rowdatas, ImportLogger logger,
            Map<String, Map<String, Object>> workDetailsMap, Map<Object, DynamicObject> entryWorkScope) {

        Iterator<ImportBillData> iterator = rowdatas.iterator();

        // The combotype, combosymbol and category connector used for a work scope built without a
        // template are the metadata default values of those fields.
        MainEntityType workScopeType = EntityMetadataCache.getDataEntityType("mpdm_workscopeins");
        String comboType =
            (String)((ComboProp)workScopeType.getProperty("combotype")).getDefValue();
        String combosymbol =
            (String)((ComboProp)workScopeType.getProperty("combosymbol")).getDefValue();
        EntryProp workcategory = (EntryProp)workScopeType.getProperty("workcategory");
        String connector =
            (String)((ComboProp)workcategory.getDynamicCollectionItemPropertyType()
                .getProperty("connector")).getDefValue();
        while (iterator.hasNext()) {
            ImportBillData importBillData = iterator.next();
            JSONObject data = importBillData.getData();
            JSONArray entryentity = data.getJSONArray("entryentity");
            if (CollectionUtils.isEmpty(entryentity))
                continue;

            // size also counts down through ids: each entry that passes validation takes
            // ids[size-1], so three valid entries take ids[2], ids[1] and ids[0], and no id is
            // used twice.
            int errorSize = 0, size = entryentity.size();
            List<DynamicObject> workScopes = new ArrayList<>(size);
            long[] ids = ID.genLongIds(entryentity.size());

            for (Object obj : entryentity) {
                JSONObject require = (JSONObject)obj;
                Object entryPk = require.get("id");
                // 已有工作内容，不更新
                JSONObject workscope = require.getJSONObject("workscope");
                if (workscope != null)
                    continue;
                String workDetail = require.getString("workdetail");
                if (StringUtils.isEmpty(workDetail))
                    continue;
                // workDetailSplit is the regex \+, so "D01+D02" splits into D01 and D02.
                String[] workDetails = workDetail.split(workDetailSplit);
                StringJoiner errorMsg = new StringJoiner(",");
                String workScopeTpl = require.getString("workscopetpl");
                // Both checks add to the same joiner, so one log line lists every problem of the
                // entry, separated by commas.
                validatorDetailExsist(errorMsg, workDetails, workDetailsMap, workScopeTpl);
                validatorWorkScopeTplExsist(errorMsg, workScopeTpl);
                if (errorMsg.length() > 0) {
                    errorSize++;

                    // The error is logged against the entry's rowNum; the row is removed only
                    // after all its entries have been checked, so later entries still get their
                    // own error lines.
                    logger.log(require.getInteger("rowNum"), errorMsg.toString()).fail();
                    continue;
                }
                require.remove("workdetail");
                size--;
                long id = ids[size];

                // Old work scopes are keyed by the entry pk as a string, so the pk is passed
                // through String.valueOf before the lookup.
                DynamicObject oldWorkScope = entryWorkScope == null ? null : entryWorkScope.get(String.valueOf(entryPk));
                DynamicObject workScope = null;
                // A template number selects the cached template rows; the validation above has
                // already confirmed that they exist.
                if (StringUtils.isNotEmpty(workScopeTpl)) {
                    workScope = createWrokScopeWithTpl(oldWorkScope, workScopeType, id, workDetailsMap, workDetails,
                        workScopeTpls.get(workScopeTpl));
                } else {
                    workScope = createWrokScope(oldWorkScope, workScopeType, id, workDetailsMap, workDetails, comboType,
                        combosymbol, connector);
                }
                // The reference is marked with importprop id, so the entry's workscope field is
                // matched by the pk of the record built here.
                workscope = new JSONObject();
                workscope.put("importprop", "id");
                workscope.put("id", workScope.get("id"));
                require.put("workscope", workscope);
                workScopes.add(workScope);
            }
            if (errorSize > 0) {
                iterator.remove();
                continue;
            }
            // All work scopes built for the row are saved in one operation before the row itself
            // is imported, so the references written above point to stored records.
            OperationResult result = SaveServiceHelper.saveOperate("mpdm_workscopeins",
                workScopes.toArray(new DynamicObject[] {}), OperateOption.create());
            if (!result.isSuccess()) {
                StringJoiner msg = new StringJoiner("。",
                    ResManager.loadKDString("工作内容引入失败", "ApplicationWorkScopeImportPlugin_3", "mmc-pmpd-formplugin", new Object[0]), "");
                for (IOperateInfo info : result.getAllErrorOrValidateInfo()) {
                    msg.add(info.getMessage());
                }
                // Save errors are logged against the row-level rowNum, prefixed with the localized
                // failure title and joined by full stops.
                logger.log(data.getInteger("rowNum"), msg.toString()).fail();

                iterator.remove();
            }
        }
    }

    /**
     * Adds an error when a template number was given but is not in the cache; a template whose
     * categories are all disabled is never cached, so it fails here too.
     */
    private void validatorWorkScopeTplExsist(StringJoiner errorMsg, String workScopeTpl) {
        if (StringUtils.isNotEmpty(workScopeTpl)) {
            if (workScopeTpls != null && workScopeTpls.get(workScopeTpl) == null)
                errorMsg.add(String.format(ResManager.loadKDString("工作内容模板：%s 不存在或无效。", "ApplicationWorkScopeImportPlugin_1",  "mmc-pmpd-formplugin", new Object[0]), workScopeTpl));
        }
    }

    /**
     * Every detail number must be in workDetailsMap, which means it is enabled and bound to an
     * enabled category; when a template is given, the detail's category (cId) must also be one of
     * the template's categories.
     */
    private void validatorDetailExsist(StringJoiner errorMsg, String[] workDetails,
            Map<String, Map<String, Object>> workDetailsMap, String workScopeTpl) {
        List<DynamicObject> tplCates = StringUtils.isEmpty(workScopeTpl) ? null : workScopeTpls.get(workScopeTpl);
        for (String detailNum : workDetails) {
            Map<String, Object> detailMap = workDetailsMap.get(detailNum);
            // 工作内容明细不存在，则返回错误明细
            if (detailMap == null) {
                errorMsg.add(String.format(ResManager.loadKDString("工作内容明细：%s 不存在或无效或没有绑定工作内容类别。", "ApplicationWorkScopeImportPlugin_0", "mmc-pmpd-formplugin", new Object[0]), detailNum));
                continue;
            }
            // With no template, or with one that is not cached (reported by
            // validatorWorkScopeTplExsist), only existence is checked.
            if (tplCates == null || tplCates.isEmpty())
                continue;
            Long cId = (Long)detailMap.get("cId");
            boolean flag = false;
            // Example: a template with categories 10 and 20 and a detail in category 30 gives the
            // error that the template has no such detail.
            for (DynamicObject tplCate : tplCates) {
                long workcatePk = tplCate.getLong("workcate");
                if (workcatePk == cId.longValue())
                    flag = true;
            }
            if (!flag)
                errorMsg.add(String.format(ResManager.loadKDString("工作内容模板：%1$s 不存在工作内容明细：%2$s。", "ApplicationWorkScopeImportPlugin_2",  "mmc-pmpd-formplugin", new Object[0]),
                    workScopeTpl, detailNum));
        }
    }

    /**
     * Rebuilds the category entries to mirror the template: one category row per template row, in
     * row order, and under each, one detail row for every enabled detail of that category,
     * selected only if its id was imported. An existing work scope is reused and its categories
     * are cleared, so its earlier content is replaced, not merged.
     */
    private DynamicObject createWrokScopeWithTpl(DynamicObject oldWorkScope, MainEntityType workScopeType, long id,
            Map<String, Map<String, Object>> workDetailsMap, String[] workDetails, List<DynamicObject> tplCate) {
        DynamicObject workScope =
            oldWorkScope == null ? new DynamicObject(workScopeType, id) : oldWorkScope;
        // With no template rows or no cached category details, the record is returned unchanged; a
        // new one then carries only its id.
        if (CollectionUtils.isEmpty(tplCate) || CollectionUtils.isEmpty(workcateDetails))
            return workScope;
        // Imported details are re-keyed by detail id because workcateDetails lists detail ids, not
        // numbers.
        Map<Object, Map<String, Object>> detailMap = new HashMap<>(workDetails.length);
        for (String workDetail : workDetails) {
            Map<String, Object> detail = workDetailsMap.get(workDetail);
            if (detail != null)
                detailMap.put(detail.get("id"), detail);
        }

        Map<Long, List<Object>> workcateDetailMap = workcateDetails;
        // Every template row repeats the header fields, so the first row supplies the template id,
        // combotype and combosymbol.
        DynamicObject workCate = tplCate.get(0);
        Object tplPk = workCate.get("id");
        String combotype = workCate.getString("combotype");
        String combosymbol = workCate.getString("combosymbol");
        workScope.set("workscopetpl_id", tplPk);
        workScope.set("combotype", combotype);
        workScope.set("combosymbol", combosymbol);

        DynamicObjectCollection workcategory = workScope.getDynamicObjectCollection("workcategory");
        workcategory.clear();
        StringBuilder wsDetailString = new StringBuilder();
        for (DynamicObject cate : tplCate) {
            // combosymbol separates detail names inside one category; the category's connector
            // separates categories in contentdetail and, for combo type B, the title from the
            // names.
            StringJoiner typeDesc = new StringJoiner(combosymbol);
            Long workCatePk = cate.getLong("workcate");
            List<Object> details = workcateDetailMap.get(workCatePk);

            int priority = cate.getInt("priority");
            String connector = cate.getString("connector");
            String cateName = "";
            DynamicObject workCateObj = workcategory.addNew();
            workCateObj.set("priority", priority);
            workCateObj.set("workcate_id", workCatePk);
            workCateObj.set("connector", connector);

            // A category with no enabled details still gets its row, but no detail lines and no
            // typedesc.
            if (CollectionUtils.isEmpty(details))
                continue;

            // The title comes from the category's first detail when it was imported, or else from
            // the first detail that was.
            Map<String, Object> detailOne = detailMap.get(details.get(0));
            if (detailOne != null)
                cateName = (String)detailOne.get("cn");

            DynamicObjectCollection detailEntries =
                workCateObj.getDynamicObjectCollection("workdetail");
            detailEntries.clear();
            // Details follow the category's detailentry.seq order, so typedesc lists names in that
            // order, not in import order.
            for (Object detailPk : details) {
                Map<String, Object> detail = detailMap.get(detailPk);
                DynamicObject detailObj = detailEntries.addNew();
                detailObj.set("details_id", detailPk);
                if (detail == null) {// 如果明细不在最新的明细里面，就设置成不选择项
                    detailObj.set("select", "0");
                    continue;
                }
                String dn = (String)detail.get("n");

                detailObj.set("select", "1");
                typeDesc.add(dn);
                if (StringUtils.isEmpty(cateName))
                    cateName = (String)detail.get("cn");
            }

            String typeDetail = "";
            // Example: combotype B, title Paint, connector ';', combosymbol ',' and selected names
            // Prime and Coat give 'Paint;Prime,Coat'; any other combo type gives 'Prime,Coat'.
            if (typeDesc.length() > 0 && StringUtils.equals("B", combotype))// 组合类型为：带标题
                typeDetail = cateName + connector + typeDesc.toString();
            else
                typeDetail = typeDesc.toString();
            // A category with no selected detail adds nothing to contentdetail.
            if (typeDetail.length() > 0) {
                wsDetailString.append(typeDetail).append(connector);
                workCateObj.set("typedesc_tag", typeDetail);
                // typedesc is cut to 255 characters, while typedesc_tag keeps the full text.
                if (typeDetail.length() > 255) {
                    workCateObj.set("typedesc", typeDetail.substring(0, 255));
                } else {
                    workCateObj.set("typedesc", typeDetail);
                }
            }
        }
        // Deletes one trailing character, the connector appended after the last category; with a
        // one-character connector, 'Paint;Prime,Coat;' becomes 'Paint;Prime,Coat'.
        if (wsDetailString.length() > 0)
            wsDetailString.deleteCharAt(wsDetailString.length() - 1);
        String wDetail = wsDetailString.toString();
        // contentdetail is capped at 255 characters; contentdetail_tag holds the full text.
        if (wDetail.length() > 255) {
            workScope.set("contentdetail", wDetail.substring(0, 255));
        } else {
            workScope.set("contentdetail", wDetail);
        }
        workScope.set("contentdetail_tag", wDetail);
        workScope.set("status", "C");
        return workScope;
    }

    /**
     * Builds the work scope from the imported details alone: details are grouped by category,
     * categories are numbered in order of first appearance, and only imported details are listed,
     * all selected. A reused record keeps its own combotype and combosymbol instead of the
     * metadata defaults, and its category entries are cleared and rebuilt.
     */
    public DynamicObject createWrokScope(DynamicObject oldWorkScope, MainEntityType workScopeType,
            long id, Map<String, Map<String, Object>> workDetailsMap, String[] workDetails,
            String comboType, String combosymbol, String connector) {
        DynamicObject workScope =
            oldWorkScope == null ? new DynamicObject(workScopeType, id) : oldWorkScope;
        comboType = oldWorkScope == null ? comboType : oldWorkScope.getString("combotype");
        combosymbol = oldWorkScope == null ? combosymbol : oldWorkScope.getString("combosymbol");

        DynamicObjectCollection workcategory = workScope.getDynamicObjectCollection("workcategory");
        workcategory.clear();
        workScope.set("combotype", comboType);
        workScope.set("combosymbol", combosymbol);
        workScope.set("enable", "1");
        int seq = 1;
        // LinkedHashMap keeps categories in order of first appearance; for example, D1 and D3 in
        // category 10 and D2 in category 20 give category 10 with priority 1 holding D1 and D3,
        // then category 20 with priority 2 holding D2.
        Map<Long, List<String>> workScopeMap = new LinkedHashMap<>(8);

        for (String detailNum : workDetails) {
            Map<String, Object> detailMap = workDetailsMap.get(detailNum);
            // Unknown numbers are skipped here; validation has already rejected any entry that
            // contains them.
            if (detailMap == null)
                continue;
            Long workCateId = (Long)detailMap.get("cId");
            List<String> details = workScopeMap.computeIfAbsent(workCateId,
                v -> new ArrayList<>(workDetails.length));

            details.add(detailNum);
        }
        StringBuilder wsDetailString = new StringBuilder();
        for (Map.Entry<Long, List<String>> entry : workScopeMap.entrySet()) {
            StringJoiner typeDesc = new StringJoiner(combosymbol);
            Long workCatePk = entry.getKey();
            List<String> detailNums = entry.getValue();

            // The category title comes from its first imported detail, whose cn is the category
            // name.
            Map<String, Object> detailMapOne = workDetailsMap.get(detailNums.get(0));
            String workCateName = (String)detailMapOne.get("cn");

            DynamicObject workCate = workcategory.addNew();
            workCate.set("priority", seq);
            workCate.set("workcate_id", workCatePk);
            // Every category gets the same connector, the metadata default, while in the template
            // path each template row supplies its own.
            workCate.set("connector", connector);
            seq++;

            DynamicObjectCollection details = workCate.getDynamicObjectCollection("workdetail");
            details.clear();
            for (String detailNum : detailNums) {
                DynamicObject detail = details.addNew();
                Map<String, Object> detailMap = workDetailsMap.get(detailNum);
                if (detailMap == null)
                    continue;
                String detailName = (String)detailMap.get("n");

                detail.set("details_id", detailMap.get("id"));
                detail.set("select", "1");
                typeDesc.add(detailName);
            }
            String typeDetail = "";
            // The joining rules, the 255-character truncation and the removal of the trailing
            // connector are the same as in createWrokScopeWithTpl.
            if (typeDesc.length() > 0 && StringUtils.equals("B", comboType))// 组合类型为：带标题
                typeDetail = workCateName + connector + typeDesc.toString();
            else
                typeDetail = typeDesc.toString();
            if (typeDetail.length() > 0) {
                wsDetailString.append(typeDetail).append(connector);
                workCate.set("typedesc_tag", typeDetail);
                if (typeDetail.length() > 255) {
                    workCate.set("typedesc", typeDetail.substring(0, 255));
                } else {
                    workCate.set("typedesc", typeDetail);
                }
            }
        }
        if (wsDetailString.length() > 0)
            wsDetailString.deleteCharAt(wsDetailString.length() - 1);
        String wDetail = wsDetailString.toString();
        if (wDetail.length() > 255) {
            workScope.set("contentdetail", wDetail.substring(0, 255));
        } else {
            workScope.set("contentdetail", wDetail);
        }
        workScope.set("contentdetail_tag", wDetail);
        workScope.set("status", "C");
        return workScope;
    }

    /**
     * Maps each enabled detail number to its id, name (n), category id (cId) and category name
     * (cn). An empty input, no enabled detail, or no enabled category referencing one gives an
     * empty map; details without an enabled category are left out, and validatorDetailExsist
     * reports them as errors.
     */
    public Map<String, Map<String, Object>> queryAllWorkCateDetail(Set<String> workDetailNumbers) {
        if (CollectionUtils.isEmpty(workDetailNumbers))
            return new HashMap<>(0);

        QFilter qFilter = new QFilter("number", "in", workDetailNumbers);
        qFilter.and("enable", "=", "1");
        DynamicObjectCollection workDetails = QueryServiceHelper.query("mpdm_workscopedetail",
            "id,number,name", qFilter.toArray());
        if (CollectionUtils.isEmpty(workDetails))
            return new HashMap<>(0);
        Map<Long, DynamicObject> detailMap =
            workDetails.stream().collect(Collectors.toMap(i -> i.getLong(0), i -> i));

        // The second query returns one row per category detail entry that points at a found
        // detail, so a category appears once for each matching detail.
        qFilter = new QFilter("detailentry.workdetail", "in", detailMap.keySet());
        qFilter.and("enable", "=", "1");
        DynamicObjectCollection workcates =
            QueryServiceHelper.query("mpdm_workcategory", "id,name,detailentry.workdetail",
                qFilter.toArray());
        if (CollectionUtils.isEmpty(workcates))
            return new HashMap<>(0);
        Map<String, Map<String, Object>> details = new HashMap<>(workcates.size());
        for (DynamicObject workcate : workcates) {
            // Columns are read by position: for categories, 0 is the id, 1 the name and 2 the
            // detail id; for details, 1 is the number and 2 the name.
            Long detailPk = workcate.getLong(2);
            Long workcatePk = workcate.getLong(0);
            DynamicObject detail = detailMap.get(detailPk);
            String detailNum = detail.getString(1);
            String name = detail.getString(2);
            String cn = workcate.getString(1);
            if (detailNum == null)
                continue;
            // When a detail belongs to several enabled categories, each row overwrites the values,
            // so the category of the last returned row wins.
            Map<String, Object> detailCate =
                details.computeIfAbsent(detailNum, v -> new HashMap<>(2));
            detailCate.put("id", detailPk);
            detailCate.put("cId", workcatePk);
            detailCate.put("n", name);
            detailCate.put("cn", cn);
        }
        return details;
    }

    /**
     * Scans every row once and returns the detail numbers (item1), the pks of entries that already
     * exist (item2) and the template numbers (item3); an entry that already carries a workscope
     * still adds its pk, but no numbers.
     */
    public ThreeTuple<Set<String>, Set<Long>, Set<String>> getAllWorkDetailNumber(
            List<ImportBillData> rowdatas) {
        Set<String> workDetailNumbers = new HashSet<>(10);
        Set<Long> entryPks = new HashSet<>(8);
        Set<String> workScopeTpl = new HashSet<>(2);
        for (ImportBillData rowdata : rowdatas) {
            JSONObject data = rowdata.getData();
            JSONArray entryentity = data.getJSONArray("entryentity");
            if (CollectionUtils.isEmpty(entryentity))
                continue;
            for (Object obj : entryentity) {
                JSONObject require = (JSONObject)obj;
                Object entryId = require.get("id");
                if (entryId != null) {
                    // A non-numeric entry id is logged and left out, so no old work scope is
                    // looked up for it.
                    try {
                        entryPks.add(Long.valueOf(String.valueOf(entryId)));
                    } catch (Exception e) {
                        LOG.error(e);
                    }
                }

                JSONObject workscope = require.getJSONObject("workscope");
                if (workscope != null)
                    continue;
                String tplNum = require.getString("workscopetpl");
                if (StringUtils.isNotEmpty(tplNum))
                    workScopeTpl.add(tplNum);
                String workDetail = require.getString("workdetail");
                if (StringUtils.isEmpty(workDetail))
                    continue;
                String[] workDetails = workDetail.split(workDetailSplit);
                workDetailNumbers.addAll(Arrays.asList(workDetails));
            }
        }
        return new ThreeTuple<>(workDetailNumbers, entryPks, workScopeTpl);
    }

    /**
     * Finds the work scopes already linked to the given entries of the main entity, loads them in
     * full, and returns them keyed by entry pk as a string. When none is linked it returns null
     * instead of an empty map, and saveAndValidatorWorkScope treats that as having no old records.
     */
    public Map<Object, DynamicObject> queryAllWorkScope(Set<Long> pks) {
        QFilter qFilter = new QFilter("entryentity.id", "in", pks);
        qFilter.and("entryentity.workscope", "!=", 0L);
        DynamicObjectCollection workscpoes =
            QueryServiceHelper.query(mainEntityType.getName(), "entryentity.id,entryentity.workscope", qFilter.toArray());
        if (CollectionUtils.isEmpty(workscpoes))
            return null;
        // The map is keyed by work scope pk so that loaded objects can be matched back to their
        // entry; Collectors.toMap throws IllegalStateException if two entries reference the same
        // work scope.
        Map<Object, Object> workScopePkMap =
            workscpoes.stream().collect(Collectors.toMap(i -> i.get(1),i -> i.get(0)));
        Map<Object, DynamicObject> workScopeMap = new HashMap<>(workScopePkMap.size());
        DynamicObject[] workScopes =
            BusinessDataServiceHelper.load(workScopePkMap.keySet().toArray(new Object[] {}),
                EntityMetadataCache.getDataEntityType("mpdm_workscopeins"));
        for (DynamicObject workScope : workScopes) {
            Object entryPk = workScopePkMap.get(workScope.getPkValue());
            if (entryPk != null)
                workScopeMap.put(String.valueOf(entryPk), workScope);
        }
        return workScopeMap;
    }

    /**
     * Fills both caches for the given template numbers and skips numbers already cached, removing
     * them from the caller's set. Each template is stored as its rows, one per enabled category.
     */
    public void queryWorkScopeTpl(Set<String> workScopeTplNums) {
        if (CollectionUtils.isEmpty(workScopeTplNums))
            return;
        if (this.workScopeTpls.size() > 0) {
            workScopeTplNums.removeAll(this.workScopeTpls.keySet());
        }
        QFilter qFilter = new QFilter("number", "in", workScopeTplNums);
        qFilter.and("workcategory.workcate.enable", "=", "1");
        // Sorting by number and then by priority keeps each template's grouped rows in priority
        // order; createWrokScopeWithTpl uses that order for its category rows and reads the header
        // fields from the first row.
        DynamicObjectCollection workScopeTpls = QueryServiceHelper.query("mpdm_workscope",
            "id,number,combotype,combosymbol,workcategory.priority priority,workcategory.workcate workcate,workcategory.connector connector",
            qFilter.toArray(), "number,workcategory.priority");
        this.workScopeTpls.putAll(workScopeTpls.stream()
            .collect(Collectors.groupingBy(i -> i.getString("number"))));
        // Only categories not yet cached are queried for their details.
        Set<Long> workcates =
            workScopeTpls.stream().map(i -> i.getLong("workcate")).collect(Collectors.toSet());
        if (workcateDetails.size() > 0)
        	workcates.removeAll(workcateDetails.keySet());
        qFilter = new QFilter("id", "in", workcates);
        qFilter.and("detailentry.workdetail.enable", "=", "1");
        // Detail ids for each category are limited to enabled details and ordered by
        // detailentry.seq, giving workcateDetails its shape of category id to a list of detail
        // ids.
        DynamicObjectCollection cateDetails = QueryServiceHelper.query("mpdm_workcategory",
            "id,detailentry.workdetail", qFilter.toArray(),
            "detailentry.seq");
        workcateDetails.putAll(cateDetails.stream().collect(Collectors.groupingBy(i -> i.getLong("id"),
            Collectors.mapping(i -> i.get(1), Collectors.toList()))));
    }
}
