// Stand-in for the gantt framework: written from the calls the project makes; not the framework's code.
package kd.bd.mpdm.common.gantt.util;

import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;

import kd.bd.mpdm.common.gantt.enums.GanttCrossObjectEnum;
import kd.bd.mpdm.common.gantt.ganttevent.itf.AbstractGanttCommand;
import kd.bd.mpdm.common.gantt.ganttevent.itf.IGanttCommandClosedCallBack;
import kd.bd.mpdm.common.gantt.ganttmodel.GanttBuildContext;
import kd.bd.mpdm.common.gantt.ganttmodel.GanttCommandContext;
import kd.bd.mpdm.common.gantt.ganttmodel.GanttEventSingleton;
import kd.bd.mpdm.common.gantt.ganttmodel.GanttLogModel;
import kd.bd.mpdm.common.gantt.ganttmodel.GanttTaskModel;
import kd.bd.mpdm.common.gantt.ganttmodel.GanttTaskMoveSingleton;
import kd.bd.mpdm.common.gantt.ganttmodel.TaskFilterDecoratorSingleton;
import kd.bd.mpdm.common.gantt.ganttmodel.composite.AbstractTaskFilterDecorator;
import kd.bd.mpdm.formplugin.gantt.GanttListPlugin;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.mvc.cache.PageCache;
import kd.bos.orm.query.QFilter;

/** Commands: how they are found and sent, the forms they open, and the rules a build context reads from its source. */
public final class GanttCommandUtils {
    private GanttCommandUtils() {
    }

    public static FormShowParameter createFormShowParamter(Object pkId, String formId) {
        BillShowParameter parameter = new BillShowParameter();
        parameter.setFormId(formId);
        parameter.setPkId(pkId);
        parameter.setStatus(OperationStatus.EDIT);
        return parameter;
    }

    /** Opens the form; a command that hears closings gets this one's close (action id = its number). */
    public static void showBillForm(GanttCommandContext ctx, FormShowParameter parameter) {
        if (parameter.getCloseCallBack() == null && ctx.getCommand() instanceof IGanttCommandClosedCallBack) {
            parameter.setCloseCallBack(new CloseCallBack(ctx.getPlugin(), ctx.getCommand().getCommondNumber()));
        }
        ctx.getView().showForm(parameter);
    }

    public static void showBillForm(GanttCommandContext ctx, Object pkId, String formId) {
        showBillForm(ctx, createFormShowParamter(pkId, formId));
    }

    /**
     * Reads the context's rules from the gantt source: its data model row, the task cross object's type and time
     * fields, and the filters: the list's, the model's "filter" ({field: value}), the time window (timefield from
     * daysbefore before today to daysafter after it, when the model names one) and what the registered task filter
     * decorators make of them.
     */
    public static void resolutionGanttSourceToRule(GanttBuildContext context, DynamicObject ganttSourceObj) {
        DynamicObject model = GanttUtils.getDataModelEntity(ganttSourceObj, context.getDataModelType());
        context.setTaskEntity(model.getString("taskentity"));
        context.setResourceField(model.getString("resourcefield"));
        context.setNameField(model.getString("namefield"));
        context.setGanttViewType(model.getString("gantttype"));
        context.getPreModel().setToDoShow(model.getBoolean("todoshow"));
        GanttCacheUtils.cacheWithDataModel(new PageCache(context.getPageId()), context.getDataModelType(), "entryTag",
                model.getString("entrytag"));
        for (DynamicObject cross : ganttSourceObj.getDynamicObjectCollection("crossobjects")) {
            if (GanttCrossObjectEnum.TASK.getValue().equals(cross.getString("crossobj"))) {
                context.setCrossType(cross.getString("crosstype"));
                break;
            }
        }
        context.setTimeFields(GanttUtils.getTimeFieldDataSource(GanttCrossObjectEnum.TASK.getValue(), context.getCrossType(),
                ganttSourceObj));
        List<QFilter> filters = new ArrayList<>();
        for (QFilter filter : context.getListFilters()) {
            filters.add(filter.copy());
        }
        if (model.get("filter") instanceof Map) {
            ((Map<?, ?>) model.get("filter")).forEach((field, value) -> filters.add(new QFilter((String) field, "=", value)));
        }
        String timeField = model.getString("timefield");
        if (StringUtils.isNotBlank(timeField)) {
            LocalDate today = LocalDate.now();
            Date start = Date.from(today.minusDays(model.getLong("daysbefore")).atStartOfDay(ZoneId.systemDefault()).toInstant());
            Date end = Date.from(today.plusDays(model.getLong("daysafter") + 1).atStartOfDay(ZoneId.systemDefault()).toInstant());
            filters.add(new QFilter(timeField, ">=", start).and(new QFilter(timeField, "<", end)));
        }
        for (String className : TaskFilterDecoratorSingleton.getSingleInstance().getDecoratorClasses(context.getTaskEntity(),
                context.getBillFormId())) {
            AbstractTaskFilterDecorator decorator = GanttUtils.newInstance(className);
            decorator.decorator(filters);
        }
        context.setQFilters(filters);
    }

    /** A new instance of the command registered for the menu number on the bill form, or null. */
    public static AbstractGanttCommand createCommand(String name, String billFormId) {
        String className = GanttEventSingleton.getSingleInstance().getEventCommand(name, billFormId);
        return className == null ? null : GanttUtils.newInstance(className);
    }

    /**
     * The user picks the menu on a task bar of the gantt list (by entry id or task id): the command registered for
     * the menu runs with the task, then its log is kept. A confirm or form it shows answers through the gantt plugin.
     */
    public static AbstractGanttCommand sendMenuEvent(IFormView view, String menuNumber, String taskEntryId) {
        GanttListPlugin plugin = GanttListPlugin.of(view);
        GanttTaskModel task = findTask(view, taskEntryId);
        String ctlKey = GanttDataUtils.getModelTypeToCtrlMap(view.getPageId()).get(task.getDataModelType());
        return send(view, plugin, ctlKey, menuNumber, task);
    }

    /**
     * The user drags a task bar (by entry id or task id) onto a row of the gantt ("pageData", the row's id as
     * group) or into the to-do list ("todo"), to start at the given time (null: where it was; the bar keeps its
     * length). The drag commands registered for the bar's task entity and the bill form run with the event
     * {"item": the moved bar, "targetGanttType", "targetGroupId"}, then their logs are kept.
     */
    public static List<AbstractGanttCommand> sendDragEvent(IFormView view, String taskEntryId, String targetGanttType,
            String targetGroupId, Date start) {
        GanttListPlugin plugin = GanttListPlugin.of(view);
        GanttTaskModel task = GanttUtils.getGanttTaskModel(JSON.toJSONString(findTask(view, taskEntryId)));
        if (start != null) {
            task.setEndDate(task.getEndDate() + start.getTime() - task.getStartDate());
            task.setStartDate(start.getTime());
        }
        task.setGroupId(targetGroupId);
        Map<String, Object> event = new HashMap<>(4);
        event.put("item", task);
        event.put("targetGanttType", targetGanttType);
        event.put("targetGroupId", targetGroupId);
        String ctlKey = GanttDataUtils.getModelTypeToCtrlMap(view.getPageId()).get(task.getDataModelType());
        String billFormId = GanttUtils.getBillFormId(view);
        List<String> classNames = GanttTaskMoveSingleton.getSingleInstance().getDragCommands(task.getMetaKey(), billFormId);
        if (classNames.isEmpty()) {
            throw new IllegalStateException("no drag command is registered for " + task.getMetaKey() + " on " + billFormId);
        }
        List<AbstractGanttCommand> commands = new ArrayList<>();
        for (String className : classNames) {
            AbstractGanttCommand command = GanttUtils.newInstance(className);
            run(view, command, new GanttCommandContext(view, plugin, new GanttCommandContext.FilterArg(ctlKey,
                    JSON.toJSONString(event)), command), billFormId, "drag");
            commands.add(command);
        }
        return commands;
    }

    /** The bar the gantt of the page shows for this entry id or task id (placed bars first, then to-do bars). */
    @SuppressWarnings("unchecked")
    private static GanttTaskModel findTask(IFormView view, String taskEntryId) {
        IPageCache pageCache = view.getPageCache();
        for (String dataModelType : GanttDataUtils.getDataModelTypeList(view.getPageId())) {
            for (String list : new String[] {"taskDataList", "todoTaskList"}) {
                List<GanttTaskModel> tasks = (List<GanttTaskModel>) GanttCacheUtils.getCacheBigObjectWithDataModel(pageCache,
                        dataModelType, list);
                for (GanttTaskModel task : tasks == null ? new ArrayList<GanttTaskModel>() : tasks) {
                    if (taskEntryId.equals(task.getTaskEntryId()) || taskEntryId.equals(task.getTaskId())) {
                        return task;
                    }
                }
            }
        }
        throw new IllegalArgumentException("the gantt of " + view.getEntityId() + " shows no task " + taskEntryId);
    }

    private static AbstractGanttCommand send(IFormView view, GanttListPlugin plugin, String ctlKey, String menuNumber,
            GanttTaskModel task) {
        if (task.getMenus() == null || task.getMenus().stream().noneMatch(m -> menuNumber.equals(m.getCbNumber()))) {
            throw new IllegalArgumentException("the task " + task.getTaskEntryId() + " offers no menu " + menuNumber
                    + ", only " + task.getMenus());
        }
        String billFormId = GanttUtils.getBillFormId(view);
        AbstractGanttCommand command = createCommand(menuNumber, billFormId);
        if (command == null) {
            throw new IllegalStateException("no command is registered for the menu " + menuNumber + " of " + billFormId);
        }
        run(view, command, new GanttCommandContext(view, plugin, new GanttCommandContext.FilterArg(ctlKey, JSON.toJSONString(task)),
                command), billFormId, menuNumber);
        return command;
    }

    /** Runs the command; a KDBizException it throws refuses it: the user sees its message and the log keeps it as the cause. */
    private static void run(IFormView view, AbstractGanttCommand command, GanttCommandContext ctx, String billFormId, String eventNumber) {
        String refusal = null;
        try {
            command.execute(ctx);
        } catch (kd.bos.exception.KDBizException e) {
            refusal = e.getMessage();
            view.showErrorNotification(refusal);
        }
        keepLog(command, billFormId, eventNumber, refusal);
    }

    /** Saves the command's log, if it set one, filled with the form, its number (else the event's) and name. */
    private static void keepLog(AbstractGanttCommand command, String billFormId, String eventNumber, String refusal) {
        GanttLogModel log = command.getGanttLogModel();
        if (log != null) {
            if (log.getBillFormId() == null) {
                log.setBillFormId(billFormId);
            }
            if (log.getNumber() == null) {
                log.setNumber(command.getCommondNumber() == null ? eventNumber : command.getCommondNumber());
            }
            if (log.getName() == null) {
                log.setName(command.getCommondName());
            }
            if (command.getErrorMsg() != null || refusal != null) {
                log.setResult("0");
                log.setFailCause(command.getErrorMsg() != null ? command.getErrorMsg() : refusal);
            }
            GanttLogUtils.saveLog(log);
        }
    }
}
