/*
 * A form plugin that keeps a project specification bill in step with the projects, resource plan
 * and workpacks chosen on it. Field changes reach the public propertyChanged, which sends each
 * change row to a per-field handler. Those handlers fill header fields from the first selected
 * project, rebuild the planning-area, job-card, tool and consumable entries through the remote
 * work-card service, or clear a row when its card is removed. Page-cache flags are shared state:
 * projectresouceplanlock stops the project and resource-plan handlers from re-running each other,
 * and the initProject flags mute the per-row card handlers while entries are filled in bulk. The
 * toolbar operations copy an existing specification found through a similar or chosen project and
 * create one task per project and planning area.
 */
package kd.pmc.pmpd.formplugin.base.project.spec;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.base.BaseShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.StyleCss;
import kd.bos.form.control.Control;
import kd.bos.form.control.RichTextEditor;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.field.events.BeforeF7ViewDetailEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.id.ID;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.mmc.fmm.common.util.CommonFilterConditionUtil;
import kd.pmc.pmpd.common.util.FiledSetUtil;
import kd.pmc.pmpd.project.spec.ProjectSpecServcieHelper;
import kd.pmc.pmts.business.helper.PmtsTaskValueHelper;

public class ProjectSpecification extends AbstractFormPlugin
		implements BeforeF7SelectListener {

	/**
	 * 按相似项目生成
	 */
	private static final String TBL_SIMILARPROJECT = "similarproject";

	/**
	 * 重建
	 */
	private static final String TBL_REBUILD = "rebuild";

	/**
	 * 根据项目生成
	 */
	private static final String TBL_GENERATEBYPROJECT = "generatebyproject";

	/**
	 * 相似项目单
	 */
	private static final String ENTITY = "pmpd_calcsimilarproj";

	/**
	 * Ignores a null event or a change without a property name, and otherwise sends every changed
	 * row to the private handler together with the property name, so one change set may touch
	 * several entry rows.
	 */
	@Override
	public void propertyChanged(PropertyChangedArgs event) {
		if (event == null) {
			return;
		}
		super.propertyChanged(event);
		IDataEntityProperty dataEntityProperty = event.getProperty();
		String propertyName = dataEntityProperty == null ? null : dataEntityProperty.getName();
		if (StringUtils.isBlank(propertyName)) {
			return;
		}
		ChangeData[] changeDatas = event.getChangeSet();
		for (ChangeData changeData : changeDatas) {
			propertyChanged(changeData, propertyName);
		}
	}

	/**
	 * Replaces the default detail view of the resource plan field: the default is cancelled and
	 * the plan form is opened instead.
	 */
	public void beforeF7ViewDetail(BeforeF7ViewDetailEvent event) {
		event.setCancel(true);
		showMMResplanno();
	}

	/**
	 * 打开物料需求计划表单
	 */
	private void showMMResplanno() {
		// Opens the selected resource plan in view mode as a modal dialog under the app of this
		// form's entity; when no plan is selected the method does nothing.
		DynamicObject mmresplanno = (DynamicObject) getModel().getValue("resourceplan");
		BaseShowParameter baseShowParameter = new BaseShowParameter();
		baseShowParameter.setFormId("pmpd_resourceplan");
		String entityId = getView().getEntityId();
		MainEntityType entityType = EntityMetadataCache.getDataEntityType(entityId);
		if (mmresplanno != null) {
			baseShowParameter.setPkId(mmresplanno.getPkValue());
			baseShowParameter.setCustomParam("view", Boolean.TRUE);
			baseShowParameter.getOpenStyle().setShowType(ShowType.Modal);
			baseShowParameter.setCloseCallBack(new CloseCallBack(this, "resourceplan"));
			baseShowParameter.setAppId(entityType.getAppId());
			baseShowParameter.setCustomParam("ServiceAppId", entityType.getAppId());
			getView().showForm(baseShowParameter);
		}
	}

	/**
	 * Chooses one handler by property name, compared without case, and passes on the old and new
	 * values, the data entity and the row index.
	 */
	private void propertyChanged(ChangeData changeData, String propertyName) {
		Object oldObject = changeData.getOldValue();
		Object newObject = changeData.getNewValue();
		DynamicObject propertyValueCDDE = changeData.getDataEntity();
		// Skips a change whose old and new values have the same string form, ignoring case, so
		// writing back an equal value does not run the handlers again.
		if (oldObject != null && newObject != null && oldObject.toString().equalsIgnoreCase(newObject.toString())) {
			return;
		}
		int rowIndex = changeData.getRowIndex();
		if (StringUtils.equalsIgnoreCase(propertyName, "project")) {
			projectChange(oldObject, newObject, propertyValueCDDE, rowIndex);
		} else if (StringUtils.equalsIgnoreCase(propertyName, "resourceplan")) {
			resourceplanChange(oldObject, newObject, propertyValueCDDE, rowIndex);
		} else if (StringUtils.equalsIgnoreCase(propertyName, "materialmtcinfo")) {
			materialmtcinfoChange(oldObject, newObject, propertyValueCDDE, rowIndex);
		} else if (StringUtils.equalsIgnoreCase(propertyName, "workpackid")) {
			workpackChange(oldObject, newObject, propertyValueCDDE, rowIndex);
		} else if (StringUtils.equalsIgnoreCase(propertyName, "jobcard") &&
				getPageCache().get("initProjectJc") == null) {
			// The jobcard, jobcardto and jobcardma handlers run only while their initProject flag
			// is absent; bulk fills set the flag so that writing card ids row by row does not call
			// the work-card service once for each row.
			jobcardChange(oldObject, newObject, propertyValueCDDE, rowIndex);
		} else if (StringUtils.equalsIgnoreCase(propertyName, "jobcardto") &&
				getPageCache().get("initProjectTo") == null) {
			jobcardtoChange(oldObject, newObject, propertyValueCDDE, rowIndex);
		} else if (StringUtils.equalsIgnoreCase(propertyName, "jobcardma") &&
				getPageCache().get("initProjectMa") == null) {
			jobcardmaChange(oldObject, newObject, propertyValueCDDE, rowIndex);
		}
	}

	/**
	 * 物料需求计划
	 * @param oldObject
	 * @param newObject
	 * @param propertyValueCDDE
	 * @param rowIndex
	 */
	private void resourceplanChange(Object oldObject, Object newObject, DynamicObject propertyValueCDDE, int rowIndex) {
		// Takes the shared projectresouceplanlock unless another handler already holds it; bool
		// records ownership so only the method that set the lock removes it, and the project
		// handler then leaves the resource plan alone while this method sets the projects.
		String projectResoucePlanLock = getView().getPageCache().get("projectresouceplanlock");
		Boolean bool = false;
		if (!"1".equals(projectResoucePlanLock)) {
			getView().getPageCache().put("projectresouceplanlock", "1");
			bool = true;
			if (newObject == null) {
				getModel().setValue("project", null);
			} else {
				DynamicObject resourceplan = (DynamicObject) newObject;
				Long id = resourceplan.getLong("id");
				List<Long> projectIds = ProjectSpecServcieHelper.getProjectToresoucePlan(id);
				if (projectIds != null && !projectIds.isEmpty()) {
					// Sets the multi-select project field to every project the helper links to the
					// chosen plan; an empty or null list clears the field.
					getModel().setValue("project", projectIds.toArray());
				} else {
					getModel().setValue("project", null);
				}
			}
		}
		if (bool) {
			getView().getPageCache().remove("projectresouceplanlock");
		}
	}

	/**
	 * Looks up the single chosen card through the work-card service and writes its consumables,
	 * starting at the edited row; a cleared card blanks the row and resets both quantities to 1.
	 */
	private void jobcardmaChange(Object oldObject, Object newObject, DynamicObject propertyValueCDDE, int rowIndex) {
		if (newObject != null) {
			Set<Long> jobCardSet = new HashSet<>();
			DynamicObject dyn = (DynamicObject) newObject;
			jobCardSet.add(dyn.getLong("id"));
			Map<String, Map<String, List<Map<String, Object>>>> data = invokeBizServiceWorkCardByCardIds(jobCardSet);
			if (data != null) {
				Map<Long, Map<String, Object>> mroOrderMap = getMrpOrder(data);
				List<Map<String, Object>> maCardMatCommandList = getMaCardMatCommand(data);
				setMaEntryEntity(maCardMatCommandList, rowIndex, mroOrderMap);
			}
		} else {
			getModel().setValue("jobcardma", null, rowIndex);
			getModel().setValue("mamroorder", null, rowIndex);
			getModel().setValue("entrymftmaterial", null, rowIndex);
			getModel().setValue("quantitydemand", null, rowIndex);
			getModel().setValue("maentrybaseunit", null, rowIndex);
			getModel().setValue("mabaseqty", Integer.valueOf(1), rowIndex);
			getModel().setValue("qty", Integer.valueOf(1), rowIndex);
			getModel().setValue("unitfield", null, rowIndex);
			getModel().setValue("madesc", null, rowIndex);
		}
	}

	/**
	 * Same flow as the consumable handler for the tool entry; a cleared card blanks the row,
	 * leaves the base quantity empty and resets toqty to 1.
	 */
	private void jobcardtoChange(Object oldObject, Object newObject, DynamicObject propertyValueCDDE, int rowIndex) {
		if (newObject != null) {
			Set<Long> jobCardSet = new HashSet<>();
			DynamicObject dyn = (DynamicObject) newObject;
			jobCardSet.add(dyn.getLong("id"));
			Map<String, Map<String, List<Map<String, Object>>>> data = invokeBizServiceWorkCardByCardIds(jobCardSet);
			if (data != null) {
				Map<Long, Map<String, Object>> mroOrderMap = getMrpOrder(data);
				List<Map<String, Object>> toCardToolDemandList = getToCardToolDemand(data);
				setToEntryEntity(toCardToolDemandList, rowIndex, mroOrderMap);
			}
		} else {
			getModel().setValue("jobcardto", null, rowIndex);
			getModel().setValue("tomroorder", null, rowIndex);
			getModel().setValue("tomaterial", null, rowIndex);
			getModel().setValue("entrybaseunit", null, rowIndex);
			getModel().setValue("tobaseqty", null, rowIndex);
			getModel().setValue("enrtyunit", null, rowIndex);
			getModel().setValue("toqty", Integer.valueOf(1), rowIndex);
			getModel().setValue("todesc", null, rowIndex);
		}
	}

	/**
	 * With a card chosen, its routes are read with the major-description filter turned off, so all
	 * routes of the card are written to the edited row; with the card cleared, the derived columns
	 * are emptied and the jobcard value itself is left alone.
	 */
	private void jobcardChange(Object oldObject, Object newObject, DynamicObject propertyValueCDDE, int rowIndex) {
		if (newObject != null) {
			Set<Long> jobCardSet = new HashSet<>();
			DynamicObject dyn = (DynamicObject) newObject;
			jobCardSet.add(dyn.getLong("id"));
			Map<String, Map<String, List<Map<String, Object>>>> data = invokeBizServiceWorkCardByCardIds(jobCardSet);
			if (data != null) {
				Map<Long, Map<String, Object>> mroOrderMap = getMrpOrder(data);
				List<Map<String, Object>> mrocardrouteList = getJcMrocardroute(data, Boolean.TRUE);
				setJcEntryEntity(mrocardrouteList, rowIndex, mroOrderMap);
			}
		} else {
			getModel().setValue("mroorder", null, rowIndex);
			getModel().setValue("workcategories", null, rowIndex);
			getModel().setValue("professiona", null, rowIndex);
			getModel().setValue("majorflag", null, rowIndex);
			getModel().setValue("largemajordescs", null, rowIndex);
			getModel().setValue("entryresourcestatus", null, rowIndex);
			getModel().setValue("describe", null, rowIndex);
		}
	}

	/**
	 * workpackid holds comma-separated workpack ids. Their cards are grouped by planning area into
	 * package rows, and then all three card entries are refilled for the whole project; an empty
	 * string changes nothing, and null only empties the four entries.
	 */
	private void workpackChange(Object oldObject, Object newObject, DynamicObject propertyValueCDDE, int rowIndex) {
		if (newObject != null) {
			String workPackId = (String) newObject;
			if (workPackId.length() > 0) {
				Set<Long> workPacks = getJobCardSet(workPackId);
				//查询工包下的工卡及其作业区
				Map<Long, Long> jobCardMap = ProjectSpecServcieHelper.getJobCardToWorkpack(workPacks);
				//先清除表体
				deleteEntryAllRow("pkgentryentity");
				// All four entries are emptied before anything is rebuilt, so rows from earlier
				// workpacks never mix with the new ones.
				deleteEntryAllRow("jcentryentity");
				deleteEntryAllRow("toentryentity");
				deleteEntryAllRow("maentryentity");
				if (!jobCardMap.isEmpty()) {
					Set<Long> workAreas = new HashSet<>(jobCardMap.size());
					for (Map.Entry<Long, Long> entry : jobCardMap.entrySet()) {
						// A zero work area means the card has none; it is left out of the
						// planning-area lookup and such cards fall into group 0 below.
						if (entry.getValue() != 0L) {
							workAreas.add(entry.getValue());
						}
					}
					//筛选作业区，计划区域的分类
					Map<Long, Long> areaMap = ProjectSpecServcieHelper.getPlanningAreaToWorkArea(workAreas);
					// Groups card ids by planning area, with 0 for cards whose work area has no
					// planning area. Example: cards A and B in areas that map to P1 and P2 and
					// card C with no area give {P1:{A}, P2:{B}, 0:{C}}, and three package rows are
					// created.
					int i = 0;
					Map<Long, Map<Long, Long>> areaJobCardMap = new HashMap<>(8);
					for (Map.Entry<Long, Long> entry : jobCardMap.entrySet()) {
						Long planArea = areaMap.get(entry.getValue());
						if (planArea == null) {
							planArea = 0L;
						}
						Map<Long, Long> map = areaJobCardMap.get(planArea);
						if (map == null) {
							map = new HashMap<>(8);
						}
						map.put(entry.getKey(), areaMap.get(entry.getValue()));
						areaJobCardMap.put(planArea, map);
					}

					//查询计划区按照排序进行排列
					getModel().batchCreateNewEntryRow("pkgentryentity", areaJobCardMap.size());

					// The ids come back ordered by their seqnumber; group 0 is dropped here and
					// again in the write loop, so the area rows take the lowest indexes.
					LinkedHashSet<Long> planAreaSet = planAreaGetSort(areaJobCardMap);
					//重新将areaJobCardMap按照planAreaSet进行排序
					LinkedHashMap<Long, Map<Long, Long>> areaJobCardSortMap = new LinkedHashMap<>();
					for (Long planAreaId : planAreaSet) {
						if (planAreaId == 0) {
							continue;
						}
						areaJobCardSortMap.put(planAreaId, areaJobCardMap.get(planAreaId));
					}
					//按顺序写入计划区域
					for (Map.Entry<Long, Map<Long, Long>> areaJobCardMapEntry : areaJobCardSortMap.entrySet()) {
						// i counts the rows written, so after this loop it is the index of the
						// first row that has no planning area.
						if (areaJobCardMapEntry.getKey() == 0L) {
							continue;
						}
						// Continuing the example: if P2 has seqnumber 1 and P1 has 3, row 0 gets
						// P2, row 1 gets P1 and i ends at 2.
						getModel().setValue("newplanningarea", areaJobCardMapEntry.getKey(), i);
						i = i + 1;
					}
					//没有计划区的工卡多建了一行，将其删除
					Map<Long, Long> areaJobCard0L = areaJobCardMap.get(0L);
					// Only one surplus row exists, the one created for group 0, and it sits at
					// index i after the sorted areas; in the example row 2 is deleted.
					if (areaJobCard0L != null) {
						getModel().deleteEntryRow("pkgentryentity", i);
					}
					//查询接口获取作业卡数据
					Map<String, Map<String, List<Map<String, Object>>>> data = invokeBizServiceAllWorkCard();
					// A null service result leaves the three card entries empty after the clearing
					// above.
					if (data != null) {
						setIWorkCardData(data);
					}
				}
			}
		} else {
			deleteEntryAllRow("pkgentryentity");
			deleteEntryAllRow("jcentryentity");
			deleteEntryAllRow("toentryentity");
			deleteEntryAllRow("maentryentity");
		}
	}

	/**
	 * 对Map中的Key进行排序
	 * @param areaJobCardMap
	 * @return LinkedHashSet
	 */
	private LinkedHashSet<Long> planAreaGetSort(Map<Long, Map<Long, Long>> areaJobCardMap) {
		// Reads id and seqnumber for the given planning areas; ids with no record are not
		// returned, and the 0 key never matches a record.
		QFilter qFilter = new QFilter("id", "in", areaJobCardMap.keySet());
		try (DataSet dataSet = QueryServiceHelper.queryDataSet("fmm_planningarea_sort", "fmm_planningarea", "id,seqnumber",
				qFilter.toArray(), null)) {
			TreeMap<Long, Integer> varMap = new TreeMap<>();
			for (Row row : dataSet) {
				//筛选出来的key为id，value为seqnumber，遍历拼接
				varMap.put(row.getLong("id"), row.getInteger("seqnumber"));
			}
			//转为List.Entry再进行排序
			List<Map.Entry<Long, Integer>> list = new ArrayList<Map.Entry<Long, Integer>>(varMap.entrySet());

			// The TreeMap first orders entries by id and the sort is stable, so areas with the
			// same seqnumber keep ascending id order.
			return list.stream().sorted(Comparator.comparing(e -> e.getValue())).map(i -> i.getKey()).collect(Collectors.toCollection(LinkedHashSet::new));
		}
	}

	/**
	 * 遍历 JobCardSet 数据，去查询工卡信息
	 * @param jobCardSet 工卡 ID
	 * @return 接口调用结果
	 */
	private Map<String, Map<String, List<Map<String, Object>>>> invokeBizServiceWorkCardByCardIds(Set<Long> jobCardSet) {
		// Builds one service parameter per card from the query details of the project that owns
		// the card, with cardId narrowed to that single card; cards not found in any project's
		// workpack are left out, and the service may then be called with an empty list.
		DynamicObject org = (DynamicObject) getModel().getValue("org");
		//查询项目获取值
		List<Map<String, Object>> params = new ArrayList<>(10);
		//cardId机型型谱大类中类阶段枚举
		Map<Long, Map<String, Object>> cardSearchDetail = getCardSearchDetail();
		Map<String, Map<String, List<Map<String, Object>>>> data = null;
		for (Long card : jobCardSet) {
			HashSet<Long> cardIdSet = new HashSet<>();
			cardIdSet.add(card);
			// The map comes from getCardSearchDetail and is shared by every card of the same
			// project, so cardId is overwritten each pass rather than copied.
			Map<String, Object> stringObjectMap = cardSearchDetail.get(card);
			if (stringObjectMap != null) {
				stringObjectMap.put("cardId", cardIdSet);
				params.add(stringObjectMap);
			}
		}
		// The result maps each card id, as a string, to named sections such as mrocardroute,
		// cardtooldemand, cardmatcommand and cardimpexperience, each a list of row maps; the org
		// id is passed along with the parameters.
		data = (Map<String, Map<String, List<Map<String, Object>>>>) DispatchServiceHelper.invokeBizService("bd", "mpdm",
				"IWorkCardDataService", "getBatchWorkCardData", new Object[] { params, org.getLong("id") });
		return data;
	}

	/**
	 * 查询数据获取数据
	 * @return 接口调用结果
	 */
	private Map<String, Map<String, List<Map<String, Object>>>> invokeBizServiceAllWorkCard() {
		// Sends one parameter per selected project, carrying every card found in its workpacks
		// plus its model, manufacturer and cabin configuration, so the whole project's card data
		// comes back in one call.
		DynamicObject org = (DynamicObject) getModel().getValue("org");
		//查询项目获取值
		Map<Long, Map<String, Object>> projectMap = getProjectMap();
		//查询项目下已有工卡ID
		Map<Long, Set<Long>> cardMap = getCardMap();
		Map<String, Map<String, List<Map<String, Object>>>> data = null;
		List<Map<String, Object>> params = new ArrayList<>(10);
		for (Map.Entry<Long, Map<String, Object>> entry : projectMap.entrySet()) {
			Map<String, Object> map = new HashMap<>(8);
			// A project with no workpack row is sent with an empty cardId set instead of being
			// left out.
			if (cardMap.get(entry.getKey()) != null) {
				map.put("cardId", cardMap.get(entry.getKey()));
			} else {
				map.put("cardId", new HashSet<>(10));
			}
			map.put("modelone", projectMap.get(entry.getKey()).get("modelone"));
			map.put("modeltwo", projectMap.get(entry.getKey()).get("modeltwo"));
			map.put("manuFacturer", projectMap.get(entry.getKey()).get("manuFacturer"));
			map.put("cabinconfigId", projectMap.get(entry.getKey()).get("cabinconfigId"));
			params.add(map);
		}
		data = (Map<String, Map<String, List<Map<String, Object>>>>) DispatchServiceHelper.invokeBizService("bd", "mpdm",
				"IWorkCardDataService", "getBatchWorkCardData", new Object[] { params, org.getLong("id") });
		return data;
	}

	/**
	 * 将key 作业卡id value 对应的Map<String, Object>机型型谱大类中类阶段枚举
	 * @return
	 */
	Map<Long, Map<String, Object>> getCardSearchDetail() {
		//作业卡id机型型谱大类中类阶段枚举转化
		Map<Long, Map<String, Object>> cardSearchDetailMap = new HashMap<>(10);
		// Inverts project-to-cards into card-to-project details. Example: project 7 with cards {3,
		// 4} gives 3 and 4 both pointing at the same details map of project 7; a card with no
		// matching project row gets null.
		Map<Long, Map<String, Object>> projectMap = getProjectMap();
		Map<Long, Set<Long>> cardMap = getCardMap();
		for (Map.Entry<Long, Set<Long>> entry : cardMap.entrySet()) {
			for (Long cardId : cardMap.get(entry.getKey())) {
				cardSearchDetailMap.put(cardId, projectMap.get(entry.getKey()));
			}
		}
		return cardSearchDetailMap;
	}

	/**
	 * 获取查询项目下信息值
	 * @return 查询项目下信息值
	 */
	private Map<Long, Map<String, Object>> getProjectMap() {
		//获取项目的值
		Map<Long, Map<String, Object>> projectMap = new HashMap<>(10);
		// Collects the selected project ids, then reads their model, device model and cabin
		// configuration; rows with a null or zero id are skipped, and when a project has several
		// device rows the last row read replaces the earlier ones.
		DynamicObjectCollection dyObjs = (DynamicObjectCollection) getModel().getValue("project");
		List<Object> modelIds = new ArrayList<>();
		Set<Long> ids = new HashSet<>();
		for (DynamicObject dynamicObject : dyObjs) {
			ids.add(dynamicObject.getLong("fbasedataid.id"));
		}
		//查询项目机型型谱大类中类阶段枚举
		QFilter idsFilter = new QFilter("id", "in", ids);
		try (DataSet ds = QueryServiceHelper.queryDataSet("ProjectSpecServcieHelper_getProjectMap", "pmpd_project",
				"id,engineequipmodel.id,engineequipmodel.group.number,devices.engineequipmodel.number AS enginenumber,devices.engineequipmodel.group.number AS enginetype,cabinconfig"
				, new QFilter[] { idsFilter }, null)) {
			for (Row row : ds) {
				if (row.getLong("id") == null || row.getLong("id") == 0L) {
					continue;
				}
				Map<String, Object> map = new HashMap<>(10);
				//舱型配置
				map.put("cabinconfigId", row.getLong("cabinconfig"));
				// The manufacturer is recorded only when the device model's group number is
				// modeltrd; for any other group the key stays absent.
				if ("modeltrd".equals(row.getString("enginetype"))) {
					map.put("manuFacturer", row.getString("enginenumber"));
				}
				map.put("modelid", row.getLong("engineequipmodel.id"));
				modelIds.add(row.getLong("engineequipmodel.id"));
				map.put("modeltype", row.getString("engineequipmodel.group.number"));
				projectMap.put(row.getLong("id"), map);
			}
		}
		//查询机型的大类中类
		Map<Long, Map<String, Long>> modelMap = (Map<Long, Map<String, Long>>) DispatchServiceHelper.invokeBizService("bd", "mpdm",
				"IMrTypeConfigModelService", "getParentTypesMap", new Object[] { modelIds });
		// The model service returns, per model id, a map holding at least modelone and modeltwo;
		// these are copied into each project's details, and projects whose model has no entry keep
		// neither key.
		for (Map.Entry<Long, Map<String, Object>> entry : projectMap.entrySet()) {
			Map<String, Object> projectParamsMap = projectMap.get(entry.getKey());
			if (projectParamsMap.get("modelid") != null && modelMap.get(projectParamsMap.get("modelid")) != null) {
				modelMap.get(projectParamsMap.get("modelid")).put(projectParamsMap.get("modeltype") + "", (Long) projectParamsMap.get("modelid"));
				if (modelMap.get(projectParamsMap.get("modelid")) != null) {
					projectParamsMap.put("modelone", modelMap.get(projectParamsMap.get("modelid")).get("modelone"));
					projectParamsMap.put("modeltwo", modelMap.get(projectParamsMap.get("modelid")).get("modeltwo"));
				}
			}
		}
		return projectMap;
	}

	/**
	 * 获取项目下工卡Id
	 * @return 项目下工卡Id
	 */
	private Map<Long, Set<Long>> getCardMap() {
		//获取项目下所有工包下的工卡id
		DynamicObjectCollection dyObjs = (DynamicObjectCollection) getModel().getValue("project");
		// Reads every workpack entry row of the selected projects and returns project id to card
		// ids; rows with no project id or project 0 are skipped.
		Set<Long> ids = new HashSet<>(8);
		Map<Long, Set<Long>> cardMap = new HashMap<>(10);
		for (DynamicObject dynamicObject : dyObjs) {
			ids.add(dynamicObject.getLong("fbasedataid.id"));
		}
		//查询工包
		QFilter idsFilter = new QFilter("project", "in", ids);
		DynamicObjectCollection projectArr = QueryServiceHelper.query("ProjectSpecServcieHelper_getWorkpack",
				"pmpd_exec_workpack", "project,entryentity.jobcard.id AS cardid",
				new QFilter[] { idsFilter }, null);
		for (DynamicObject row : projectArr) {
			//项目下所对应的所有工卡工包
			if (ObjectUtils.isEmpty(row.getLong("project")) || row.getLong("project") == 0) {
				continue;
			}
			if (cardMap.get(row.getLong("project")) == null) {
				cardMap.put(row.getLong("project"), new HashSet<>());
			}
			if (!ObjectUtils.isEmpty(row.getLong("cardid"))) {
				cardMap.get(row.getLong("project")).add(row.getLong("cardid"));
			} else {
				// A workpack row without a card adds 0, so a project that has workpacks but no
				// cards still maps to a non-empty set.
				cardMap.get(row.getLong("project")).add(0L);
			}
		}
		return cardMap;
	}

	/**
	 * 将逗号分隔的工包ID解析为集合
	 * @param workPackId 工包
	 * @return 工包Id
	 */
	private Set<Long> getJobCardSet(String workPackId) {
		// Splits on commas, drops empty pieces and parses each id. Example: "11,,12,11" gives {11,
		// 12}; a piece that is not a number throws NumberFormatException.
		Set<Long> workPacks = new HashSet<>(8);
		for (String workPack : workPackId.split(",")) {
			if (null == workPack || "".equals(workPack)) {
				continue;
			}
			workPacks.add(Long.parseLong(workPack));
		}
		return workPacks;
	}

	/**
	 * 将接口值设置于表体中
	 * @param data 接口值
	 */
	private void setIWorkCardData(Map<String, Map<String, List<Map<String, Object>>>> data) {
		// Fills the job-card, tool and consumable entries in that order, each appended through row
		// index -1 and each with its initProject flag set for the duration, so none of the per-row
		// card handlers run.
		Map<Long, Map<String, Object>> mroOrderMap = getMrpOrder(data);
		getPageCache().put("initProjectJc", "1");
		List<Map<String, Object>> mrocardrouteList = getJcMrocardroute(data, Boolean.FALSE);
		setJcEntryEntity(mrocardrouteList, -1, mroOrderMap);
		getPageCache().remove("initProjectJc");
		getPageCache().put("initProjectTo", "1");
		List<Map<String, Object>> toCardToolDemandList = getToCardToolDemand(data);
		setToEntryEntity(toCardToolDemandList, -1, mroOrderMap);
		getPageCache().remove("initProjectTo");
		getPageCache().put("initProjectMa", "1");
		List<Map<String, Object>> maCardMatCommandList = getMaCardMatCommand(data);
		setMaEntryEntity(maCardMatCommandList, -1, mroOrderMap);
		getPageCache().remove("initProjectMa");
	}

	/**
	 * 将工卡耗材数据写入耗材表体
	 * @param maCardMatCommandList 工卡耗材数据
	 * @param rowIndex             行号
	 */
	private void setMaEntryEntity(List<Map<String, Object>> maCardMatCommandList, int rowIndex,
			Map<Long, Map<String, Object>> mroOrderMap) {
		if (!maCardMatCommandList.isEmpty()) {
			// rowIndex -1 appends one row per item. A non-negative rowIndex is the edited row: it
			// takes the first item, and size-1 rows are added at the end for the rest. Otherwise
			// writing starts at the current entry row index, with a negative index treated as 0.
			// Example: three items edited at row 2 of five rows add two rows and write rows 2, 5
			// and 6.
			if (rowIndex == -1) {
				//是否批量新增
				getModel().batchCreateNewEntryRow("maentryentity", maCardMatCommandList.size());
			} else {
				if (maCardMatCommandList.size() > 1) {
					// Covers only the added rows of an edit: filling them writes jobcardma, which
					// would otherwise call jobcardmaChange for each new row; a single item writes
					// just the edited row and no flag is set.
					getPageCache().put("initProjectMa", "1");
					getModel().batchCreateNewEntryRow("maentryentity", maCardMatCommandList.size() - 1);
				}
			}
			int toEntryEntitySize = getModel().getEntryCurrentRowIndex("maentryentity");
			//获取表体行数
			if (toEntryEntitySize < 0) {
				toEntryEntitySize = 0;
			}
			for (int i = 0; i < maCardMatCommandList.size(); i++) {
				int size = toEntryEntitySize + i;
				if (rowIndex >= 0) {
					size = i == 0 ? rowIndex : getModel().getEntryRowCount("maentryentity") - maCardMatCommandList.size() + i;
				}
				getModel().setValue("jobcardma", maCardMatCommandList.get(i).get("jobcardma"), size);
				getModel().setValue("entrymftmaterial", maCardMatCommandList.get(i).get("entrymftmaterial"), size);
				getModel().setValue("quantitydemand", maCardMatCommandList.get(i).get("quantitydemand"), size);
				getModel().setValue("maentrybaseunit", maCardMatCommandList.get(i).get("maentrybaseunit"), size);
				getModel().setValue("mabaseqty", maCardMatCommandList.get(i).get("mabaseqty"), size);
				getModel().setValue("unitfield", maCardMatCommandList.get(i).get("unitfield"), size);
				getModel().setValue("qty", maCardMatCommandList.get(i).get("qty"), size);
				getModel().setValue("madesc", maCardMatCommandList.get(i).get("madesc"), size);
				//获取工卡下的工单
				if (!mroOrderMap.isEmpty()) {
					// The card id is stored as a string key from the service result and parsed
					// back to look up its order; cards without an order leave mamroorder empty.
					if (mroOrderMap.get(Long.parseLong(maCardMatCommandList.get(i).get("jobcardma").toString())) != null) {
						getModel().setValue("mamroorder", mroOrderMap.get(Long.parseLong(maCardMatCommandList.get(i).get("jobcardma").toString())).get("billno"), size);
					}
				}
			}
			// Removes the flag only when this method set it, which for an edit happens only with
			// more than one item; for a bulk fill it is removed by the caller.
			if (maCardMatCommandList.size() > 1) {
				getPageCache().remove("initProjectMa");
			}
		}
	}

	/**
	 * 获取工卡耗材接口值
	 *
	 * @param data 接口值
	 * @return 将接口值拆解至作业卡中
	 */
	private List<Map<String, Object>> getMaCardMatCommand(Map<String, Map<String, List<Map<String, Object>>>> data) {
		// Flattens the cardmatcommand section of every card into one consumable row per line,
		// skipping lines that carry errorinfo; each row keeps the card id as its jobcardma value.
		List<Map<String, Object>> cardMatCommandList = new ArrayList<>(8);
		for (Map.Entry<String, Map<String, List<Map<String, Object>>>> entry : data.entrySet()) {
			Map<String, List<Map<String, Object>>> map = entry.getValue();
			List<Map<String, Object>> maCardMatCommandList = map.get("cardmatcommand");
			if (maCardMatCommandList != null) {
				for (Map<String, Object> maCardMatCommand : maCardMatCommandList) {
					if ((maCardMatCommand.get("errorinfo")) != null) {
						continue;
					}
					Map<String, Object> maCardMatCommandMap = new HashMap<>(9);
					maCardMatCommandMap.put("jobcardma", entry.getKey());
					maCardMatCommandMap.put("entrymftmaterial", maCardMatCommand.get("entryentity.entrymaterial"));
					maCardMatCommandMap.put("quantitydemand", maCardMatCommand.get("entryentity.isrequireqtyset"));
					maCardMatCommandMap.put("maentrybaseunit", maCardMatCommand.get("entryentity.entrybaseunit"));
					maCardMatCommandMap.put("mabaseqty", maCardMatCommand.get("entryentity.baseqty"));
					maCardMatCommandMap.put("unitfield", maCardMatCommand.get("entryentity.enrtyunit"));
					maCardMatCommandMap.put("qty", maCardMatCommand.get("entryentity.entryqty"));
					maCardMatCommandMap.put("madesc", maCardMatCommand.get("entryentity.entryremark"));
					cardMatCommandList.add(maCardMatCommandMap);
				}
			}
		}
		return cardMatCommandList;
	}

	/**
	 * 通过工卡查找对应的工单
	 *
	 * @param data 接口值
	 * @return 工卡对应的工单信息
	 */
	private Map<Long, Map<String, Object>> getMrpOrder(Map<String, Map<String, List<Map<String, Object>>>> data) {
		// Collects the card ids from the result keys, which must be numeric strings, and asks the
		// helper for each card's order data; the job-card entry reads billno and
		// entryresourcestatus from it.
		Set<Long> jobcards = new HashSet<>(data.size());
		data.keySet().forEach(t -> jobcards.add(Long.parseLong(t)));
		//查询作业卡
		Map<Long, Map<String, Object>> mroOrderMap = ProjectSpecServcieHelper.getMroOrder(jobcards);
		return mroOrderMap;
	}

	/**
	 * 将工卡工具需求写入工具表体
	 *
	 * @param cardToolDemandList 工具需求
	 * @param rowIndex           行号
	 */
	private void setToEntryEntity(List<Map<String, Object>> cardToolDemandList, int rowIndex,
			Map<Long, Map<String, Object>> mroOrderMap) {
		// Places rows the same way as the consumable entry: -1 appends one row per item, and an
		// edited row takes the first item while the rest go to rows added at the end.
		if (!cardToolDemandList.isEmpty()) {
			if (rowIndex == -1) {
				//是否批量新增
				getModel().batchCreateNewEntryRow("toentryentity", cardToolDemandList.size());
			} else {
				if (cardToolDemandList.size() > 1) {
					// Set only for an edit with more than one item, so writing jobcardto into the
					// added rows does not re-enter jobcardtoChange.
					getPageCache().put("initProjectTo", "1");
					getModel().batchCreateNewEntryRow("toentryentity", cardToolDemandList.size() - 1);
				}
			}
			int toEntryEntitySize = getModel().getEntryCurrentRowIndex("toentryentity");
			//获取表体行数
			if (toEntryEntitySize < 0) {
				toEntryEntitySize = 0;
			}
			for (int i = 0; i < cardToolDemandList.size(); i++) {
				int size = toEntryEntitySize + i;
				if (rowIndex >= 0) {
					size = i == 0 ? rowIndex : getModel().getEntryRowCount("toentryentity") - cardToolDemandList.size() + i;
				}
				getModel().setValue("jobcardto", cardToolDemandList.get(i).get("jobcardto"), size);
				getModel().setValue("tomaterial", cardToolDemandList.get(i).get("tomaterial"), size);
				getModel().setValue("entrybaseunit", cardToolDemandList.get(i).get("entrybaseunit"), size);
				getModel().setValue("tobaseqty", cardToolDemandList.get(i).get("tobaseqty"), size);
				getModel().setValue("enrtyunit", cardToolDemandList.get(i).get("enrtyunit"), size);
				getModel().setValue("toqty", cardToolDemandList.get(i).get("toqty"), size);
				getModel().setValue("todesc", cardToolDemandList.get(i).get("todesc"), size);

				if (!mroOrderMap.isEmpty()) {
					if (mroOrderMap.get(Long.parseLong(cardToolDemandList.get(i).get("jobcardto").toString())) != null) {
						//设置工卡对应的工单
						getModel().setValue("tomroorder", mroOrderMap.get(Long.parseLong(cardToolDemandList.get(i).get("jobcardto").toString())).get("billno"), size);
					}
				}
			}
			if (cardToolDemandList.size() > 1) {
				getPageCache().remove("initProjectTo");
			}
		}
	}

	/**
	 * 获取工具需求接口值
	 *
	 * @param data 将接口值拆解至作业卡中
	 * @return 工具需求信息
	 */
	private List<Map<String, Object>> getToCardToolDemand(Map<String, Map<String, List<Map<String, Object>>>> data) {
		// Flattens the cardtooldemand section of every card into one tool row per line, skipping
		// lines with errorinfo and tagging each row with the card id.
		List<Map<String, Object>> toCardToolDemandList = new ArrayList<>(8);
		for (Map.Entry<String, Map<String, List<Map<String, Object>>>> entry : data.entrySet()) {
			Map<String, List<Map<String, Object>>> map = entry.getValue();
			List<Map<String, Object>> cardToolDemandList = map.get("cardtooldemand");
			if (cardToolDemandList != null) {
				for (Map<String, Object> toCardToolDemand : cardToolDemandList) {
					if ((toCardToolDemand.get("errorinfo")) != null) {
						continue;
					}
					Map<String, Object> toCardToolDemandMap = new HashMap<>(8);
					toCardToolDemandMap.put("jobcardto", entry.getKey());
					toCardToolDemandMap.put("tomaterial", toCardToolDemand.get("entryentity.entrymaterial"));
					toCardToolDemandMap.put("entrybaseunit", toCardToolDemand.get("entryentity.entrybaseunit"));
					toCardToolDemandMap.put("tobaseqty", toCardToolDemand.get("entryentity.entrybaseqty"));
					toCardToolDemandMap.put("enrtyunit", toCardToolDemand.get("entryentity.enrtyunit"));
					toCardToolDemandMap.put("toqty", toCardToolDemand.get("entryentity.entryqty"));
					toCardToolDemandMap.put("todesc", toCardToolDemand.get("entryentity.entryremark"));
					toCardToolDemandList.add(toCardToolDemandMap);
				}
			}
		}
		return toCardToolDemandList;
	}

	/**
	 * 获取作业卡表体接口值
	 *
	 * @param data        接口值
	 * @param isMajorflag 为真时不按重大标识筛选
	 * @return 作业卡表体值
	 */
	private List<Map<String, Object>> getJcMrocardroute(Map<String, Map<String, List<Map<String, Object>>>> data,
			boolean isMajorflag) {
		// Runs two passes over the mrocardroute sections: the first collects the non-zero route
		// group ids so the helper can return the subset of categories needing a major description,
		// and the second builds the entry rows.
		List<Map<String, Object>> jcentryentityList = new ArrayList<>(8);
		Set<Long> workcategories = new HashSet<>(8);
		//收集工卡上的专业类别
		for (Map.Entry<String, Map<String, List<Map<String, Object>>>> entry : data.entrySet()) {
			Map<String, List<Map<String, Object>>> map = entry.getValue();
			List<Map<String, Object>> mrocardrouteList = map.get("mrocardroute");
			if (mrocardrouteList != null) {
				for (Map<String, Object> mrocardroute : mrocardrouteList) {
					// Lines with errorinfo, no group or group 0 add no category here; in the
					// second pass only errorinfo excludes a line.
					if (mrocardroute.get("errorinfo") != null || mrocardroute.get("group") == null
							|| (Long) mrocardroute.get("group") == 0L) {
						continue;
					}
					workcategories.add((Long) mrocardroute.get("group"));
				}
			}
		}
		Set<Long> workCategorieIds = ProjectSpecServcieHelper.getWorkCategorieForName(workcategories);
		for (Map.Entry<String, Map<String, List<Map<String, Object>>>> entry : data.entrySet()) {
			Map<String, List<Map<String, Object>>> map = entry.getValue();
			List<Map<String, Object>> mrocardrouteList = map.get("mrocardroute");
			if (mrocardrouteList == null) {
				continue;
			}
			for (Map<String, Object> mrocardroute : mrocardrouteList) {
				if (mrocardroute.get("errorinfo") != null) {
					continue;
				}
				// A route counts as major only when largemajordesc is present and not an empty
				// string.
				Boolean majorflag = !ObjectUtils.isEmpty(mrocardroute.get("largemajordesc"))
						&& !"".equals(mrocardroute.get("largemajordesc"));
				//查出的专业类别下只保留有重大描述的工卡
				if (workCategorieIds.contains(mrocardroute.get("group")) && majorflag
						|| !workCategorieIds.contains(mrocardroute.get("group")) || isMajorflag) {
					// A route is kept when its category is not in the returned subset, when it is
					// in the subset and has a major description, or whenever isMajorflag is true.
					// Example: with isMajorflag false, a subset route without a description is
					// dropped.
					Map<String, Object> jcentryentity = new HashMap<>(5);
					jcentryentity.put("jobcard", entry.getKey());
					jcentryentity.put("majorflag", mrocardroute.get("majorflag"));
					jcentryentity.put("workcategories", mrocardroute.get("group"));
					jcentryentity.put("professiona", mrocardroute.get("maintrade"));
					jcentryentity.put("largemajordescs", mrocardroute.get("largemajordesc"));
					//拼接工卡经验描述
					List<Map<String, Object>> cardimpexperienceList = map.get("cardimpexperience");
					// Numbers the card's experience lines as 1、text, 2、text, each ending in CRLF;
					// lines without a describe value are skipped and do not use a number. Every
					// route of the same card gets the same text, and none is stored when the
					// builder is empty.
					StringBuilder describe = new StringBuilder();
					if (cardimpexperienceList != null && !cardimpexperienceList.isEmpty()) {
						int i = 1;
						for (Map<String, Object> cardimpexperience : cardimpexperienceList) {
							if (cardimpexperience.get("entryentity.describe") != null) {
								describe.append(i);
								describe.append("、");
								describe.append(cardimpexperience.get("entryentity.describe"));
								describe.append("\r\n");
								i = i + 1;
							}
						}
					}
					if (describe.length() > 0) {
						jcentryentity.put("describe", describe);
					}
					jcentryentityList.add(jcentryentity);
				}
			}
		}
		return jcentryentityList;
	}

	/**
	 * 将接口值设置于作业卡表体中
	 *
	 * @param jcentryentityList 作业卡表体值
	 * @param rowIndex          修改行号
	 */
	private void setJcEntryEntity(List<Map<String, Object>> jcentryentityList, int rowIndex,
			Map<Long, Map<String, Object>> mroOrderMap) {
		if (!jcentryentityList.isEmpty()) {
			// Groups the rows by work category so they can be written in the helper's display
			// order.
			Map<Long, List<Map<String, Object>>> jcentryentityListMap = new HashMap<>(12);
			Set<Long> workcategories = new HashSet<>(8);
			for (Map<String, Object> map : jcentryentityList) {
				workcategories.add((Long) map.get("workcategories"));
				List<Map<String, Object>> jcentryentitys = jcentryentityListMap.get((Long) map.get("workcategories"));
				if (jcentryentitys == null) {
					jcentryentitys = new ArrayList<>(8);
				}
				jcentryentitys.add(map);
				jcentryentityListMap.put((Long) map.get("workcategories"), jcentryentitys);
			}
			Map<String, Long> WorkCategorieMap = ProjectSpecServcieHelper.getWorkCategorieForId(workcategories);

			List<Map<String, Object>> jcentryentityListNew = new ArrayList<>(8);
			List<String> workCategorieShowOrder = ProjectSpecServcieHelper.getWorkCategorieShowOrder();
			// Categories follow the display order of names; each matched group is removed from the
			// map once added. Example: display order [X, Y] with rows in Y and Z gives the Y rows
			// first and then the Z rows.
			for (String workCategorie : workCategorieShowOrder) {
				if (WorkCategorieMap.get(workCategorie) != null) {
					jcentryentityListNew.addAll(jcentryentityListMap.get(WorkCategorieMap.get(workCategorie)));
					jcentryentityListMap.remove(WorkCategorieMap.get(workCategorie));
				}
			}
			// Categories not named in the display order are appended last in HashMap order, so
			// their relative order is not fixed.
			if (!jcentryentityListMap.isEmpty()) {
				for (Map.Entry<Long, List<Map<String, Object>>> entry : jcentryentityListMap.entrySet()) {
					jcentryentityListNew.addAll(entry.getValue());
				}
			}

			int jcEntryEntitySize = getModel().getEntryCurrentRowIndex("jcentryentity");
			//获取表体行数
			if (jcEntryEntitySize < 0) {
				jcEntryEntitySize = 0;
			}
			//批量创建新的行 batchCreateNewEntryRow(String entryKey, TableValueSetter tableValueSetter)
			getModel().beginInit();
			// The field list must stay in the same order as the values in addRow below;
			// largemajordescs is written to largemajordescs_tag.
			TableValueSetter vs = new TableValueSetter();
			vs.addField("jobcard", new Object[0]);
			vs.addField("majorflag", new Object[0]);
			vs.addField("workcategories", new Object[0]);
			vs.addField("professiona", new Object[0]);
			vs.addField("largemajordescs_tag", new Object[0]);
			vs.addField("describe", new Object[0]);
			vs.addField("mroorder", new Object[0]);
			vs.addField("entryresourcestatus", new Object[0]);
			for (int i = 0; i < jcentryentityListNew.size(); i++) {
				int size = jcEntryEntitySize + i;
				if (rowIndex >= 0) {
					// With an edited row, each item is written to that same row, so with several
					// items the row ends up holding the last item's values.
					size = rowIndex;
					getModel().setValue("jobcard", jcentryentityListNew.get(i).get("jobcard"), size);
					getModel().setValue("majorflag", jcentryentityListNew.get(i).get("majorflag"), size);
					getModel().setValue("workcategories", jcentryentityListNew.get(i).get("workcategories"), size);
					getModel().setValue("professiona", jcentryentityListNew.get(i).get("professiona"), size);
					getModel().setValue("largemajordescs_tag", jcentryentityListNew.get(i).get("largemajordescs"), size);
					getModel().setValue("describe", jcentryentityListNew.get(i).get("describe"), size);

					if (!mroOrderMap.isEmpty()) {
						if (mroOrderMap.get(Long.parseLong(jcentryentityListNew.get(i).get("jobcard").toString())) != null) {
							//设置工卡对应的工单
							getModel().setValue("mroorder", mroOrderMap.get(Long.parseLong(jcentryentityListNew.get(i).get("jobcard").toString())).get("billno"), size);
							//设置工卡对应的所需资源与机型支持情况
							getModel().setValue("entryresourcestatus", mroOrderMap.get(Long.parseLong(jcentryentityListNew.get(i).get("jobcard").toString())).get("entryresourcestatus"), size);
						}
					}
				} else {
					Object mroorder = null;
					Object entryresourcestatus = null;
					if (!mroOrderMap.isEmpty()) {
						if (mroOrderMap.get(Long.parseLong(jcentryentityListNew.get(i).get("jobcard").toString())) != null) {
							//设置工卡对应的工单
							mroorder = mroOrderMap.get(Long.parseLong(jcentryentityListNew.get(i).get("jobcard").toString())).get("billno");
							//设置工卡对应的所需资源与机型支持情况
							entryresourcestatus = mroOrderMap.get(Long.parseLong(jcentryentityListNew.get(i).get("jobcard").toString())).get("entryresourcestatus");
						}
					}
					// Appended rows get their order number and resource status in the same row,
					// taken from the order map when the card has an order and left null otherwise.
					vs.addRow(new Object[] { jcentryentityListNew.get(i).get("jobcard"), jcentryentityListNew.get(i).get("majorflag"),
							jcentryentityListNew.get(i).get("workcategories"), jcentryentityListNew.get(i).get("professiona"),
							jcentryentityListNew.get(i).get("largemajordescs"), jcentryentityListNew.get(i).get("describe"), mroorder, entryresourcestatus });
				}
			}
			AbstractFormDataModel model = (AbstractFormDataModel) getModel();
			// The appended rows are created in one batch call before endInit, after which
			// updateView redraws the grid.
			if (rowIndex < 0) {
				model.batchCreateNewEntryRow("jcentryentity", vs);
			}
			getModel().endInit();
			getView().updateView("jcentryentity");
		}
	}

	private void deliverydateChange(Date deliveryDate) {
		//计算按创建日期至今日期的时间段
		Date createDate = (Date) getModel().getValue("createtime");
		// Formats and reparses the create time to drop the time of day, then stores the absolute
		// gap to the delivery date in whole days, truncated. Example: a gap of 36 hours stores 1;
		// a parse failure leaves fixusetime unchanged.
		SimpleDateFormat sdf = new SimpleDateFormat("yyy-MM-dd");
		String s = sdf.format(createDate);
		try {
			Date createNewDate = sdf.parse(s);
			//计算之间的时间差
			Long time = Math.abs(createNewDate.getTime() - deliveryDate.getTime());
			getModel().setValue("fixusetime", Long.valueOf(time / 1000 / 60 / 60 / 24));
		} catch (ParseException e) {
		}
	}

	/**
	 * Copies engine type, equipment model and aircraft type from the chosen material record, or
	 * clears them; fixusetime is set to 0 when the record is cleared or has no delivery date.
	 */
	private void materialmtcinfoChange(Object oldObject, Object newObject, DynamicObject propertyValueCDDE, int rowIndex) {
		if (newObject == null) {
			getModel().setValue("enginetype", null);
			getModel().setValue("fixusetime", 0);
			getModel().setValue("mratype", null);
			getModel().setValue("engineequipmodel", null);
		} else {
			DynamicObject dy = (DynamicObject) newObject;
			if (dy.getDate("deliverydate") != null) {
				deliverydateChange(dy.getDate("deliverydate"));
			} else {
				getModel().setValue("fixusetime", 0);
			}
			if (dy.getDynamicObject("enginetype") == null) {
				getModel().setValue("enginetype", null);
			} else {
				getModel().setValue("enginetype", dy.getDynamicObject("enginetype"));
			}
			if (dy.getDynamicObject("engineequipmodel") == null) {
				getModel().setValue("engineequipmodel", null);
			} else {
				getModel().setValue("engineequipmodel", dy.getDynamicObject("engineequipmodel"));
			}
			if (dy.getDynamicObject("mratype") == null) {
				getModel().setValue("mratype", null);
			} else {
				getModel().setValue("mratype", dy.getDynamicObject("mratype"));
			}
		}
	}

	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		// Adds this plugin as the F7 select listener of each of these controls found on the form,
		// so beforeF7Select can filter or retitle their lookup lists; a missing control is
		// skipped.
		BasedataEdit contract = (BasedataEdit) this.getControl("contract");
		if (null != contract) {
			contract.addBeforeF7SelectListener(this);
		}
		BasedataEdit ctcontract = (BasedataEdit) this.getControl("ctcontract");
		if (null != ctcontract) {
			ctcontract.addBeforeF7SelectListener(this);
		}
		BasedataEdit mrocardroute = (BasedataEdit) this.getControl("mrocardroutes");
		if (null != mrocardroute) {
			mrocardroute.addBeforeF7SelectListener(this);
		}
		BasedataEdit jobcard = (BasedataEdit) this.getControl("jobcard");
		if (null != jobcard) {
			jobcard.addBeforeF7SelectListener(this);
		}
		BasedataEdit jobcardto = (BasedataEdit) this.getControl("jobcardto");
		if (null != jobcardto) {
			jobcardto.addBeforeF7SelectListener(this);
		}
		BasedataEdit jobcardma = (BasedataEdit) this.getControl("jobcardma");
		if (null != jobcardma) {
			jobcardma.addBeforeF7SelectListener(this);
		}
		// The resource plan field also gets the detail listener, which opens the plan form instead
		// of the default detail view.
		BasedataEdit fileEdit = (BasedataEdit) this.getView().getControl("resourceplan");
		if (null != fileEdit) {
			fileEdit.addBeforeF7ViewDetailListener(this::beforeF7ViewDetail);
			fileEdit.addBeforeF7SelectListener(this);
		}
		BasedataEdit projectEdit = (BasedataEdit) this.getView().getControl("project");
		if (null != projectEdit) {
			projectEdit.addBeforeF7SelectListener(this);
		}
	}

	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs e) {
		super.beforeDoOperation(e);
		FormOperate formOperate = (FormOperate) e.getSource();
		String operateKey = formOperate.getOperateKey();
		// Generating from a similar project needs a saved bill with a non-zero id, an org and at
		// least one project; each failed check shows an error and returns without opening
		// anything.
		if (StringUtils.equals(TBL_SIMILARPROJECT, operateKey)) {
			//打开新页面
			if (this.getModel().getValue("id") == null || Long.parseLong(this.getModel().getValue("id").toString()) == 0L) {
				this.getView().showErrorNotification(ResManager.loadKDString("请先保存数据，在点击按相似项目生成。",
						"ProjectSpecification_2", "mmc-pmpd-formplugin", new Object[0]));
				return;
			}
			if (this.getModel().getValue("org") == null) {
				this.getView().showErrorNotification(ResManager.loadKDString("项目组织为空，不允许点击按相似项目生成。",
						"ProjectSpecification_3", "mmc-pmpd-formplugin", new Object[0]));
				return;
			}
			if (this.getModel().getValue("project") == null
					|| ((DynamicObjectCollection) this.getModel().getValue("project")).size() == 0) {
				this.getView().showErrorNotification(ResManager.loadKDString("项目为空，不允许点击按相似项目生成。",
						"ProjectSpecification_22", "mmc-pmpd-formplugin", new Object[0]));
				return;
			}
			showBillFrom(ENTITY);
		} else if (StringUtils.equals(TBL_REBUILD, operateKey)) {
			// Rebuild and generate-by-project work only through this plugin's own methods; the
			// project check for generate-by-project mirrors the one above.
			rebuild();
		} else if (StringUtils.equals(TBL_GENERATEBYPROJECT, operateKey)) {
			if (this.getModel().getValue("project") == null
					|| ((DynamicObjectCollection) this.getModel().getValue("project")).size() == 0) {
				this.getView().showErrorNotification(ResManager.loadKDString("项目为空，不允许点击按项目生成。",
						"ProjectSpecification_23", "mmc-pmpd-formplugin", new Object[0]));
				return;
			}
			showBillList();
		} else if ("save".equals(operateKey) || "submit".equals(operateKey)) {
			// On save or submit the rich-text content is copied into richtexteditorap_data_tag so
			// that it is stored with the bill; beforeBindData puts it back in the editor.
			RichTextEditor edit = (RichTextEditor) this.getView().getControl("richtexteditorap");
			if (edit != null) {
				this.getModel().setValue("richtexteditorap_data_tag", edit.getText());
			}
		}
	}

	/**
	 * 打开项目列表进行选择
	 */
	private void showBillList() {
		// Opens the project lookup list as a 1000×500 modal, single select; the chosen row returns
		// through closedCallBack under the generatebyproject id.
		ListShowParameter showParameter = new ListShowParameter();
		showParameter.setFormId("pmpd_project_f7");
		showParameter.setBillFormId("pmpd_project");
		showParameter.setMultiSelect(false);
		showParameter.setShowTitle(false);
		showParameter.setShowFrequent(true);

		StyleCss styleCss = new StyleCss();
		styleCss.setHeight("500");
		styleCss.setWidth("1000");
		showParameter.getOpenStyle().setInlineStyleCss(styleCss);
		showParameter.getOpenStyle().setShowType(ShowType.Modal);
		showParameter.setStatus(OperationStatus.EDIT);
		showParameter.setF7Style(1);
		showParameter.setLookUp(true);
		showParameter.setCloseCallBack(new CloseCallBack(this, TBL_GENERATEBYPROJECT));
		this.getView().showForm(showParameter);
	}

	/**
	 * 按当前项目重新带出数据
	 */
	private void rebuild() {
		// Clears and then refills everything derived from the current projects by running the
		// project handler twice: first with an empty new value, which blanks the header fields,
		// then with the projects as the new value.
		DynamicObjectCollection project = (DynamicObjectCollection) getModel().getValue("project");
		if (project != null) {
			projectChange(project, null, null, 0);
			projectChange(null, project, null, 0);
		}
	}

	private void showBillFrom(String formId) {
		if (StringUtils.isBlank(formId)) {
			return;
		}
		// Passes the org id, this bill's entity number and id to the similar-project form; the
		// returned data comes back under the similarproject action id. The org must be present, as
		// checked before this call.
		AbstractFormDataModel dataModel = (AbstractFormDataModel) getModel();
		DynamicObject org = (DynamicObject) dataModel.getValue("org");
		FormShowParameter showParameter = new FormShowParameter();
		showParameter.setFormId(formId);
		showParameter.getOpenStyle().setShowType(ShowType.Modal);
		showParameter.setStatus(OperationStatus.EDIT);
		showParameter.setCustomParam("projectorg", org.getPkValue().toString());
		showParameter.setCustomParam("entitynumber", "pmpd_project_spec");
		showParameter.setCustomParam("sourceid", getModel().getValue("id"));
		showParameter.setCloseCallBack(new CloseCallBack(this, TBL_SIMILARPROJECT));
		this.getView().showForm(showParameter);
	}

	@Override
	public void closedCallBack(ClosedCallBackEvent e) {
		super.closedCallBack(e);
		//将返回的项目
		if (StringUtils.equals(TBL_SIMILARPROJECT, e.getActionId())) {
			// The similar-project form returns a map whose similarProject entry is a JSON string
			// of project id lists.
			Map<String, String> result = (Map<String, String>) e.getReturnData();
			if (null == result) {
				return;
			}
			similarProjectToProjectSpec(result);
		} else if (StringUtils.equals(TBL_GENERATEBYPROJECT, e.getActionId())) {
			ListSelectedRowCollection result = (ListSelectedRowCollection) e.getReturnData();
			if (null == result) {
				return;
			}
			// Only the first selected primary key is used, matching the single select set in
			// showBillList.
			generateNewProjectSpec(result.getPrimaryKeyValues()[0].toString());
		}
	}

	/**
	 * 按项目生成将值带入到新单据中
	 */
	private void generateNewProjectSpec(String project) {
		// Copies the specification already made for the given project into this bill; when none is
		// found nothing changes.
		DynamicObject projectSpecDyn = getProjectSpecForProject(project);
		if (projectSpecDyn == null) {
			return;
		}
		List<String> entryNameList = new ArrayList<>(1);
		entryNameList.add("jcentryentity");
		entryNameList.add("maentryentity");
		entryNameList.add("toentryentity");
		entryNameList.add("pkgentryentity");

		// Fields named here are kept from the current bill rather than copied, so the new bill
		// keeps its own identity, org and project-derived header values.
		List<String> noSetFiledList = new ArrayList<>(3);
		noSetFiledList.add("id");//主键
		noSetFiledList.add("billtype");//单据类型
		noSetFiledList.add("billno");//单据编号
		noSetFiledList.add("billstatus");//单据状态
		noSetFiledList.add("creator");//创建人
		noSetFiledList.add("creator_id");//创建人
		noSetFiledList.add("createtime");//创建时间
		noSetFiledList.add("modifier");//修改人
		noSetFiledList.add("modifier_id");//修改人
		noSetFiledList.add("modifytime");//修改时间
		noSetFiledList.add("auditor");//审核人
		noSetFiledList.add("auditor_id");//审核人
		noSetFiledList.add("auditdate");//审核日期
		noSetFiledList.add("org");//项目组织
		noSetFiledList.add("org_id");//项目组织
		noSetFiledList.add("project");//项目
		noSetFiledList.add("expstartdate");//预计开始日期
		noSetFiledList.add("expfinshdate");//预计完成日期
		noSetFiledList.add("estperiod");//工期
		noSetFiledList.add("resourceplan");//物料需求计划
		noSetFiledList.add("seq");//序号
		noSetFiledList.add("workpackid");//工包
		noSetFiledList.add("workpacknumber");//工包编号
		noSetFiledList.add("customer");//客户
		noSetFiledList.add("contract");//合同
		noSetFiledList.add("materialmtcinfo");//物料号
		noSetFiledList.add("mratype");//机型
		noSetFiledList.add("maintenequipmodel");//维修项目机型
		noSetFiledList.add("engineequipmodel");//发动机型号
		noSetFiledList.add("fixusetime");//使用时间（天）
		noSetFiledList.add("newworkcenter");//工作中心
		noSetFiledList.add("workscopeins");//工作范围
		noSetFiledList.add("checktype");//检查类别
		noSetFiledList.add("newplanroom");//计划机
		// All three initProject flags stay set while the copy writes card fields, so the copied
		// card values do not call the work-card service row by row.
		getPageCache().put("initProjectJc", "1");
		getPageCache().put("initProjectTo", "1");
		getPageCache().put("initProjectMa", "1");
		FiledSetUtil.setNewDynamicObjectData(projectSpecDyn, this.getModel(), this.getView(), entryNameList, null, noSetFiledList);
		// The copied tag holds the source's rich-text content and is put into the editor control.
		RichTextEditor edit = (RichTextEditor) this.getView().getControl("richtexteditorap");
		edit.setText((String) getModel().getValue("richtexteditorap_data_tag"));
		//移除初始化标识
		getPageCache().remove("initProjectJc");
		getPageCache().remove("initProjectTo");
		getPageCache().remove("initProjectMa");
		// Copied entries are pruned against the cards of this bill's own workpacks: with no
		// workpack, or workpacks without cards, all four entries are emptied; otherwise rows whose
		// cards fall outside them are removed.
		String workpackid = (String) getModel().getValue("workpackid");
		if (workpackid != null && workpackid.length() > 0) {
			//判断生成过来的表体上的任务单是否在此工卡上
			Set<Long> jobCardSet = ProjectSpecServcieHelper.getJobCardToWorkpack(getJobCardSet(workpackid)).keySet();
			if (jobCardSet.isEmpty()) {
				deleteEntryAllRow("jcentryentity");
				deleteEntryAllRow("maentryentity");
				deleteEntryAllRow("toentryentity");
				deleteEntryAllRow("pkgentryentity");
			} else {
				compareJobcard("jcentryentity", "jobcard", jobCardSet);
				compareJobcard("maentryentity", "jobcardma", jobCardSet);
				compareJobcard("toentryentity", "jobcardto", jobCardSet);
				compareJobcard("pkgentryentity", "mrocardroutes", jobCardSet);
			}
		} else {
			deleteEntryAllRow("jcentryentity");
			deleteEntryAllRow("maentryentity");
			deleteEntryAllRow("toentryentity");
			deleteEntryAllRow("pkgentryentity");
		}
		// The card selection on each package row is cleared after pruning, so only the planning
		// area is kept from the copy.
		int pkgEntryEntitySize = getModel().getEntryRowCount("pkgentryentity");
		for (int i = 0; i < pkgEntryEntitySize; i++) {
			getModel().setValue("mrocardroutes", null, i);
		}
	}

	private void compareJobcard(String entry, String pro, Set<Long> jobCardSet) {
		// Works on single or multi-select card fields. A single value outside the card set marks
		// the row; a multi value keeps only its cards inside the set and marks the row when none
		// remain. A row whose field is empty matches neither check and stays.
		int size = getModel().getEntryRowCount(entry);
		if (size == 0) {
			return;
		}
		List<Integer> list = new ArrayList<>(size);
		for (int i = 0; i < size; i++) {
			if (getModel().getValue(pro, i) instanceof DynamicObject) {
				DynamicObject dyn = (DynamicObject) getModel().getValue(pro, i);
				if (dyn == null || !jobCardSet.contains(dyn.getLong("id"))) {
					list.add(i);
				}
			} else if (getModel().getValue(pro, i) instanceof DynamicObjectCollection) {
				DynamicObjectCollection dyn = (DynamicObjectCollection) getModel().getValue(pro, i);
				List<Object> joblist = new ArrayList<>(dyn.size());
				for (DynamicObject job : dyn) {
					if (jobCardSet.contains(job.getLong("fbasedataid.id"))) {
						joblist.add(job.getLong("fbasedataid.id"));
					}
				}
				if (joblist.isEmpty()) {
					list.add(i);
				} else {
					getModel().setValue(pro, joblist.toArray(), i);
				}
			}
		}
		// Marked rows are deleted in one call, so removing a row does not shift the indexes of the
		// rows still to be deleted. Example: cards [A, B, C] with set {A, C} delete row 1.
		if (!list.isEmpty()) {
			int[] line = new int[list.size()];
			for (int i = 0; i < list.size(); i++) {
				line[i] = list.get(i);
			}
			getModel().deleteEntryRows(entry, line);
		}
	}

	/**
	 * 选择项目的值放置到项目规格书的项目中 项目仅在相似项目生成时选择
	 *
	 * @param result 返回项目的值
	 */
	private void similarProjectToProjectSpec(Map<String, String> result) {
		//不进行空值判断 上侧已存在此代码
		String similarProject = result.get("similarProject");
		// The JSON object maps each key to a list of project ids; for each non-empty list only the
		// first project is used to copy a specification.
		Map<String, List<String>> similarProject1 = (Map<String, List<String>>) SerializationUtils.fromJsonString(similarProject, Map.class);
		for (Map.Entry<String, List<String>> stringSetEntry : similarProject1.entrySet()) {
			List<String> projectIds = stringSetEntry.getValue();
			if (projectIds == null || projectIds.isEmpty()) {
				continue;
			}
			generateNewProjectSpec(projectIds.get(0));
		}
	}

	/**
	 * 通过项目ID查询其对应的规格书是否已存在
	 *
	 * @param project 项目ID
	 * @return 规格书信息
	 */
	private DynamicObject getProjectSpecForProject(String project) {
		// 通过选择的值去查询项目规格书
		DynamicObject[] dy1 = BusinessDataServiceHelper.load("pmpd_project_spec", "id,billno,project.id", new QFilter[] {});
		// Loads every specification with its project rows and remembers the id of one whose
		// project row matches; the inner break stops only that bill's scan, so with several
		// matches the last bill read wins.
		Long id = 0L;
		for (DynamicObject dynamicObject : dy1) {
			DynamicObjectCollection d = dynamicObject.getDynamicObjectCollection("project");
			for (DynamicObject dynamicObject2 : d) {
				if (dynamicObject2.get(2).toString().equals(project)) {
					id = (Long) dynamicObject.get(0);
					break;
				}
			}
		}
		// When no specification matched, id stays 0 and the query looks for a bill with id 0.
		QFilter idFilter = new QFilter("id", "=", id);
		DynamicObject dy = BusinessDataServiceHelper.loadSingle("pmpd_project_spec", "id,billno", new QFilter[] { idFilter });
		if (dy == null) {
			return null;
		}
		MainEntityType mainEntityType = EntityMetadataCache.getDataEntityType("pmpd_project_spec");
		// The match is reloaded by primary key with its full entity type so every field and entry
		// is available for copying.
		return BusinessDataServiceHelper.loadSingle(dy.get(0), mainEntityType);
	}

	private void projectChange(Object oldObject, Object newObject, DynamicObject propertyValueCDDE, int rowIndex) {
		// An empty project selection clears every header field derived from projects and stops;
		// the resource plan and entries are not touched here.
		DynamicObjectCollection ob = (DynamicObjectCollection) newObject;
		if (ob == null || ob.isEmpty()) {
			getModel().setValue("expstartdate", null);
			getModel().setValue("expfinshdate", null);
			getModel().setValue("estperiod", null);
			getModel().setValue("customer", null);
			getModel().setValue("contract", null);
			getModel().setValue("workpackid", null);
			getModel().setValue("workpacknumber", null);
			getModel().setValue("materialmtcinfo", null);
			getModel().setValue("newworkcenter", null);
			getModel().setValue("checktype", null);
			getModel().setValue("workscopeins", null);
			getModel().setValue("newplanroom", null);
			getModel().setValue("maintenequipmodel", null);
			return;
		}
		DynamicObjectCollection dyObjs = (DynamicObjectCollection) newObject;
		if (dyObjs == null || dyObjs.isEmpty()) {
			return;
		}
		Set<Long> ids = new HashSet<>(8);
		for (DynamicObject dynamicObject : dyObjs) {
			ids.add(dynamicObject.getLong("fbasedataid.id"));
		}
		//通过项目与物料需求计划进行关联
		// 1.获取到相应资源计划
		String projectResoucePlanLock = getView().getPageCache().get("projectresouceplanlock");
		// Unless the resource-plan handler already holds the lock, the plan is set from the
		// projects, but only when exactly one plan links to them; zero or several plans clear the
		// field.
		Boolean bool = false;
		if (!"1".equals(projectResoucePlanLock)) {
			//先置一个锁标识，防止程序二次加载
			getView().getPageCache().put("projectresouceplanlock", "1");
			bool = true;
			//2.查询物料需求计划是否满足
			Set<Long> resourcePlanIds = ProjectSpecServcieHelper.getresoucePlanToProject(ids);
			if (resourcePlanIds.isEmpty() || resourcePlanIds.size() != 1) {
				//3.当未获取清除
				getModel().setValue("resourceplan", null);
			} else {
				//4.当只获取一条数据时 进行赋值
				getModel().setValue("resourceplan", resourcePlanIds.iterator().next());
			}
		}
		// Dates, period, customer, model, material, work center, scope, check type and planned
		// aircraft come only from the first selected project, while contracts and workpacks cover
		// all of them.
		getModel().setValue("expstartdate", dyObjs.get(0).getDate("fbasedataid.expstartdate"));
		getModel().setValue("expfinshdate", dyObjs.get(0).getDate("fbasedataid.expfinshdate"));
		getModel().setValue("estperiod", dyObjs.get(0).getBigDecimal("fbasedataid.estperiod"));
		if (dyObjs.get(0).get("fbasedataid.customer") == null) {
			getModel().setValue("customer", null);
		} else {
			getModel().setValue("customer", dyObjs.get(0).getDynamicObject("fbasedataid.customer"));
		}
		//合同列带出来 此处的合同需要对应在合同表体上 根据查询的集合进行插入
		setContract(dyObjs);
		//所选项目机型
		if (dyObjs.get(0).get("fbasedataid.engineequipmodel.id") == null) {
			getModel().setValue("maintenequipmodel", null);
		} else {
			getModel().setValue("maintenequipmodel", dyObjs.get(0).getLong("fbasedataid.engineequipmodel.id"));
		}
		//项目物料号
		if (dyObjs.get(0).get("fbasedataid.devices") == null) {
			getModel().setValue("materialmtcinfo", null);
		} else {
			getModel().setValue("materialmtcinfo", dyObjs.get(0).getDynamicObject("fbasedataid.devices"));
		}

		// The work center is written only when the helper returns a non-empty id; otherwise the
		// earlier value stays.
		DynamicObject project = (DynamicObject) dyObjs.get(0).get("fbasedataid");
		if (project != null) {
			//通过项目获取工作中心
			Long workCenterId = getWorkCenterByProjectId(project.getPkValue());
			if (!ObjectUtils.isEmpty(workCenterId)) {
				getModel().setValue("newworkcenter", workCenterId);
			}
		}

		//项目工作范围
		if (dyObjs.get(0).get("fbasedataid.workscope") == null) {
			getModel().setValue("workscopeins", null);
		} else {
			getModel().setValue("workscopeins", dyObjs.get(0).getDynamicObject("fbasedataid.workscope"));
		}
		//检查类别
		if (dyObjs.get(0).get("fbasedataid.fixlevel") == null) {
			getModel().setValue("checktype", null);
		} else {
			getModel().setValue("checktype", dyObjs.get(0).getDynamicObject("fbasedataid.fixlevel"));
		}
		//计划机
		if (dyObjs.get(0).get("fbasedataid.planroom") == null) {
			getModel().setValue("newplanroom", null);
		} else {
			getModel().setValue("newplanroom", dyObjs.get(0).getDynamicObject("fbasedataid.planroom"));
		}
		//获取项目下的工包
		Map<Long, Long> workpackMap = ProjectSpecServcieHelper.getWorkpack(ids);
		// Builds the comma-separated workpack ids and names for all projects. Example: workpacks
		// 11 and 12 give workpackid "11,12" after the trailing comma is removed.
		if (!workpackMap.isEmpty()) {
			StringBuilder idSB = new StringBuilder();
			StringBuilder numberSB = new StringBuilder();
			Set<Long> manageIds = new HashSet<>(workpackMap.size());
			for (Map.Entry<Long, Long> workpackEntry : workpackMap.entrySet()) {
				idSB.append(workpackEntry.getKey());
				idSB.append(",");
				// Workpacks with a null or zero manage id add their id but no name lookup.
				if (workpackEntry.getValue() == null || workpackEntry.getValue() == 0L) {
					continue;
				}
				manageIds.add(workpackEntry.getValue());
			}
			// Empty names are left out of workpacknumber, which is written only when at least one
			// name remains.
			Set<String> names = ProjectSpecServcieHelper.getCustomerWorkpackToName(manageIds);
			for (String name : names) {
				if (name.isEmpty()) {
					continue;
				}
				numberSB.append(name);
				numberSB.append(",");
			}
			if (idSB.length() > 0) {
				;
			}
			getModel().setValue("workpackid", idSB.substring(0, idSB.length() - 1));
			if (numberSB.length() > 0) {
				getModel().setValue("workpacknumber", numberSB.substring(0, numberSB.length() - 1));
			}
		} else {
			getModel().setValue("workpackid", null);
			getModel().setValue("workpacknumber", null);
		}
		// Only the call that took the lock removes it, so a nested call from the resource-plan
		// handler leaves the outer lock in place.
		if (bool) {
			//剔除锁标识
			getView().getPageCache().remove("projectresouceplanlock");
		}
	}

	/**
	 * 通过项目ID获取工作中心,根据实际情况现在获取是否存在工作中心如果存在则写入
	 *
	 * @param pkValue 项目ID
	 * @return 项目中工作中Id
	 */
	private Long getWorkCenterByProjectId(Object pkValue) {
		// Returns 0 when the project record is not found, otherwise the work center id read from
		// it.
		QFilter[] qFilters = new QFilter("id", "=", pkValue).toArray();
		DynamicObject dObj = QueryServiceHelper.queryOne("pmpd_project", "workcenter.id", qFilters);
		if (dObj == null) {
			return 0L;
		}
		return dObj.getLong("workcenter.id");
	}

	/**
	 * 将合同信息添加至合同列中
	 *
	 * @param dyObjs 项目Id
	 */
	private void setContract(DynamicObjectCollection dyObjs) {
		// Rebuilds the contract entry from scratch: distinct sales contract ids from every
		// selected project's contract rows, one row each, in HashSet iteration order.
		deleteEntryAllRow("contractentryentity");
		Set<Long> ids = new HashSet<>(8);
		for (DynamicObject dynobj : dyObjs) {
			if (dynobj.get("fbasedataid.entryentity") != null && dynobj.getDynamicObjectCollection("fbasedataid.entryentity").size() > 0) {
				DynamicObjectCollection contractEntity = dynobj.getDynamicObjectCollection("fbasedataid.entryentity");
				for (DynamicObject contract : contractEntity) {
					ids.add(contract.getLong("saleconstract"));
				}
			}
		}
		if (!ids.isEmpty()) {
			//是否批量新增
			getModel().batchCreateNewEntryRow("contractentryentity", ids.size());
			int i = 0;
			for (Long id : ids) {
				getModel().setValue("ctcontract", id, i);
				i = i + 1;
			}
		}
	}

	@Override
	public void beforeF7Select(BeforeF7SelectEvent evt) {
		// Contract lists get the sales contract caption; card lists are narrowed to the cards of
		// this bill's workpacks; the project list is narrowed to the projects of the chosen
		// resource plan.
		Control con = (Control) evt.getSource();
		String key = con.getKey();
		List<QFilter> qfilters = new ArrayList<>();
		ListShowParameter listShowParameter = (ListShowParameter) evt.getFormShowParameter();
		if (StringUtils.equalsIgnoreCase(key, "contract") || StringUtils.equalsIgnoreCase(key, "ctcontract")) {
			FormShowParameter f = evt.getFormShowParameter();
			f.setCaption(ResManager.loadKDString("销售合同",
					"ProjectSpecification_0", "mmc-pmpd-formplugin", new Object[0]));
			evt.setFormShowParameter(f);
		} else if (StringUtils.equalsIgnoreCase(key, "mrocardroutes")) {
			removeUnMainWork(qfilters);
		} else if (StringUtils.equalsIgnoreCase(key, "jobcard")) {
			jobcardF7(qfilters, "jcentryentity", key);
		} else if (StringUtils.equalsIgnoreCase(key, "jobcardto")) {
			jobcardF7(qfilters, "toentryentity", key);
		} else if (StringUtils.equalsIgnoreCase(key, "jobcardma")) {
			jobcardF7(qfilters, "maentryentity", key);
		} else if (StringUtils.equalsIgnoreCase(key, "project")) {
			//应该以物料需求计划为主
			projectF7(qfilters, key);
		} else if (StringUtils.equalsIgnoreCase(key, "resourceplan")) {
			// For the resource plan the list filters are replaced, not extended, with a non-zero
			// overdevice condition and the shared resource-plan condition.
			ListShowParameter formShowParameter = (ListShowParameter) evt.getFormShowParameter();
			List qFilters = new ArrayList();
			QFilter resourcePlanFilterConditon = CommonFilterConditionUtil.getResourcePlanFilterConditon();
			QFilter qFilter = new QFilter("overdevice", "!=", 0);
			qFilters.add(qFilter);
			qFilters.add(resourcePlanFilterConditon);
			formShowParameter.getListFilterParameter().setQFilters(qFilters);
		}
		// Filters gathered by the other branches are appended to the filters the list already has.
		if (!qfilters.isEmpty()) {
			listShowParameter.getListFilterParameter().getQFilters().addAll(qfilters);
		}
	}

	/**
	 * 按物料需求计划过滤可选项目
	 */
	private void projectF7(List<QFilter> qfilters, String key) {
		//获取物料需求计划Id
		DynamicObject resourceplan = (DynamicObject) getModel().getValue("resourceplan");
		// With no resource plan chosen, every project stays selectable.
		if (resourceplan != null) {
			Long resourceplanId = resourceplan.getLong("id");
			//查询对应ID
			List<Long> ids = ProjectSpecServcieHelper.getProjectToresoucePlan(resourceplanId);
			QFilter qFilter = new QFilter("id", "in", ids);
			qfilters.add(qFilter);
		}
	}

	private void removeUnMainWork(List<QFilter> qfilters) {
		// Only cards the helper marks as important work within this bill's workpacks are offered;
		// with no workpack the card set passed in is empty.
		String workPackId = (String) getModel().getValue("workpackid");
		Set<Long> workPacks = workPackId == null ? new HashSet<>(8) : getJobCardSet(workPackId);
		//查找是否包含大修工包内的作业标识
		Set<Long> showCards = ProjectSpecServcieHelper.getJobCardToWorkpackByImportWorkMark(workPacks);
		QFilter qFilter = new QFilter("id", "in", showCards);
		qfilters.add(qFilter);
	}

	private void jobcardF7(List<QFilter> qfilters, String entryEntity, String key) {
		String workpackid = (String) getModel().getValue("workpackid");
		// Restricts the card lookup to cards found in the current workpacks, whichever of the
		// three card entries is being edited.
		if (workpackid != null && workpackid.length() > 0) {

			Set<Long> jobCardSet = ProjectSpecServcieHelper.getJobCardToWorkpack(getJobCardSet(workpackid)).keySet();
			QFilter qFilter = new QFilter("id", "in", jobCardSet);
			qfilters.add(qFilter);
		} else {
			QFilter qFilter = new QFilter("id", "in", null);
			qfilters.add(qFilter);
		}
	}

	@Override
	public void beforeBindData(EventObject e) {
		super.beforeBindData(e);
		// Restores the rich-text editor from the stored tag when the bill is bound, and keeps the
		// bill type read-only.
		String richtexteditorap = (String) getModel().getValue("richtexteditorap_data_tag");
		if (richtexteditorap != null) {
			RichTextEditor edit = (RichTextEditor) this.getView().getControl("richtexteditorap");
			edit.setText(richtexteditorap);
		}
		getView().setEnable(Boolean.FALSE, "billtype");
	}

	private void deleteEntryAllRow(String entryEntity) {
		// Deletes rows 0 to n-1 in one call; an empty entry is left as is.
		int size = getModel().getEntryRowCount(entryEntity);
		if (size == 0) {
			return;
		}
		int[] line = new int[size];
		for (int i = 0; i < size; i++) {
			line[i] = i;
		}
		getModel().deleteEntryRows(entryEntity, line);
	}

	@Override
	public void afterDoOperation(AfterDoOperationEventArgs e) {
		super.afterDoOperation(e);
		// Tasks are created only after the createmaintask operation has run.
		if ("createmaintask".equals(e.getOperateKey())) {
			createmaintask();
		}
	}

	/**
	 * 生成主计划
	 */
	private void createmaintask() {
		// Collects distinct planning areas from the package rows, keyed by id, so an area on
		// several rows yields one task per project; rows without an area or with id 0 are skipped,
		// and with no area nothing is created.
		DynamicObjectCollection dynColl = (DynamicObjectCollection) getModel().getValue("pkgentryentity");
		if (dynColl.size() > 0) {
			//获取计划区域 以计划区域进行拆分
			Map<Long, Object> planAreaMap = new HashMap<>(dynColl.size());
			for (DynamicObject dyn : dynColl) {
				DynamicObject planarea = dyn.getDynamicObject("newplanningarea");
				if (planarea == null || planarea.getLong("id") == 0) {
					continue;
				}
				planAreaMap.put(planarea.getLong("id"), planarea);

			}
			if (planAreaMap.isEmpty()) {
				return;
			}
			DynamicObject org = (DynamicObject) getModel().getValue("org");
			Date date = new Date();
			List<DynamicObject> list = new ArrayList<>(planAreaMap.size());
			MainEntityType entityType = MetadataServiceHelper.getDataEntityType("pmts_task");
			DynamicObjectCollection projects = (DynamicObjectCollection) getModel().getValue("project");
			// Creates one task per project and planning area, with a fresh batch of numbers and
			// ids per project. Example: two projects and three areas give six tasks from two
			// batches of three.
			for (DynamicObject project : projects) {
				//批量获取编码
				String[] code = CodeRuleServiceHelper.getBatchNumber("pmts_task", new DynamicObject(EntityMetadataCache.getDataEntityType("pmts_task")), String.valueOf(org.getLong("id")), planAreaMap.size());
				long[] ids = ID.genLongIds(planAreaMap.size());
				int i = 0;
				for (Map.Entry<Long, Object> entry : planAreaMap.entrySet()) {
					DynamicObject planarea = (DynamicObject) entry.getValue();
					DynamicObject task = new DynamicObject(entityType);

					task.set("id", ids[i]);
					// When the code rule returns no numbers, the task number falls back to a
					// generated string id; masterid repeats the task id.
					if (code.length == 0) {
						task.set("number", ID.genStringId());
					} else {
						task.set("number", code[i]);
					}
					//任务名称需要通过计划区域以及项目
					task.set("projectnum", project.getDynamicObject("fbasedataid"));
					task.set("status", 'A');
					task.set("enable", 1);
					task.set("createorg", org);
					task.set("org", org);
					task.set("useorg", org);
					task.set("scheduletype", "1");
					task.set("timeunit", "1");
					task.set("durationunit", 1394029198330301440L);
					task.set("createtime", date);
					task.set("creator", BusinessDataServiceHelper.loadSingle(RequestContext.get().getCurrUserId(), "bos_user"));
					task.set("taskstatus", "1");
					task.set("executestatus", "1");
					task.set("ctrlstrategy", 5);
					task.set("masterid", ids[i]);
					task.set("plantype", BusinessDataServiceHelper.loadSingle(1437660575319473152L, "fmm_plantype"));
					task.set("name", planarea.getString("name"));
					task.set("planarea", planarea);
					list.add(task);
					i = i + 1;
				}
			}
			// The tasks are saved first, then passed through the base-data add-new handler and the
			// order-number helper, and only then is success reported.
			if (!list.isEmpty()) {
				SaveServiceHelper.save(list.toArray(new DynamicObject[0]));
				BaseDataServiceHelper.baseDataAddnewHandler(list.toArray(new DynamicObject[0]));
				PmtsTaskValueHelper.setTaskOrderNo(list);
				getView().showSuccessNotification(ResManager.loadKDString("生成主计划成功。",
						"ProjectSpecification_8", "mmc-pmpd-formplugin", new Object[0]));
			}
		}
	}

}
