/*
 * Before the base batch save runs, it creates or updates a work-scope instance
 * ("mpdm_workscopeins") for each row that lists plus-separated work-content detail numbers but
 * gives no work scope, then points that row at the saved scope by id. save first gathers detail
 * numbers, entry keys and template numbers from all rows. It then looks up details with their
 * categories, caches templates and their category detail ids in the two instance maps, and in
 * override mode loads the existing scopes keyed by entry id. saveAndValidatorWorkScope then
 * validates each row, logs and removes failing rows, and builds the scope either from a template
 * or by grouping details per category. queryWorkScopeTpl must run before validation and building,
 * because both read its caches.
 */
package kd.pmc.pmpd.formplugin.standplan;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Sets;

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

public class ResourcePlanImportPlugin extends BatchImportPlugin {
	private static final Log LOG = LogFactory.getLog(ResourcePlanImportPlugin.class);
	
	/**
	 * Regex for a literal plus sign, so "D01+D02" splits into ["D01","D02"].
	 */
	private String workDetailSplit = "\\+";
	/**
	 * Template number mapped to its query rows, one per template category, sorted by priority;
	 * filled only by queryWorkScopeTpl.
	 */
	private Map<String,List<DynamicObject>> workScopeTpls = new ConcurrentHashMap<>();
	/**
	 * Category id mapped to the ids of its enabled details in detail-entry sequence order; used to
	 * list every detail of a template category.
	 */
	private Map<Long,List<Object>> workcateDetails = new ConcurrentHashMap<>();
	@Override
	protected ApiResult save(List<ImportBillData> rowdatas, ImportLogger logger) {	
		
		// item1 holds detail numbers, item2 entry primary keys and item3 template numbers, as
		// returned by getAllWorkDetailNumber.
		ThreeTuple<Set<String>, Set<Long>, Set<String>> refData = getAllWorkDetailNumber(rowdatas);
		Map<String, Map<String, Object>> workDetailsMap = queryAllWorkCateDetail(refData.item1);
		// Has to come before saveAndValidatorWorkScope, whose template checks and template-based
		// building read workScopeTpls and workcateDetails.
		queryWorkScopeTpl(refData.item3);//提前查询工作内容模板
		Map<Object, DynamicObject> entryWorkScope = null;
		// Existing scopes are loaded only when the import type contains "override" and some rows
		// carry an entry id; otherwise entryWorkScope stays null and every built scope is new.
		String type = (String)ctx.getOption().get("importtype");
		if(type != null && type.contains("override") && !CollectionUtils.isEmpty(refData.item2)) {
			entryWorkScope = queryAllWorkScope(refData.item2);	
		}

		// Rows that fail are removed from rowdatas here, so super.save only receives the rows that
		// passed.
		saveAndValidatorWorkScope(rowdatas, logger, workDetailsMap,entryWorkScope);
		
		return super.save(rowdatas, logger);
	}

	public void saveAndValidatorWorkScope(List<ImportBillData> rowdatas, ImportLogger logger,
			Map<String, Map<String, Object>> workDetailsMap,Map<Object, DynamicObject> entryWorkScope) {
		Iterator<ImportBillData> iterator = rowdatas.iterator();
		MainEntityType workScopeType = EntityMetadataCache.getDataEntityType("mpdm_workscopeins");			
		// Metadata default values for combo type, combo symbol and category connector;
		// createWrokScope uses them for scopes built without a template.
		String comboType = (String)((ComboProp)workScopeType.getProperty("combotype")).getDefValue();
		String combosymbol = (String)((ComboProp)workScopeType.getProperty("combosymbol")).getDefValue();
		
		EntryProp workcategory = (EntryProp)workScopeType.getProperty("workcategory");
		String connector = (String)((ComboProp)(workcategory.getDynamicCollectionItemPropertyType().getProperty("connector"))).getDefValue();
		// One id is generated per incoming row and handed out from the end of the array through
		// size--, only for rows that reach scope building, so the index never drops below zero.
		long[] ids = ID.genLongIds(rowdatas.size());
		int size = rowdatas.size();
			while (iterator.hasNext()) {
				ImportBillData importBillData = iterator.next();
				JSONObject data = importBillData.getData();
				int errorSize = 0;
				
				Object entryPk = data.get("id");//标准资源计划分录主键
				JSONObject workscope =  data.getJSONObject("workscope");
				String workDetail = data.getString("workdetail");
				// Stays null for an empty detail string, which sends the row to the else branch
				// without building a scope.
				String[] workDetails = StringUtils.isEmpty(workDetail) ? null : workDetail.split(workDetailSplit);
				
				StringJoiner errorMsg = new StringJoiner(",");
				// Runs for every row, including rows that already reference a work scope, because
				// it also rewrites the entry_repair detail references.
				validatorEntryWorkScopeDetials(errorMsg,workDetails,data);
				// Only rows with detail numbers and no work-scope reference get a scope built
				// here.
				if(workscope == null && workDetails != null) {
					String workScopeTpl = data.getString("workscopetpl");

					validatorDetailExsist(errorMsg, workDetails, workDetailsMap,workScopeTpl);		
					validatorWorkScopeTplExsist(errorMsg, workScopeTpl);
					if(errorMsg.length() > 0) {						
						errorSize++;
						logger.log(data.getInteger("rowNum"), errorMsg.toString())
							  .fail();
						iterator.remove();
						continue;
					}					
					// The raw detail text is taken out so the base import does not try to map it
					// as a field.
					data.remove("workdetail");
					size--;
					long id = ids[size];
					// The String key matches the String.valueOf keys written by queryAllWorkScope;
					// when an old scope is found it is updated in place and keeps its own id
					// instead of the generated one.
					DynamicObject oldWorkScope = entryWorkScope == null ? null : entryWorkScope.get(String.valueOf(entryPk));
					DynamicObject workScope = null;
					if(StringUtils.isNotEmpty(workScopeTpl)) {
						workScope = createWrokScopeWithTpl(oldWorkScope,workScopeType, id, workDetailsMap, workDetails,
								workScopeTpls == null ? null : workScopeTpls.get(workScopeTpl));					
					}else {
						workScope = createWrokScope(oldWorkScope,workScopeType, id, workDetailsMap, workDetails,comboType, combosymbol, connector);
					}
					// Replaces the row's reference with {"importprop":"id","id":<scope id>}, so
					// the base import links the entry to the scope saved just below.
					workscope = new JSONObject();
					workscope.put("importprop", "id");
					workscope.put("id", workScope.get("id"));
					data.put("workscope", workscope);
					// Each scope is saved on its own, row by row, before the base save of the bill
					// rows.
					OperationResult result = SaveServiceHelper.saveOperate("mpdm_workscopeins", new DynamicObject[] {workScope}, OperateOption.create());
					if(!result.isSuccess()) {
						// Messages are joined with "。" after the localized failure prefix, and the
						// row is then dropped from the import.
						StringJoiner msg = new StringJoiner("。",ResManager.loadKDString("工作内容引入失败", "ApplicationWorkScopeImportPlugin_3", "mmc-pmpd-formplugin"), "");
						for (IOperateInfo info : result.getAllErrorOrValidateInfo()) {
							msg.add(info.getMessage());
						}
						logger.log(data.getInteger("rowNum"), msg.toString()).fail();
						iterator.remove();					
					}
				}else {
					 // Rows that already have a work scope, or list no details, still fail when
					 // the entry_repair check collected errors.
					 if(errorMsg.length() > 0) {						
							errorSize++;
							logger.log(data.getInteger("rowNum"), errorMsg.toString())
								  .fail();
							iterator.remove();
					}
				}
			}
	}
	
	/* 
	 * <p>Title:validatorEntryWorkScopeDetials</p> 
	 * <p>Description:工作分录-工作内容表单选的时间，不在工作内容明细工作内容中，则报错并删除该数据;反之保留</p> 
	 * @param errorMsg
	 * @param workDetails
	 * @param data
	 */
	private void validatorEntryWorkScopeDetials(StringJoiner errorMsg,String[] workDetails,JSONObject data) {
		// Nothing is checked or rewritten when the row has no entry_repair rows.
		JSONArray entrys = data.getJSONArray("entry_repair");
		if(CollectionUtils.isEmpty(entrys)) {
			return;
		}
		// With no row-level details, details is null and any entry that lists details fails.
		Set<String> details = workDetails == null ? null : Sets.newHashSet(workDetails);		
		StringJoiner err = new StringJoiner(",",ResManager.loadKDString("检修场地时间：", "ResourcePlanImportPlugin_1", "mmc-pmpd-formplugin"),"");
		// A 1-based entry position used in the messages; it also advances for entries that list no
		// details.
		int i = 1;
		for (Object entry : entrys) {
			 JSONObject obj = (JSONObject)entry;
			 // Any incoming detail references are dropped, so only the value rebuilt below, if the
			 // entry is valid, reaches the import.
			 obj.remove("workscopedetail");
			 obj.remove("workspdetails");
			 String workscopedetails = obj.getString("workscopedetails");	
			 if(StringUtils.isEmpty(workscopedetails)) {
				 i++;
				 continue;
			 }
			 String[] entryDetails = workscopedetails.split(workDetailSplit);
			boolean flag = true;
			for (String entryDetail : entryDetails) {
				if(details != null && details.contains(entryDetail)) {
					
				}else {
					flag = false;
					err.add(String.format(ResManager.loadKDString("第%1$s行工作内容明细:%2$s不在工作内容的已选明细中。", "ResourcePlanImportPlugin_0", "mmc-pmpd-formplugin"), i,entryDetail));
				}
			}
			// Only when every entry detail appears in the row's list is the reference set, e.g.
			// "D01+D02" becomes {"importprop":"number","number":"D01,D02"}.
			if(flag) {
				Map<String,Object> workscopedetail = (Map<String,Object>)obj.computeIfAbsent("workscopedetail", val ->{return new HashMap<>(2);});
				workscopedetail.put("importprop", "number");
				workscopedetail.put("number", String.join(",", entryDetails));				
			}
			i++;			 
		}
		// 超过前缀长度说明存在错误明细
		if(err.length() > 7) {
			errorMsg.add(err.toString());
		}
	}
		
	private void validatorWorkScopeTplExsist(StringJoiner errorMsg,String workScopeTpl) {
		// Reports an error when a template number was given but queryWorkScopeTpl cached no rows
		// for it.
		if(StringUtils.isNotEmpty(workScopeTpl) && workScopeTpls != null && workScopeTpls.get(workScopeTpl) == null) {
			errorMsg.add(String.format(ResManager.loadKDString("工作内容模板：%s 不存在或无效。", "ApplicationWorkScopeImportPlugin_1", "mmc-pmpd-formplugin"), workScopeTpl));
		}
	}
	private void validatorDetailExsist(StringJoiner errorMsg, String[] workDetails,Map<String, Map<String, Object>> workDetailsMap,String workScopeTpl) {
		// Without a template only existence is checked; with one, each detail's category must also
		// be one of the template's categories.
		List<DynamicObject> tplCates = StringUtils.isEmpty(workScopeTpl) ? null : workScopeTpls.get(workScopeTpl);
		for (String detailNum : workDetails) {
			Map<String,Object> detailMap = workDetailsMap.get(detailNum);							
			// A number is missing from workDetailsMap when it is unknown or disabled, or when no
			// enabled category includes it.
			if(detailMap == null) {
				errorMsg.add(String.format(ResManager.loadKDString("工作内容明细：%s 不存在或无效或没有绑定工作内容类别。", "ApplicationWorkScopeImportPlugin_0", "mmc-pmpd-formplugin"), detailNum));					
			}else if(tplCates != null && !tplCates.isEmpty()){
				// Example: a detail whose cId is 5, checked against a template with categories 3
				// and 7, leaves flag false and adds the error.
				Long cId = (Long)detailMap.get("cId");
				boolean flag = false;
				for (DynamicObject tplCate : tplCates) {
					long workcatePk = tplCate.getLong("workcate");
					if(workcatePk == cId.longValue()) {
						flag = true;
					}
				}
				
				if(!flag) {
					errorMsg.add(String.format(ResManager.loadKDString("工作内容模板：%1$s 不存在工作内容明细：%2$s。", "ApplicationWorkScopeImportPlugin_2", "mmc-pmpd-formplugin"), workScopeTpl,detailNum));					

				}
			}
		}
	}
	
	/**
	 * Returns the scope untouched when the template or the category-detail cache is empty.
	 * Otherwise it writes one category entry per template row in priority order, lists every
	 * cached detail of that category, and marks the row's details as select "1" and all others as
	 * "0".
	 */
	private DynamicObject createWrokScopeWithTpl(DynamicObject oldWorkScope,MainEntityType workScopeType, long id, Map<String, Map<String, Object>> workDetailsMap,
			String[] workDetails,List<DynamicObject> tplCate) {
		DynamicObject workScope = oldWorkScope == null ? new DynamicObject(workScopeType, id) : oldWorkScope;		
		if(CollectionUtils.isEmpty(tplCate) || CollectionUtils.isEmpty(workcateDetails))
			return workScope;
		// Keyed by detail id, because workcateDetails stores detail ids rather than numbers.
		Map<Object,Map<String, Object>> detailMap = new HashMap<>(workDetails.length);
		for (String workDetail : workDetails) {
			Map<String, Object> detail = workDetailsMap.get(workDetail);						
			if(detail != null) {
				detailMap.put(detail.get("id"), detail);
			}
		} 
		Map<Long,List<Object>> workcateDetailMap = workcateDetails;
		// All rows of one template share the header fields, so the first row supplies the template
		// id, combo type and symbol.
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
			// A category with no cached details still gets its entry but adds no text.
			if(CollectionUtils.isEmpty(details))
				continue;
			// The category name comes from the first listed detail if the row selected it;
			// otherwise the first selected detail supplies it below.
			Map<String, Object> detailOne = detailMap.get(details.get(0));
			if(detailOne != null) {
				cateName = (String)detailOne.get("cn");
			}
			DynamicObjectCollection detailEntries = workCateObj.getDynamicObjectCollection("workdetail");
			detailEntries.clear();
			for (Object detailPk : details) {
				Map<String, Object> detail = detailMap.get(detailPk);
				DynamicObject detailObj = detailEntries.addNew();
				detailObj.set("details_id", detailPk);
				if(detail == null) {
					detailObj.set("select", "0");
					continue;
				}
				String dn = (String) detail.get("n");
				detailObj.set("select", "1");
				typeDesc.add(dn);
				if(StringUtils.isEmpty(cateName)) {
					cateName = (String) detail.get("cn");
				}
			}
			String typeDetail = "";
			// With combo type "B" the category name and connector come first. For example, name
			// "Engine", connector "-" and symbol "/" with details "A" and "B" give "Engine-A/B";
			// any other type gives "A/B".
			if(typeDesc.length() > 0 && StringUtils.equals("B", combotype)) {
				typeDetail = cateName + connector + typeDesc.toString();
			}else {
				typeDetail = typeDesc.toString();
			}
			if(typeDetail.length() > 0) {
				// Each category text is followed by the connector, and the final trailing
				// connector is deleted after the loop.
				wsDetailString.append(typeDetail).append(connector);
				workCateObj.set("typedesc_tag", typeDetail);
				// typedesc is capped at 255 characters, while typedesc_tag keeps the full text.
				if(typeDetail.length() > 255) {
					workCateObj.set("typedesc", typeDetail.substring(0, 255));;
				}else {
					workCateObj.set("typedesc", typeDetail);
				}	
			}		
		}
		
		if(wsDetailString.length() > 0) {
			// Drops the last character, which is the connector appended after the final category
			// text.
			wsDetailString.deleteCharAt(wsDetailString.length() - 1);
		}
		String wDetail = wsDetailString.toString();
		// The same 255-character cap applies to contentdetail; the full string goes into
		// contentdetail_tag.
		if(wDetail.length() > 255) {
			workScope.set("contentdetail", wDetail.substring(0, 255));
		}else {
			workScope.set("contentdetail", wDetail);
		}
		workScope.set("contentdetail_tag", wDetail);
		workScope.set("status", "C");
		return workScope;
	}
	
	/**
	 * Builds a scope without a template. An existing scope keeps its own combo type and symbol,
	 * but the connector always comes from the passed default; its category entries are cleared and
	 * rebuilt from the row's details.
	 */
	public DynamicObject createWrokScope(DynamicObject oldWorkScope,MainEntityType workScopeType, long id, Map<String, Map<String, Object>> workDetailsMap,
			String[] workDetails, String comboType, String combosymbol, String connector) {		
		DynamicObject workScope = oldWorkScope == null ? new DynamicObject(workScopeType, id) : oldWorkScope;
		comboType = oldWorkScope == null ? comboType : oldWorkScope.getString("combotype");
		combosymbol = oldWorkScope == null ? combosymbol : oldWorkScope.getString("combosymbol");
		DynamicObjectCollection workcategory = workScope.getDynamicObjectCollection("workcategory");
		workcategory.clear();
		workScope.set("combotype", comboType);
		workScope.set("combosymbol", combosymbol);
		workScope.set("enable", "1");			
		int seq = 1;
		// LinkedHashMap keeps categories in first-seen order. For example, D01 (cat 5), D02 (cat
		// 7) and D03 (cat 5) give cat 5 with priority 1 and [D01,D03], then cat 7 with priority 2
		// and [D02].
		Map<Long, List<String>> workScopeMap = new LinkedHashMap<>(8);
		for (String detailNum : workDetails) {
			Map<String, Object> detailMap = workDetailsMap.get(detailNum);
			// Numbers missing from the lookup are skipped, so every number placed in a group is
			// known.
			if(detailMap != null) {
				Long workCateId = (Long)detailMap.get("cId");
				List<String> detailPks = workScopeMap.computeIfAbsent(workCateId, v -> {return new ArrayList<>(workDetails.length);});
				detailPks.add(detailNum);
			}
		}
		StringBuilder wsDetailString = new StringBuilder();
		for(Map.Entry<Long,List<String>> entry : workScopeMap.entrySet()) {
			StringJoiner typeDesc = new StringJoiner(combosymbol);
			Long workCatePk = entry.getKey();
			List<String> detailNums = entry.getValue();
			// Always found, since only looked-up numbers were grouped; the category name comes
			// from the first detail.
			Map<String, Object> detailMapOne = workDetailsMap.get(detailNums.get(0));
			String workCateName = (String)detailMapOne.get("cn");
			DynamicObject workCate = workcategory.addNew();
			workCate.set("priority", seq);
			workCate.set("workcate_id", workCatePk);
			workCate.set("connector", connector);
			seq++;
			
			DynamicObjectCollection details = workCate.getDynamicObjectCollection("workdetail");
			details.clear();
			for(String detailNum: detailNums) {
				DynamicObject detail = details.addNew();
				Map<String, Object> detailMap = workDetailsMap.get(detailNum);
				if(detailMap == null)
					continue;
				String detailName = (String)detailMap.get("n");
				detail.set("details_id", detailMap.get("id"));
				detail.set("select", "1");
				typeDesc.add(detailName);
			}		

			String typeDetail = "";
			if(typeDesc.length() > 0 && StringUtils.equals("B", comboType)) {
				typeDetail = workCateName + connector + typeDesc.toString();
			}else {
				typeDetail = typeDesc.toString();
			}
			if(typeDetail.length() > 0) {
				wsDetailString.append(typeDetail).append(connector);
				workCate.set("typedesc_tag", typeDetail);
				if(typeDetail.length() > 255) {
					workCate.set("typedesc", typeDetail.substring(0, 255));;
				}else {
					workCate.set("typedesc", typeDetail);
				}	
			}		
		}			
		
		if(wsDetailString.length() > 0) {
			wsDetailString.deleteCharAt(wsDetailString.length() - 1);
		}
		String wDetail = wsDetailString.toString();
		if(wDetail.length() > 255) {
			workScope.set("contentdetail", wDetail.substring(0, 255));
		}else {
			workScope.set("contentdetail", wDetail);
		}
		workScope.set("contentdetail_tag", wDetail);
		workScope.set("status", "C");
		return workScope;
	}
	

	/**
	 * Runs two queries: enabled details by number, then enabled categories whose detail entry
	 * points at those details. It returns detail number mapped to {id, cId, n (detail name), cn
	 * (category name)}, and an empty map when any step finds nothing.
	 */
	public Map<String, Map<String, Object>> queryAllWorkCateDetail(Set<String> workDetailNumbers) {
		if(CollectionUtils.isEmpty(workDetailNumbers))
			return new HashMap<>(0);
		QFilter qFilter = new QFilter("number", "in", workDetailNumbers);
		qFilter.and("enable", "=", "1");
		DynamicObjectCollection workDetails = QueryServiceHelper.query("mpdm_workscopedetail", "id,number,name", qFilter.toArray());
		if(CollectionUtils.isEmpty(workDetails))
			return new HashMap<>(0);
		Map<Long,DynamicObject> detailMap = workDetails.stream().collect(Collectors.toMap(i -> i.getLong(0),i -> i));

		qFilter = new QFilter("detailentry.workdetail", "in", detailMap.keySet());
		qFilter.and("enable", "=", "1");
		DynamicObjectCollection workcates = QueryServiceHelper.query("mpdm_workcategory", "id,name,detailentry.workdetail",qFilter.toArray());
		if(CollectionUtils.isEmpty(workcates))
			return new HashMap<>(0);
		
		Map<String, Map<String,Object>> details = new HashMap<>(workcates.size());
		for (DynamicObject workcate : workcates) {
			// The index positions follow the select list "id,name,detailentry.workdetail", so 2 is
			// the detail id and 0 the category id.
			Long detailPk = workcate.getLong(2);
			Long workcatePk = workcate.getLong(0);
			DynamicObject detail = detailMap.get(detailPk);			
			String detailNum = detail.getString(1);
			String name = detail.getString(2);
			String cn = workcate.getString(1);
			if(detailNum == null)
				continue;
			// A detail found in several categories keeps the values of the last category row read.
			Map<String, Object> detailCate = details.computeIfAbsent(detailNum, v -> {return new HashMap<>(2);});
			detailCate.put("id", detailPk);
			detailCate.put("cId", workcatePk);
			detailCate.put("n", name);
			detailCate.put("cn", cn);
		}
		
		return details;
	}
	
	/* 
	 * <p>Title:getAllWorkDetailNumber</p> 
	 * <p>Description: 1 工作内容明细编码； 2 分录主键；3 工作内容模板编码</p> 
	 * @param rowdatas
	 * @return
	 */
	public ThreeTuple<Set<String>, Set<Long>, Set<String>> getAllWorkDetailNumber(List<ImportBillData> rowdatas) {
		Set<String> workDetailNumbers = new HashSet<>(10);
		Set<Long> entryPks = new HashSet<>(8);
		Set<String> workScopeTpl = new HashSet<>(2);
		for (ImportBillData rowdata : rowdatas) {
			JSONObject data = rowdata.getData();
			Object entryId = data.get("id");
			if(entryId != null) {
				try {
					// Ids that do not parse as a long are logged and left out.
					entryPks.add(Long.valueOf(String.valueOf(entryId)));
				}catch (Exception e) {
					LOG.error(e);
				}
			}
			JSONObject workscope = data.getJSONObject("workscope");			
			if(workscope != null) {
				continue;
			}			
			String tplNum = data.getString("workscopetpl");
			if(StringUtils.isNotEmpty(tplNum)) {
				workScopeTpl.add(tplNum);
			}
			String workDetail = data.getString("workdetail");
			if(StringUtils.isEmpty(workDetail)) {
				continue;
			}
			String[] workDetails = workDetail.split(workDetailSplit);
			workDetailNumbers.addAll(Arrays.asList(workDetails));
		}
		return new ThreeTuple<>(workDetailNumbers,entryPks,workScopeTpl);
	}
	
	/**
	 * Finds entries of the entity named by mainEntityType that already reference a work scope,
	 * loads those scopes in full, and keys them by entry id as a String. Returns null when no
	 * entry has one.
	 */
	public Map<Object, DynamicObject> queryAllWorkScope(Set<Long> pks) {
		QFilter qFilter = new QFilter("entryentity.id", "in", pks);
		qFilter.and("entryentity.workscope", "!=", 0L);
		DynamicObjectCollection workscpoes = QueryServiceHelper.query(mainEntityType.getName(), "entryentity.id,entryentity.workscope", qFilter.toArray());
		if(CollectionUtils.isEmpty(workscpoes))
			return null;
		// Maps scope id to entry id; Collectors.toMap throws if two entries share one scope id.
		Map<Object,Object> workScopePkMap = workscpoes.stream().collect(Collectors.toMap(i -> i.get(1), i -> i.get(0)));
		Map<Object, DynamicObject> workScopeMap = new HashMap<>(workScopePkMap.size());
		DynamicObject[] workScopes = BusinessDataServiceHelper.load(workScopePkMap.keySet().toArray(new Object[0]), EntityMetadataCache.getDataEntityType("mpdm_workscopeins"));
		for (DynamicObject workScope : workScopes) {
			Object entryPk = workScopePkMap.get(workScope.getPkValue());
			if(entryPk != null) {
				workScopeMap.put(String.valueOf(entryPk), workScope);
			}
		}
		
		return workScopeMap; 
	}
	
	/**
	 * Numbers already cached are removed from the caller's set, so repeated calls query only new
	 * templates and new categories.
	 */
	public void queryWorkScopeTpl(Set<String> workScopeTplNums) {
		if(CollectionUtils.isEmpty(workScopeTplNums))
			return;
		if(this.workScopeTpls.size() > 0) {
			workScopeTplNums.removeAll(this.workScopeTpls.keySet());
		}
		QFilter qFilter = new QFilter("number", "in", workScopeTplNums);
		// A template whose categories are all disabled returns no rows, stays out of the cache and
		// is then reported as missing or invalid.
		qFilter.and("workcategory.workcate.enable", "=", "1");
		DynamicObjectCollection workScopeTpls = QueryServiceHelper.query("mpdm_workscope",
				"id,number,combotype,combosymbol,workcategory.priority priority,workcategory.workcate workcate,workcategory.connector connector", qFilter.toArray(),
				"number,workcategory.priority");
		this.workScopeTpls.putAll(workScopeTpls.stream().collect(Collectors.groupingBy(i -> i.getString("number"))));
		
		Set<Long> workcates = workScopeTpls.stream().map(i -> i.getLong("workcate")).collect(Collectors.toSet());
		if(workcateDetails.size() > 0) {
			workcates.removeAll(workcateDetails.keySet());
		}
		QFilter filter1 = new QFilter("id", "in", workcates);
		filter1.and("detailentry.workdetail.enable", "=", "1");
		// Details come back in detail-entry sequence order, which becomes the listing order in
		// createWrokScopeWithTpl.
		DynamicObjectCollection cateDetails = QueryServiceHelper.query("mpdm_workcategory", "id,detailentry.workdetail", filter1.toArray(),"detailentry.seq");
		workcateDetails.putAll(cateDetails.stream().collect(Collectors.groupingBy(i -> i.getLong("id"), Collectors.mapping(i -> i.get(1), Collectors.toList()))));
	}
}
