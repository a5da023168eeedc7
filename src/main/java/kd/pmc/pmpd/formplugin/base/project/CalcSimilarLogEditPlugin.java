/*
 * Tracks a similar-project calculation log whose entry rows each carry a scheduled task id. When
 * the form binds, and then on each progress-bar tick, it queries every task, writes that task's
 * status, cost and result record back onto its row, and turns the share of finished tasks into a
 * percentage. Once every task has ended, it stamps the end time and total cost, moves the status
 * from A to B, saves the log and builds the result entry from database queries. A hyperlink on a
 * row's result opens that result record, and the stop button halts unfinished tasks and marks the
 * log D.
 */
package kd.pmc.pmpd.formplugin.base.project;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.EventObject;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import kd.bos.algo.Algo;
import kd.bos.algo.AlgoContext;
import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.base.BaseShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.ProgressBar;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.ProgressEvent;
import kd.bos.form.control.events.ProgresssListener;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.mvc.list.ListView;
import kd.bos.schedule.api.TaskInfo;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.schedule.ScheduleServiceHelper;
import kd.pmc.pmps.business.task.helper.SmlarProjRecsHelper;
import kd.pmc.pmps.business.task.model.TaskRunTimeInfo;

public class CalcSimilarLogEditPlugin extends AbstractFormPlugin implements ProgresssListener,HyperLinkClickListener {

	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		// The progress listener makes the bar call onProgress on each tick, which is what keeps
		// the rows refreshing after the first pass.
		ProgressBar progressbar = getControl("progressbarap");
        // 进度值变化 监听器
        progressbar.addProgressListener(this);
        EntryGrid entryControl = (EntryGrid) getView().getControl("entry");
        entryControl.addHyperClickListener(this);
        // 监听菜单项单击事件
        this.addItemClickListeners("tbmain");
	}
	
	@Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // 启动进度条
        ProgressBar bar = getView().getControl("progressbarap");
        // The first refresh passes the bar and no event, so updateProcessBar writes the percent
        // straight to the bar; later ticks pass only the event.
        bar.start();
        this.updateProcessBar(bar, null);
    }

	/**
	 * Builds result rows from the similar-project records of completed entries, joined back to the
	 * log entry that produced each record so the entry's bill number can be shown with the
	 * project.
	 */
	private void updateResult() {
		AbstractFormDataModel dataModel = (AbstractFormDataModel) this.getModel();
		// Every path below, including the early return, must reach endInit so the model leaves
		// init mode.
		dataModel.beginInit();
		DynamicObjectCollection logEntrys = dataModel.getEntryEntity("entry");
		Set<Long> longEntryIds = new HashSet<>(logEntrys.size());
		Set<Long> entryIds = new HashSet<>(logEntrys.size());
		for (DynamicObject logEntry : logEntrys) {
			// A missing status becomes the text "null", which can never match B.
			String itemstatus = logEntry.get("itemstatus") == null ? "null" : logEntry.get("itemstatus").toString();
			String caclDetialId = logEntry.getString("calresultid");
			if (StringUtils.isEmpty(caclDetialId)) {
				continue;
			}
			// An entry with no primary key is recorded as id 0.
			Long entryId = logEntry.getPkValue() == null ? 0 : Long.parseLong(logEntry.getPkValue().toString());
			entryIds.add(entryId);
			// Every entry that has a result id goes into entryIds, but only completed (B) entries
			// add their result id to longEntryIds.
			if (!"B".equals(itemstatus)) {
				continue;
			} else {
				Long detialId = Long.parseLong(caclDetialId);
				longEntryIds.add(detialId);
			}
		}
		// Without both id sets there is nothing to join, so no result rows are created.
		if (entryIds.isEmpty() || longEntryIds.isEmpty()) {
			dataModel.endInit();
			return;
		}
		try (AlgoContext context = Algo.newContext()) {
			// 按运算结果明细批量生成结果分录
			TableValueSetter vs = new TableValueSetter();
			vs.addField("id");
			vs.addField("entityno");
			vs.addField("project");
			SqlBuilder sql = new SqlBuilder();
			sql.append("select fentryid,fbillno,fcalresultid from t_pmpd_calcsplogentry where", new Object[0]).appendIn("fentryid", new ArrayList<>(entryIds));
			DataSet dsEntry = DB.queryDataSet(this.getClass().getName(), DBRoute.of("pmc"), sql);
			// The result id is cast to Long so that it can be matched against the numeric fid of
			// the similar-project table in the join below.
			dsEntry = dsEntry.select("fentryid,fbillno,Cast(fcalresultid as Long) fcalresultid");
			sql = new SqlBuilder();
			sql.append("select fid,fprojectid from T_PMPD_SMLARPROJECT where", new Object[0]).appendIn("fid", new ArrayList<>(longEntryIds));
			DataSet dsSimilar = DB.queryDataSet(this.getClass().getName(), DBRoute.of("pmc"), sql);
			// The left join keeps every similar-project record even when no log entry points at
			// it, in which case fbillno is null.
			dsSimilar = dsSimilar.leftJoin(dsEntry)
													.on("fid", "fcalresultid")
													.select(new String[] { "fid", "fprojectid" }, new String[] { "fbillno" })
													.finish();
			Iterator<Row> iterator = dsSimilar.iterator();
			while (iterator.hasNext()) {
				Row row = iterator.next();
				vs.addRow(new Object[] { row.get("fid"), row.get("fbillno"), row.get("fprojectid") });
			}
			// Each row becomes one result entry whose id, entity number and project come from fid,
			// fbillno and fprojectid.
			dataModel.batchCreateNewEntryRow("resultentry", vs);
		}
		dataModel.endInit();
		getView().updateView("resultentry");
	}
	
	/**
	 * Exactly one of bar and e is expected to be non-null: bar on the first call after binding,
	 * and e on each listener tick.
	 */
	private void updateProcessBar(ProgressBar bar, ProgressEvent e) {
		IFormView fromView = this.getView().getParentView();
		boolean islistView = fromView instanceof ListView ? true : false;
		DynamicObjectCollection logEntrys = this.getModel().getEntryEntity("entry");
		// With no entries the bar is pushed to 100 at once and nothing is saved.
		if (logEntrys.isEmpty()) {
			getView().showErrorNotification(ResManager.loadKDString("当前无可运算项目。", "CalcSimilarLogEditPlugin_0", "mmc-pmpd-formplugin", new Object[0]));
			if (bar != null) {
				bar.setPercent(100);
			} else {
				e.setProgress(100);
			}
			return;
		}
		// Every entry counts toward the total, including those whose task cannot be found, so the
		// percent reaches 100 only when every task is found and ended.
		BigDecimal totalPS = new BigDecimal(logEntrys.size());
		long maxEndtime = 0;
		int mark = 0;
		BigDecimal currPS = BigDecimal.ZERO;
		for (int i = 0; i < logEntrys.size(); i++) {
			long temptime = 0;
			String taskId = logEntrys.get(i).getString("taskid");
			TaskInfo taskInfo = ScheduleServiceHelper.queryTask(taskId);
			// 任务信息为空时跳过
			if (taskInfo == null) {
				continue;
			}
			// 动态填充明细信息
			setEntryStatusAndDetail(taskInfo, i);
			// 任务已结束
			if (taskInfo.isTaskEnd()) {
				currPS = currPS.add(BigDecimal.ONE);
				temptime = taskInfo.getEndTime();
				// The first ended task seeds maxEndtime, and later ones replace it only when
				// larger; for example, end times 500 and 800 leave 800.
				if (mark == 0) {
					maxEndtime = temptime;
				}
				if (temptime > maxEndtime) {
					maxEndtime = temptime;
				}
				mark++;
			}
		}
		// The ratio is cut to two decimals before scaling; for example, 2 of 3 finished gives
		// 0.66, which becomes 66.
		int progress = currPS.divide(totalPS, 2, RoundingMode.DOWN).multiply(new BigDecimal(100)).intValue();
		if (bar != null) {
			bar.setPercent(progress);
		} else {
			e.setProgress(progress);
		}
		this.getModel().setValue("calculatepro", progress);
		// 全部完成更新总耗时和结束时间
		if (progress == 100) {
			// Total cost is the latest task end time minus the log's start time, both in
			// milliseconds.
			Date sttime = (Date) this.getModel().getValue("starttime");
			long callong = maxEndtime - sttime.getTime();
			Calendar calendar = Calendar.getInstance();
			calendar.setTimeInMillis(maxEndtime);
			this.getModel().setValue("endtime", calendar.getTime());
			this.getModel().setValue("totalcost", callong);
			this.getModel().setValue("calculatepro", progress);
			// A stopped log keeps its status.
			if (StringUtils.equals("A", (String) this.getModel().getValue("calstatus"))) {
				this.getModel().setValue("calstatus", "B");
			}
			// The save runs before updateResult because that method reads the stored log entries
			// back from the database by their primary keys.
			OperationServiceHelper.executeOperate("save", "pmpd_calcsimilar_log", new DynamicObject[] { this.getModel().getDataEntity() }, null);
			this.updateResult();
			// The model is marked unchanged after the save and the result fill, so these
			// programmatic edits are not treated as pending changes.
			this.getModel().setDataChanged(false);
		}
	}
	

	@Override
	public void onProgress(ProgressEvent e) {
        // 更新进度条
        this.updateProcessBar(null, e);
	}
	
	/**
	 * Row i is refreshed from its task: the result record found for this log and entity is written
	 * back, then status and cost are set for the three handled task statuses, and any other status
	 * leaves them as they were.
	 */
	private void setEntryStatusAndDetail(TaskInfo taskInfo, int i) {
        String status = taskInfo.getStatus();
        // 根据分录实体ID构造任务运行信息
        Long entityid = StringUtils.isBlank(this.getModel().getValue("entityid", i)) ? 0 : Long.parseLong(this.getModel().getValue("entityid", i).toString());
        DynamicObject logObj = this.getModel().getDataEntity();
        TaskRunTimeInfo rInfo = new TaskRunTimeInfo(logObj.getLong("id"), entityid);
        // 执行任务产生的明细数据
        DynamicObject smlarProjRecs = SmlarProjRecsHelper.getDetailid(rInfo);
        // When no result record exists yet, the row keeps its previous result values.
        if (smlarProjRecs != null) {
            // 回填运算结果单号及ID
            this.getModel().setValue("calresult", smlarProjRecs.getString("billno"), i);
            this.getModel().setValue("calresultid", smlarProjRecs.getLong("id"), i);
        }
        // COMPLETED maps to B, FAILED to C and RUNNING to A.
        if ("COMPLETED".equals(status)) {
            this.getModel().setValue("itemstatus", "B", i);
            // 完成状态设置耗时
            long cost = taskInfo.getEndTime() - taskInfo.getDispachTime();
            this.getModel().setValue("cost", cost, i);
        } else if ("FAILED".equals(status)) {
            this.getModel().setValue("itemstatus", "C", i);
            // 失败状态设置耗时
            long cost = taskInfo.getEndTime() - taskInfo.getDispachTime();
            // 获取失败时保存的异常信息
            String failureReason = taskInfo.getFailureReason();
            // 失败原因过长时截断
            if (failureReason != null && failureReason.length() > 1980) {
            	// The failure text is written into the calresult field in place of a bill number.
            	failureReason = taskInfo.getFailureReason().substring(0, 1980);
            }
            this.getModel().setValue("calresult", failureReason, i);
            // Clearing the result id keeps a failed row out of updateResult, and a click on its
            // link opens nothing.
            this.getModel().setValue("calresultid", null, i);
            this.getModel().setValue("cost", cost, i);
        } else if ("RUNNING".equals(status)) {
            this.getModel().setValue("itemstatus", "A", i);
            // 运行状态设置耗时
            long cost = taskInfo.getRunTime() - taskInfo.getDispachTime();
            // A running task's cost is measured up to its run time, so it grows on each refresh.
            this.getModel().setValue("cost", cost, i);
        }
    }
	
	@Override
	public void hyperLinkClick(HyperLinkClickEvent e) {
		// 获取字段名
		String fieldName = e.getFieldName();
		//获取数据模型
        AbstractFormDataModel dataModel = (AbstractFormDataModel) this.getModel();
		// 运算结果
		if (StringUtils.equals(fieldName, "calresult")) {
			// A blank or zero result id means there is no record to open, so the click is ignored.
			Long resultId = StringUtils.isBlank(dataModel.getValue("calresultid")) ? 0 : Long.parseLong(dataModel.getValue("calresultid").toString());
			if (resultId == 0) {
				return;
			}
			this.showDetailLog(resultId);
		}
	}
	
	/**
	 * Opens the similar-project record with this primary key, read-only, in a new main tab.
	 */
	private void showDetailLog(Object pkValue) {
        BaseShowParameter param = new BaseShowParameter();
        param.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        param.setFormId("pmpd_smlarprojrecs");
        param.setPkId(pkValue);
        param.setStatus(OperationStatus.VIEW);
        getView().showForm(param);
    }
	
	@Override
	public void itemClick(ItemClickEvent evt) {
		super.itemClick(evt);
		String itemKey = evt.getItemKey();
		// 停止
		if (StringUtils.equals(itemKey, "btnstop")){
			AbstractFormDataModel dataModel = (AbstractFormDataModel) this.getModel();
            // 项目运算任务运算状态 A-运算中，B-已运算
			String calStatus = dataModel.getValue("calstatus") == null ? "" : dataModel.getValue("calstatus").toString();
            // Only a log that is still calculating (A) can be stopped.
            if (!StringUtils.equals("A", calStatus)) {
				getView().showErrorNotification(ResManager.loadKDString("当前任务已经执行完毕，不能进行终止运算操作。", "CalcSimilarLogListPlugin_0", "mmc-pmpd-formplugin", new Object[0]));
				return;
			}
			DynamicObjectCollection entrys = dataModel.getEntryEntity("entry");
			if (entrys.isEmpty()) {
				getView().showErrorNotification(ResManager.loadKDString("当前无项目进行运算。", "CalcSimilarLogListPlugin_1", "mmc-pmpd-formplugin", new Object[0]));
				return;
			}
			// Only tasks that exist and have not yet ended are stopped.
			for (DynamicObject entry : entrys) {
				String taskid = entry.getString("taskid");
				TaskInfo taskInfo = ScheduleServiceHelper.queryTask(taskid);
				// 当前任务未结束，则强制结束
				if (taskInfo != null && !taskInfo.isTaskEnd()) {
					ScheduleServiceHelper.stopTask(taskid);
				}
			}
			//修改状态
			DB.execute(DBRoute.of("pmc"), "update t_pmpd_calcsmlplog set fcalstatus = 'D' where fid = ? ",new Object[] { dataModel.getValue("id") });
			dataModel.setValue("calstatus", "D");
			// Marking the model unchanged stops the local status edit from being treated as a
			// pending change.
			dataModel.setDataChanged(false);
			this.getView().updateView("calstatus");
		}
	}
	
}
