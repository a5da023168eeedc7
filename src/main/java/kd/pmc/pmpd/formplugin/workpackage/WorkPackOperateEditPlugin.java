/*
 * Runs the edit form of an execute work pack manage bill. The form holds a project grid, a
 * contract work pack grid, an execute work pack grid and a risk grid, and it embeds a job card
 * form for the work pack row the user clicks. Toolbar clicks go through itemClick, and most of
 * them pass through executeOperateWithSelection, which checks a grid's selection before it calls a
 * per-action handler. Many handlers open modal forms, and closedCallBack picks a refresh for each
 * by its callback id. State shared across events lives in the page cache: project id to execute
 * work pack count as JSON, list key to embedded page id, page id to loaded work pack id, a name
 * and supplement per work pack, a new-bill flag and a one-shot flag that skips the next job card
 * reload.
 */
package kd.pmc.pmpd.formplugin.workpackage;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.entity.DataEntityState;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.ISimpleProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.ArrayUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IBillModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.filter.FilterParameter;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormMetadataCache;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.OpenStyle;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.ShowType;
import kd.bos.form.container.Tab;
import kd.bos.form.control.Label;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BillListHyperLinkClickEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.list.BillList;
import kd.bos.list.ListShowParameter;
import kd.bos.list.events.ListRowClickEvent;
import kd.bos.list.events.ListRowClickListener;
import kd.bos.mvc.bill.BillModel;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.pmc.pmpd.business.helper.OperationHelper;
import kd.pmc.pmpd.business.helper.TXServiceHelper;
import kd.pmc.pmpd.common.helper.ObjectConverterWrapper;
import kd.pmc.pmpd.common.model.WorkPackageProjectInfo;
import kd.pmc.pmpd.common.util.WorkPackImportUtils;
import kd.pmc.pmpd.common.util.WorkPackageUtils;
import kd.pmc.pmpd.formplugin.helper.WorkPackUtils;
import kd.pmc.pmpd.formplugin.utils.BillModelUtils;

import org.apache.commons.collections4.MapUtils;

/**
 * One plugin instance listens for row clicks, hyperlink clicks and tab selection on its own grids
 * and tab container, so each listener method first tells the source apart by its type, its key or
 * the tab key.
 */
public class WorkPackOperateEditPlugin extends AbstractBillPlugIn
        implements ListRowClickListener, HyperLinkClickListener, TabSelectListener {

    /**
     * import background task callback key prefix
     */
    private static final String IMPORT_CALLBACKKEY_PREFIX = "import-";

    /**
     * work pack edit callback key prefix
     */
    private static final String EDIT_CALLBACKKEY_PREFIX = "edit-";


    /**
     * contract work pack grid id
     */
    private static final String LIST_CONTRACT_WORKPACKAGE = "list_contract_workpackage";

    /**
     * project grid id
     */
    private static final String LIST_PROJECT = "list_project";

    /**
     * execute work pack grid id
     */
    private static final String LIST_EXEC_WORKPACKAGE = "list_exec_workpackage";

    /**
     * layout container key
     */
    private static final String TAB = "tabap";
    /**
     * page cache key for cached projects
     */
    private static final String CACHEKEY_PROJECT = "cachedProject";

    /**
     * page cache key for only refresh work pack list header
     */
    private static final String CACHEKEY_ONLY_REFRESH_HEADER = "onlyRefreshHeader";

    /**
     * page cache key for is new bill
     */
    private static final String CACHEKEY_ISNEW = "isNew";

    /**
     * page cache key for work pack info of contract or execute
     */
    private static final String CACHEKEY_WORKPACKINFO = "workPackInfo";

    @Override
    public void registerListener(EventObject e) {
        // Listeners are attached only to controls that exist on this form; getControl may return
        // null for the project grid or the tab container, and Optional skips the wiring in that
        // case.
        super.registerListener(e);
        this.addItemClickListeners("toolbar_contract_workpack", "toolbar_execute_workpack");
        Optional.ofNullable(this.<BillList>getControl(LIST_PROJECT))
                .ifPresent(billList -> {
                    billList.addListRowClickListener(this);
                    // Select-all and clear-selection both call the filter with no project ids, so
                    // the execute work pack grid drops its project filter and shows every package
                    // of the bill rather than filtering by the new selection.
                    billList.addListRowSelectAllListeners(listRowSelectAllEvent ->
                            filterDataBySelectedProject());
                    billList.addClearSelectionListener(eventObject ->
                            filterDataBySelectedProject());
                });
        Optional.ofNullable(this.<Tab>getControl(TAB))
                .ifPresent(tab -> tab.addTabSelectListener(this));

        // Both work pack grids get row-click and hyperlink listeners, which drive the embedded job
        // card view and the modal edit of a row.
        this.addWorkPackListListener(LIST_CONTRACT_WORKPACKAGE, LIST_EXEC_WORKPACKAGE);
    }

    @Override
    public void afterBindData(EventObject e) {
        // Runs each time data is bound, and so also after a reload; the page cache entries written
        // here outlive a single event.
        super.afterBindData(e);
        // A bill not yet read from the database has no id that work packs can reference, so its
        // panels stay hidden and its grids get a filter that matches nothing until the first save.
        boolean fromDatabase = this.getModel().getDataEntity().getDataEntityState().getFromDatabase();
        if (!fromDatabase) {
            // if is new
            this.getPageCache().put(CACHEKEY_ISNEW, "true");
        }
        // The same flag feeds the panel visibility and the grid setup: true for a stored bill,
        // false for a new one.
        this.showWorkPackPanel(fromDatabase);
        this.initBillList(fromDatabase);
    }

    @Override
    public void tabSelected(TabSelectEvent tabSelectEvent) {
        String tabKey = tabSelectEvent.getTabKey();
        // Only the risk tab reacts; its grid is filtered again with the project ids now in the
        // count cache, so project changes made since binding show up there.
        if ("tabpage_nrc".equals(tabKey)) {
            this.refreshNRCList(this.getProjectCountCache().keySet());
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        OperationResult operationResult = args.getOperationResult();
        // Failed operations, or events without a result, leave the form unchanged.
        if (operationResult != null && operationResult.isSuccess()) {
            // operation success
            String operateKey = args.getOperateKey();
            // The new-bill flag comes from afterBindData; after a successful save such a bill
            // finally has an id, so the hidden panels are shown and both work pack grids switch
            // from the match-nothing filter to this bill's id.
            if ("save".equals(operateKey) && this.getPageCache().get(CACHEKEY_ISNEW) != null) {
                this.showWorkPackPanel(Boolean.TRUE);
                this.resetWorkPackListFilter();
            }
        }
    }

    @Override
    public void hyperLinkClick(HyperLinkClickEvent hyperLinkClickEvent) {
        // Only hyperlinks raised by a bill grid are handled; the opened bill is of the grid's own
        // entity, so one handler serves both work pack grids.
        Object source = hyperLinkClickEvent.getSource();
        if (source instanceof BillList) {
            BillList billList = (BillList) source;
            // The cast relies on a bill grid raising its hyperlink events as
            // BillListHyperLinkClickEvent.
            ListSelectedRow currentRow = ((BillListHyperLinkClickEvent) hyperLinkClickEvent).getCurrentRow();
            BillShowParameter billShowParameter = new BillShowParameter();
            String entityId = billList.getEntityId();
            billShowParameter.setFormId(entityId);
            billShowParameter.setPkId(currentRow.getPrimaryKeyValue());
            billShowParameter.getOpenStyle().setShowType(ShowType.Modal);
            // The child bill opens in the same status as this form, so a form opened for viewing
            // also opens its packages for viewing.
            billShowParameter.setStatus(this.getView().getFormShowParameter().getStatus());
            // The callback id is "edit-" plus the grid's entity id; closedCallBack matches it for
            // the contract and the execute work pack entities.
            billShowParameter.setCloseCallBack(new CloseCallBack(this, EDIT_CALLBACKKEY_PREFIX + entityId));
            billShowParameter.getCustomParams().putAll(this.getExtParam());
            this.getView().showForm(billShowParameter);
        }
    }


    /**
     * get extend form parameters
     *
     * @return map
     */
    private Map<String, Object> getExtParam() {
        // Collects the header values that child forms receive as custom parameters: this bill's
        // id, its customer and its equipment. The map is sized for those three keys. Values are
        // read from the model at call time, so a new bill passes a null or unsaved id.
        Map<String, Object> params = Maps.newHashMapWithExpectedSize(3);
        params.put("manageId", this.getModel().getValue("id"));
        params.put("customerId", this.getModel().getValue("customer_id"));
        params.put("equipmentId", this.getModel().getValue("equipment_id"));
        return params;
    }


    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        // Each toolbar key maps to one action; keys not listed fall through to default and do
        // nothing. The boolean passed to executeOperateWithSelection says whether more than one
        // row may be selected: getting a contract and viewing a difference report need exactly one
        // row, while matching, generating, deleting, readying and creating work orders accept
        // many.
        switch (evt.getItemKey()) {
            case "bar_import_contractpkg":
                this.importContractWorkPack();
                break;
            case "bar_import_executepkg":
                this.importExecuteWorkPack();
                break;
            case "bar_workpack_getcontract":
                // The grid named here is the one whose selection is checked and passed on, so the
                // contract lookup acts only on a contract work pack row.
                this.executeOperateWithSelection(LIST_CONTRACT_WORKPACKAGE, false, this::getContractInfo);
                break;
            case "bar_contractpkg_viewrpt":
                this.executeOperateWithSelection(LIST_CONTRACT_WORKPACKAGE, false,
                        listSelectedRows -> viewDifferenceReport(LIST_CONTRACT_WORKPACKAGE, listSelectedRows));
                break;
            case "bar_executetpkg_viewrpt":
                this.executeOperateWithSelection(LIST_EXEC_WORKPACKAGE, false,
                        listSelectedRows -> viewDifferenceReport(LIST_EXEC_WORKPACKAGE, listSelectedRows));
                break;
            case "bar_contractpkg_match":
                this.executeOperateWithSelection(LIST_CONTRACT_WORKPACKAGE, true,
                        listSelectedRows -> matchWorkCard(LIST_CONTRACT_WORKPACKAGE, "pmpd_contract_workpack", listSelectedRows));
                break;
            case "bar_executetpkg_match":
                this.executeOperateWithSelection(LIST_EXEC_WORKPACKAGE, true,
                        listSelectedRows -> matchWorkCard(LIST_EXEC_WORKPACKAGE, "pmpd_exec_workpack", listSelectedRows));
                break;
            case "bar_gen_executepkg":
                this.executeOperateWithSelection(LIST_CONTRACT_WORKPACKAGE, true,
                        this::genExecuteWorkPack);
                break;
            case "bar_delete_contractpkg":
                this.executeOperateWithSelection(LIST_CONTRACT_WORKPACKAGE, true,
                        listSelectedRows -> this.deleteWorkPack("pmpd_contract_workpack", listSelectedRows));
                break;
            case "bar_delete_executepkg":
                this.executeOperateWithSelection(LIST_EXEC_WORKPACKAGE, true,
                        listSelectedRows -> this.deleteWorkPack("pmpd_exec_workpack", listSelectedRows));
                break;
            // Ready and cancel-ready run inside a busy tip, so the user sees progress while the
            // execute work pack operation runs.
            case "bar_ready":
                this.executeOperateWithSelection(LIST_EXEC_WORKPACKAGE, true,
                        listSelectedRows -> OperationHelper.executeOperateWithBusyTip(this.getView(), () -> ready(listSelectedRows)));
                break;
            case "bar_cancelready":
                this.executeOperateWithSelection(LIST_EXEC_WORKPACKAGE, true,
                        listSelectedRows -> OperationHelper.executeOperateWithBusyTip(this.getView(), () -> cancelReady(listSelectedRows)));
                break;
            case "bar_workpack_getproject":
                // The project selector needs no grid selection; its result comes back through the
                // "projectSelector" callback.
                this.showProjectSelector();
                break;
            case "bar_handle_multipage":
                this.showMultiPageProcessingList();
                break;
            case "bar_workpack_genworkorder":
                this.executeOperateWithSelection(LIST_EXEC_WORKPACKAGE, true,
                        this::doGenerateWorkOrder);
                break;
            case "bar_refresh_contractpkg":
                // Passing false keeps the selection and sets the one-shot flag; the job card view
                // is then reloaded explicitly, because the next row click will skip its own
                // reload.
                this.refreshContractWorkPackList(false);
                this.refreshJobCardList(LIST_CONTRACT_WORKPACKAGE);
                break;
            case "bar_refresh_executepkg":
                this.refreshExecuteWorkPackList(false);
                this.refreshJobCardList(LIST_EXEC_WORKPACKAGE);
                break;
            case "bar_view_version_report":
                // The version report is filtered to this manage bill by its id field.
                WorkPackUtils.showVersionReport(this.getView(),
                        new QFilter("executeworkpackmanage_id", "=", this.getModel().getValue("id")));
                break;
            case "bar_view_contractworkpkg_importdetails":
                this.showImportDetailsList("pmpd_contract_workpack");
                break;
            case "bar_view_executeworkpkg_importdetails":
                this.showImportDetailsList("pmpd_exec_workpack");
                break;
            case "bar_addnew_executepkg":
                this.showAddExecWorkpack();
                break;
            case "bar_workpkg_genwokordret":
                // Opens the work order form in its view mode; doGenerateWorkOrder opens the same
                // form in generate mode.
                this.executeOperateWithSelection(LIST_EXEC_WORKPACKAGE, true,
                        this::shwoGenerateWorkOrder);
                break;
            default:
                break;
        }
    }

    private void doGenerateWorkOrder(ListSelectedRowCollection listSelectedRows) {
        // The work order toolbar item is disabled here and enabled again only in the
        // "generateWorkOrder" close callback, which keeps a second generation from starting while
        // the form is open.
        this.getView().setEnable(Boolean.FALSE, "bar_workpack_workorder");
        showGenWorkOrderForm(listSelectedRows, true);
    }

    private void showAddExecWorkpack() {
        // Opens a blank execute work pack in add-new status with the header values preset; its
        // close callback "manuadd" refreshes the project and execute grids.
        BillShowParameter parameter = new BillShowParameter();
        parameter.setFormId("pmpd_exec_workpack");
        parameter.setStatus(OperationStatus.ADDNEW);
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        parameter.getCustomParams().putAll(getExtParam());
        parameter.setCloseCallBack(new CloseCallBack(this, "manuadd"));
        this.getView().showForm(parameter);
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent event) {
        super.confirmCallBack(event);
        // The callback id is the entity number that deleteWorkPack gave the confirm dialog, so it
        // says which grid's rows to delete.
        String callBackId = event.getCallBackId();
        // Any result other than Yes ends the callback without deleting.
        if ((event.getResult() == MessageBoxResult.Yes)) {
            if ("pmpd_exec_workpack".equals(callBackId)) {
                BillList billList = getControl(LIST_EXEC_WORKPACKAGE);
                // The selection is read again from the grid when the dialog closes, not captured
                // when the question was asked.
                ListSelectedRowCollection listSelectedRows = billList.getSelectedRows();
                // Deleting execute packs may change which projects still have packs, so both the
                // project grid and the execute grid are rebuilt.
                this.executeOperate("pmpd_exec_workpack", "delete", listSelectedRows.getPrimaryKeyValues(),
                        this::refreshProjectAndExecuteWorkPackList);
            } else if ("pmpd_contract_workpack".equals(callBackId)) {
                BillList billList = getControl(LIST_CONTRACT_WORKPACKAGE);
                ListSelectedRowCollection listSelectedRows = billList.getSelectedRows();
                // After a contract delete, the contract grid clears its selection and selects the
                // first row again, since the deleted rows can no longer be selected.
                this.executeOperate("pmpd_contract_workpack", "delete", listSelectedRows.getPrimaryKeyValues(),
                        () -> this.refreshContractWorkPackList(true));
            }
        }
    }

    @Override
    public void listRowClick(ListRowClickEvent evt) {
        // The cast holds because this listener is only added to bill grids, in registerListener
        // and addWorkPackListListener.
        BillList billList = (BillList) evt.getSource();
        String key = billList.getKey();
        // A project click filters the execute grid by every selected project and then brings the
        // execute work pack tab to the front.
        if (LIST_PROJECT.equals(key)) {
            // 过滤
            this.filterDataBySelectedProject(this.getSelectedProject());
            // set view to execute work pack tab
            Optional.ofNullable(this.<Tab>getControl(TAB))
                    .ifPresent(tab -> tab.activeTab("tabpage_exec_workpkg"));
        } else if (this.showJobCardList()) {
            // only execute work pack job card
            // or only contract work pack list has job card
            if (LIST_EXEC_WORKPACKAGE.equals(key) || LIST_CONTRACT_WORKPACKAGE.equals(key)) {
                // The flag is one-shot: a refresh that kept the selection set it, and the first
                // later row click on either work pack grid consumes it and returns without
                // touching the job card view.
                if (this.getPageCache().get(CACHEKEY_ONLY_REFRESH_HEADER) != null) {
                    this.getPageCache().remove(CACHEKEY_ONLY_REFRESH_HEADER);
                    return;
                }
                ListSelectedRow currentListSelectedRow = evt.getCurrentListSelectedRow();
                // With no current row the header id is null, and the job card view is then emptied
                // rather than loaded.
                Object headerId = currentListSelectedRow == null ? null : currentListSelectedRow.getPrimaryKeyValue();
                // The page cache maps each grid key to the page id of its embedded job card form;
                // no entry means that form has not been embedded yet.
                String cacheChildPageId = this.getPageCache().get(key);
                if (cacheChildPageId == null) {
                    // if null
                    cacheChildPageId = this.initJobCardList(key, headerId);
                } else {
                    // already exists and refresh
                    this.refreshJobCardList(cacheChildPageId, headerId);
                }
                // The label values come from the execute entity only when the execute grid was
                // clicked; otherwise they come from the contract entity.
                this.setLabelText(LIST_EXEC_WORKPACKAGE.equals(key), headerId, cacheChildPageId);
            }
        }
    }

    /**
     * set label title contents
     *
     * @param isExecuteWorkPack if current is execute work pack
     * @param workPackId        work pack id
     * @param childPageId       inner client view id
     */
    private void setLabelText(boolean isExecuteWorkPack, Object workPackId, String childPageId) {
        // The child view is looked up by its page id and may be gone; in that case nothing is
        // shown.
        IFormView childView = this.getView().getView(childPageId);
        if (childView == null) {
            return;
        }
        String entityNumber = isExecuteWorkPack ? "pmpd_exec_workpack" : "pmpd_contract_workpack";
        // The tuple holds the work pack's name and supplement; it is null when no id was given or
        // the pack could not be read.
        Tuple<String, String> tuple = this.getWorkPackInfoFromCache(entityNumber, workPackId);
        boolean isShow = tuple != null;
        // The summary panel is hidden whenever the tuple is missing, so no values from a previous
        // pack stay on screen.
        childView.setVisible(isShow, "advconsummarypanelap");
        if (isShow) {
            Optional.ofNullable(childView.<Label>getControl("label_namevalue"))
                    .ifPresent(label -> label.setText(tuple.item1));
            Optional.ofNullable(childView.<Label>getControl("label_supplementnovalue"))
                    .ifPresent(label -> label.setText(tuple.item2));
        }
        // Changes made to a child view reach the client only after sendFormAction.
        this.getView().sendFormAction(childView);
    }

    /**
     * get work pack info from cache
     * this cache store work info list group by work pack id
     *
     * @param entityNumber contract or execute work pack entity number
     * @param workPackId   work pack id
     * @return work pack info, tuple(name, supplement)
     */
    private Tuple<String, String> getWorkPackInfoFromCache(String entityNumber, Object workPackId) {
        // A null id, such as a click with no current row, yields no info and no database read.
        if (workPackId == null) {
            return null;
        }
        // The cache is a JSON object whose keys are work pack ids as strings and whose values are
        // [name, supplement] lists.
        String json = this.getPageCache().get(CACHEKEY_WORKPACKINFO);
        Map<String, List<String>> cache = StringUtils.isEmpty(json) ?
                new HashMap<>(16) : SerializationUtils.fromJsonString(json, HashMap.class);
        String workPackIdStr = String.valueOf(workPackId);
        // work pack info from cache
        List<String> workPackInfoList = cache.get(workPackIdStr);
        // A miss reads the pack from the database. For example, id 101 with nothing cached is
        // queried, gives ["A", "S1"], is stored under "101", and returns Tuple("A", "S1"); the
        // next click on 101 needs no query.
        if (workPackInfoList == null) {
            // from db
            workPackInfoList = this.getWorkPackInfo(entityNumber, workPackId);
            cache.put(workPackIdStr, workPackInfoList);
        }
        // Any entry that does not hold exactly two values, such as the empty list for a pack that
        // no longer exists, gives null, and the page cache is then not rewritten.
        if (workPackInfoList.size() != 2) {
            return null;
        }
        this.getPageCache().put(CACHEKEY_WORKPACKINFO, SerializationUtils.toJsonString(cache));
        return new Tuple<>(workPackInfoList.get(0), workPackInfoList.get(1));
    }

    /**
     * get work pack info from db
     *
     * @param entityNumber contract or execute work pack entity number
     * @param workPackId   work pack id
     * @return work pack info, list of name and supplement
     */
    private List<String> getWorkPackInfo(String entityNumber, Object workPackId) {
        // The two columns are read by position below, so their order here fixes which value is the
        // name and which the supplement.
        String selectFields = "name, supplement";
        QFilter[] filters = {new QFilter("id", "=", workPackId)};
        // The query asks for at most one row, and try-with-resources closes the data set on every
        // path.
        try (DataSet dataSet = QueryServiceHelper.queryDataSet(this.getClass().getSimpleName(), entityNumber, selectFields, filters, null, 1)) {
            if (dataSet.isEmpty()) {
                // An empty list marks a pack that was not found; the caller turns it into null.
                return Collections.emptyList();
            }
            Row row = dataSet.next();
            return Lists.newArrayList(row.getString(0), row.getString(1));
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent callBackEvent) {
        super.closedCallBack(callBackEvent);
        // The action id is the callback id given when the child form was opened.
        String actionId = callBackEvent.getActionId();
        Object returnData = callBackEvent.getReturnData();
        // Any close without return data is sent to importCallBack; that method acts only on the
        // two import ids, so an edit form closed with nothing to report is ignored there.
        if (returnData == null) {
            // import call back, returnData is null
            this.importCallBack(actionId);
            return;
        }
        switch (actionId) {
            // The ids are "edit-" plus the entity id, as set in hyperLinkClick; the contract and
            // execute edit forms each return a set of change types.
            case EDIT_CALLBACKKEY_PREFIX + "pmpd_contract_workpack":
                this.contractWorkPackEditedCallBack(returnData);
                break;
            case EDIT_CALLBACKKEY_PREFIX + "pmpd_exec_workpack":
                this.executeWorkPackEditedCallBack(returnData);
                break;
            case "contractno":
                this.contractSelectedCallBack(returnData);
                break;
            // Both work pack grid keys route to the work card handler, which reloads the job cards
            // of the grid named by the action id.
            case LIST_CONTRACT_WORKPACKAGE:
            case LIST_EXEC_WORKPACKAGE:
                this.workCardSelectedCallBack(actionId, returnData);
                break;
            case "projectSelector":
                // project selector callback
                this.fillProjectInfo(returnData);
                break;
            case "multiPage":
                // After multi-page processing the execute grid keeps its selection and the job
                // cards are reloaded from the database.
                this.refreshExecuteWorkPackList(false);
                this.refreshJobCardList(LIST_EXEC_WORKPACKAGE);
                break;
            case "manuadd":
                this.addNewExecuteWorkPackCallback(returnData);
                break;
            case "generateWorkOrder":
                this.refreshExecuteWorkPackList(false);
                // Only the job-related fields of the embedded execute form are reloaded, and the
                // toolbar item disabled in doGenerateWorkOrder is enabled again.
                this.refreshJobCardListForWorkOrder();
                this.getView().setEnable(Boolean.TRUE, "bar_workpack_workorder");
                break;
            default:
                break;
        }
    }

    private void addNewExecuteWorkPackCallback(Object returnData) {
        // The project and execute grids are rebuilt on every return, even when the change set is
        // empty or of another type.
        this.refreshProjectAndExecuteWorkPackList();
        // The add form returns a set of change-type strings; a delete takes precedence over a
        // project change.
        if (returnData instanceof Set) {
            Set<String> changeTypes = (Set<String>) returnData;
            if (changeTypes.isEmpty()) {
                return;
            }
            if (changeTypes.contains("delete")) {
                this.getView().showSuccessNotification(ResManager.loadKDString("删除成功。", "WorkPackOperateEditPlugin_4", "mmc-pmpd-formplugin", new Object[0]));
            } else if (changeTypes.contains("project")) {
                // A project change recomputes the bill header in the database from its packages,
                // then reloads only the affected header fields into this form. The cast expects
                // the bill id to be a non-null Long.
                WorkPackageUtils.updateExecuteWorkPackManageHeader((Long) this.getModel().getValue("id"));
                this.refreshHeader();
            }

        }
    }

    /**
     * refresh job card list in inner client view
     *
     * @param cacheChildPageId page cache, key is listview's id
     * @param headerId         work pack id, use for show inner client view, if null show default empty inner client view
     */
    private void refreshJobCardList(String cacheChildPageId, Object headerId) {
        // The child view may already be closed; nothing is refreshed then.
        IFormView childView = this.getView().getView(cacheChildPageId);
        if (childView == null) {
            return;
        }
        // A null header empties the job card entries and drops the cached header id, so the next
        // non-null id is always loaded.
        if (headerId == null) {
            childView.getModel().deleteEntryData("entryentity");
            this.getPageCache().remove(cacheChildPageId);
        } else {
            String cachedHeaderId = this.getPageCache().get(cacheChildPageId);
            String headerIdStr = String.valueOf(headerId);
            // Clicking the row that is already loaded skips the reload. For example, with "101"
            // cached, a click on 101 returns here, while a click on 102 loads 102 and caches
            // "102".
            if (StringUtils.equals(headerIdStr, cachedHeaderId)) {
                return;
            }
            BillModel model = (BillModel) childView.getModel();
            // The load of the new header runs between beginInit and endInit on the child model.
            model.beginInit();
            model.load(headerId);
            model.endInit();
            this.getPageCache().put(cacheChildPageId, headerIdStr);
        }
        // The refreshed entry grid reaches the client only after updateView and sendFormAction.
        childView.updateView("entryentity");

        this.getView().sendFormAction(childView);
    }

    /**
     * init and show job card list in inner client view
     *
     * @param listKey  grid listview's id, contract work pack or execute work pack, use for identify which inner client view should show
     * @param headerId contract work pack or execute work pack id, use for show inner client view, if null show default empty inner client view
     * @return inner client view id
     */
    private String initJobCardList(String listKey, Object headerId) {
        // Embeds the job card layout form in a container on this form and records two page cache
        // entries: the grid key maps to the new page id, and the page id maps to the loaded work
        // pack id. Later refreshes use these to find the view and to compare ids.
        BillShowParameter billShowParameter = new BillShowParameter();
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        String formId, targetKey;
        // Any key other than the contract grid selects the execute work pack layout and its
        // container.
        if (LIST_CONTRACT_WORKPACKAGE.equals(listKey)) {
            formId = "pmpd_contract_work_layout";
            targetKey = "flex_contract_jobcard";
        } else {
            formId = "pmpd_exec_workpack_layout";
            targetKey = "flex_exec_jobcard";
        }
        billShowParameter.setFormId(formId);
        billShowParameter.setParentFormId(formShowParameter.getFormId());
        billShowParameter.setPkId(headerId);
        // 删除工作包上默认的空白行
        billShowParameter.setCustomParam("deleteDefaultRows", Boolean.TRUE);
        // 传入showJobCardList参数时，作业卡界面以查看状态打开
        Object showJobCardList = formShowParameter.getCustomParam("showJobCardList");
        // Any value of the showJobCardList parameter, not only true, opens the job cards
        // read-only.
        if (showJobCardList != null) {
            billShowParameter.setStatus(OperationStatus.VIEW);
        }
        OpenStyle openStyle = billShowParameter.getOpenStyle();
        openStyle.setShowType(ShowType.InContainer);
        openStyle.setTargetKey(targetKey);

        // The page id is taken from the parameter before showForm so it can be cached and
        // returned.
        String pageId = billShowParameter.getPageId();
        this.getView().showForm(billShowParameter);
        this.getPageCache().put(listKey, pageId);
        // A null header id leaves no id entry, so refreshJobCardList(String) does nothing for this
        // page until a row is clicked.
        if (headerId != null) {
            this.getPageCache().put(pageId, String.valueOf(headerId));
        }
        return pageId;
    }

    /**
     * filter execute work pack data by selected projects
     */
    private void filterDataBySelectedProject(Object... projectIds) {
        // Takes the selected project ids, or none, as a varargs array.
        BillList billList = this.getControl(LIST_EXEC_WORKPACKAGE);
        // The list's filter collection is changed in place. Any earlier project filter is removed,
        // and a project filter is added only when project ids are given.
        List<QFilter> filters = billList.getFilterParameter().getQFilters();
        filters.removeIf(filter -> "project".equals(filter.getProperty()));
        if (ArrayUtils.isNotEmpty(projectIds)) {
            filters.add(new QFilter("project", "in", projectIds));
        }
        // The selection is cleared before the refresh and the first row is selected afterwards, so
        // rows that the new filter hides do not stay selected.
        billList.clearSelection();
        billList.refresh();
        billList.selectRows(0);
    }

    /**
     * is only show job card list
     *
     * @return show job card list or not
     */
    private boolean showJobCardList() {
        // True when this form is the execute work pack manage form, or when the caller passed the
        // showJobCardList parameter with any value; it decides whether row clicks load job cards
        // and whether grids preselect their first row.
        Object showJobCardList = this.getView().getFormShowParameter().getCustomParam("showJobCardList");
        return "pmpd_exec_workpack_manage".equals(this.getView().getFormShowParameter().getFormId()) ||
                showJobCardList != null;
    }

    /**
     * add work pack listview listener
     *
     * @param keys listview keys, <strong>Note:</strong> the listview must exist in current bill page
     */
    private void addWorkPackListListener(String... keys) {
        // Keys whose grid is not on the form are skipped.
        for (String key : keys) {
            BillList billList = this.getControl(key);
            if (billList != null) {
                billList.addListRowClickListener(this);
                billList.addHyperClickListener(this);
            }
        }
    }

    private void executeOperate(String entityNumber, String opreationKey, Object[] ids, Runnable refreshRunnable, OperateOption operateOption) {
        // invoke method
        OperationResult operationResult = OperationServiceHelper.executeOperate(opreationKey, entityNumber, ids, operateOption);
        // only success result will refresh data
        if (!operationResult.getSuccessPkIds().isEmpty() && refreshRunnable != null) {
            // The refresh runs when at least one id succeeded, even if others failed; when none
            // succeeded the grids are not refreshed.
            refreshRunnable.run();
        }
        // The result is shown in every case, so partial failures are still reported.
        OperationHelper.showOperationResult(this.getView(), operationResult, entityNumber, opreationKey);
    }

    /**
     * execute operation
     *
     * @param entityNumber   work pack entity number
     * @param opreationKey   operation key, such as delete, audit, save and etc.
     * @param ids            ids
     * @param refreshRunnable refresh data runnable
     */
    private void executeOperate(String entityNumber, String opreationKey, Object[] ids, Runnable refreshRunnable) {
        // Uses default operation options.
        this.executeOperate(entityNumber, opreationKey, ids, refreshRunnable, OperateOption.create());
    }

    /**
     * delete work pack
     *
     * @param entityNumber            contract or execute work pack entity number
     * @param listSelectedRowCollection selected rows
     */
    private void deleteWorkPack(String entityNumber, ListSelectedRowCollection listSelectedRowCollection) {
        // Only asks for confirmation; the delete itself runs in confirmCallBack, which reads the
        // entity number back as the callback id. The message is filled with the number of selected
        // rows and a full-width comma.
        String deleteConfirmMsg = String.format(
                ResManager.loadKDString("删除选中的%1$s条记录后将无法恢复%2$s\r\n确定要删除该记录吗？", "WorkPackOperateEditPlugin_0", "mmc-pmpd-formplugin", new Object[0]),
                listSelectedRowCollection.size(), "，");

        this.getView().showConfirm(deleteConfirmMsg, "", MessageBoxOptions.OKCancel,
                ConfirmTypes.Default, new ConfirmCallBackListener(entityNumber, this));
    }

    /**
     * 根据合同工作包生成执行工作包
     *
     * @param listSelectedRowCollection contract work pack
     */
    private void genExecuteWorkPack(ListSelectedRowCollection listSelectedRowCollection) {
        // generate execute work pack by selected contract work pack
        this.executeOperate("pmpd_contract_workpack", "generateexecworkpkg",
                listSelectedRowCollection.getPrimaryKeyValues(), this::refreshProjectAndExecuteWorkPackList);
    }

    /**
     * match work cards of the selected work packs
     *
     * @param billListKey work pack list key
     * @param entityNumber work pack entity number
     * @param listSelectedRowCollection selected work pack rows
     */
    private void matchWorkCard(String billListKey, String entityNumber, ListSelectedRowCollection listSelectedRowCollection) {
        // Unsaved job card edits are saved first, and the match runs only when that save succeeds;
        // it also does not run when no job card view is embedded, because saveWorkPackList then
        // returns false.
        if (this.saveWorkPackList(billListKey)) {
            // After a match the embedded job cards are reloaded from the database so the matched
            // cards appear.
            this.executeOperate(entityNumber, "match", listSelectedRowCollection.getPrimaryKeyValues(), () -> this.refreshJobCardList(billListKey));
        }
    }

    /**
     * save job card in work pack list
     *
     * @param listKey bill list key, work pack list key
     */
    private boolean saveWorkPackList(String listKey) {
        // Returns false when no job card view was embedded for this grid or the view is gone; true
        // when it has no changes; otherwise the result of saving it.
        String cacheChildPageId = this.getPageCache().get(listKey);
        if (cacheChildPageId == null) {
            return false;
        }
        IFormView childView = this.getView().getView(cacheChildPageId);
        if (childView == null) {
            return false;
        }
        if (childView.getModel().getDataChanged()) {
            OperateOption operateOption = OperateOption.create();
            // 不显示保存成功消息
            operateOption.setVariableValue("isshowmessage", "false");
            OperationResult operationResult = childView.invokeOperation("save", operateOption);
            boolean success = operationResult.isSuccess();
            if (!success) {
                childView.showOperationResult(operationResult);
            }
            // Sent on both success and failure, so the failure message or saved state reaches the
            // client.
            this.getView().sendFormAction(childView);
            return success;
        }
        return true;
    }

    /**
     * view difference report of work pack
     *
     * @param billListKey work pack billListKey key
     * @param listSelectedRowCollection selected work pack row
     */
    private void viewDifferenceReport(String billListKey, ListSelectedRowCollection listSelectedRowCollection) {
        // Only the first selected row is used; the caller allows exactly one row for this action.
        // The pack id is converted to long before it is passed on.
        WorkPackUtils.viewDifferenceReport(this, ObjectConverterWrapper.getLong(listSelectedRowCollection.get(0).getPrimaryKeyValue()),
                billListKey, this.getExtParam());
    }

    private void getContractInfo(ListSelectedRowCollection listSelectedRowCollection) {
        // The caller ensures exactly one contract work pack row is selected.
        ListSelectedRow selectedRow = listSelectedRowCollection.get(0);
        QFilter[] filters = {new QFilter("id", "=", selectedRow.getPrimaryKeyValue())};
        try (DataSet dataSet = ORM.create().queryDataSet(this.getClass().getSimpleName(), "pmpd_contract_workpack", "contractid", filters, null, 1)) {
            // The pack's stored contract id, or 0 when the pack is not found, is passed on with
            // the customer so the contract lookup can start from it.
            long contractId = dataSet.isEmpty() ? 0L : ObjectConverterWrapper.getLong(dataSet.next().get(0));
            // The cast expects a non-null Long customer id on the header.
            long customerId = (Long) this.getModel().getValue("customer_id");
            // select contract
            WorkPackUtils.getContractInfo(this, customerId, contractId);
        }
    }

    private void executeOperateWithSelection(String billListKey, boolean isSupportMultiSelect,
                                             Consumer<ListSelectedRowCollection> consumer) {
        // Shared gate for toolbar actions on a grid: with nothing selected, or with several rows
        // where only one is allowed, a tip is shown and the handler is not called. For example,
        // two rows selected for viewing a difference report stop here.
        BillList billList = this.getControl(billListKey);
        ListSelectedRowCollection selectedRows = billList.getSelectedRows();
        if (selectedRows.isEmpty()) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择要执行的数据。", "WorkPackOperateEditPlugin_2", "mmc-pmpd-formplugin", new Object[0]));
            return;
        }
        if (!isSupportMultiSelect && selectedRows.size() > 1) {
            this.getView().showTipNotification(ResManager.loadKDString("请仅选择一条数据执行。", "WorkPackOperateEditPlugin_3", "mmc-pmpd-formplugin", new Object[0]));
            return;
        }
        // A null handler is tolerated: the selection checks still run and nothing else happens.
        if (consumer != null) {
            consumer.accept(selectedRows);
        }
    }

    /**
     * edited callback of execute work pack
     *
     * @param returnData changetypes, enum from contract or execute work pack edit form
     */
    private void executeWorkPackEditedCallBack(Object returnData) {
        // Change types are handled by priority: a delete, then a project change, then any other
        // change; an empty set or a non-set result does nothing.
        if (returnData instanceof Set) {
            Set<String> changeTypes = (Set<String>) returnData;
            if (changeTypes.isEmpty()) {
                return;
            }
            if (changeTypes.contains("delete")) {
                // 删除了执行工作包，需要刷新项目数据
                this.refreshProjectAndExecuteWorkPackList();
                this.getView().showSuccessNotification(ResManager.loadKDString("删除成功。", "WorkPackOperateEditPlugin_4", "mmc-pmpd-formplugin", new Object[0]));
            } else if (changeTypes.contains("project")) {
                // 编辑了项目
                this.refreshProjectAndExecuteWorkPackList();
                // After a project change the header is recomputed in the database and the three
                // affected header fields are reloaded.
                WorkPackageUtils.updateExecuteWorkPackManageHeader((Long) this.getModel().getValue("id"));
                this.refreshHeader();
            } else {
                // Other edits keep the execute grid's selection and reload the open job cards.
                this.refreshExecuteWorkPackList(false);
                this.refreshJobCardList(LIST_EXEC_WORKPACKAGE);
            }
        }
    }

    /**
     * edited call back of contract work pack
     *
     * @param returnData changetypes, enum from contract or execute work pack edit form
     */
    private void contractWorkPackEditedCallBack(Object returnData) {
        if (returnData instanceof Set) {
            Set<String> changeTypes = (Set<String>) returnData;
            // remove both reports and drops the execute marker, so what remains describes only the
            // contract pack. For example, {"executeworkpack"} leaves an empty set, so only the
            // project and execute grids refresh; {"delete", "executeworkpack"} refreshes both
            // sides.
            boolean refreshExecuteWorkPack = changeTypes.remove("executeworkpack");
            if (!changeTypes.isEmpty()) {
                boolean isDelete = changeTypes.contains("delete");
                // A delete clears the contract grid's selection; other edits keep it and reload
                // the contract job cards instead.
                this.refreshContractWorkPackList(isDelete);
                if (isDelete) {
                    this.getView().showSuccessNotification(ResManager.loadKDString("删除成功。", "WorkPackOperateEditPlugin_4", "mmc-pmpd-formplugin", new Object[0]));
                } else {
                    this.refreshJobCardList(LIST_CONTRACT_WORKPACKAGE);
                }

            }
            if (refreshExecuteWorkPack) {
                // 执行工作包也有变化
                this.refreshProjectAndExecuteWorkPackList();
            }
        }
    }


    /**
     * call back for project selector, fill project information
     *
     * @param returnData Map&lt;WorkPackageName, List&lt;Long&gt;&gt;, key:WorkPackageName, value is a tuple, first element is original project id, second element is target project id
     */
    private void fillProjectInfo(Object returnData) {
        // The selector returns work pack name to [original project id, target project id]. Project
        // counts in the cache are moved with the packages, the packages are saved with their new
        // project and its contract data, and the header and grids are refreshed.
        if (returnData instanceof Map) {
            Map<String, List<Long>> selectedProjectMap = (Map<String, List<Long>>) returnData;
            if (MapUtils.isEmpty(selectedProjectMap)) {
                return;
            }
            Map<Long, Integer> projectCache = this.getProjectCountCache();
            // A copy of the old project ids is kept so the project grid is refreshed only when the
            // set of ids changes.
            Set<Long> originalProjects = new HashSet<>(projectCache.keySet());
            Set<Object> targetProjectIds = new HashSet<>(16);
            Map<String, Long> name2ProjectId = Maps.newHashMapWithExpectedSize(selectedProjectMap.size());
            // First pass: collect the target project ids for the project info lookup and map each
            // name to its target.
            for (Map.Entry<String, List<Long>> entry : selectedProjectMap.entrySet()) {
                List<Long> tuple = entry.getValue();
                Long targetProjectId = tuple.get(1);
                targetProjectIds.add(targetProjectId);
                name2ProjectId.put(entry.getKey(), targetProjectId);
            }

            // Finds, within this bill, the execute work pack ids for each selected name.
            Map<String, List<Long>> workPackageIdMap = WorkPackUtils.getWorkPackageIdByName(this.getModel().getValue("id"), name2ProjectId.keySet());
            // Contract and scope data of the target projects, keyed by project id.
            Map<Object, WorkPackageProjectInfo> workPackageProjectInfoMap = WorkPackageUtils.getWorkPackageProjectInfo(targetProjectIds.toArray());
            MainEntityType dt = MetadataServiceHelper.getDataEntityType("pmpd_exec_workpack");
            List<DynamicObject> executeWorkPackgeList = new ArrayList<>(10);
            for (Map.Entry<String, List<Long>> entry : selectedProjectMap.entrySet()) {
                String name = entry.getKey();
                List<Long> tuple = entry.getValue();
                Long originalProjectId = tuple.get(0);
                List<Long> workPackageIds = workPackageIdMap.get(name);
                // 修改项目信息后，对应修改原项目上的执行工作包数量
                int size = workPackageIds.size();
                // Counts move with the packages. For example, if project 5 holds 2 packs and both
                // move to project 8, which held 1, project 5 drops out and project 8 becomes 3.
                // The original project is removed only when its count reaches zero or below;
                // otherwise its reduced count is stored.
                Integer count = projectCache.getOrDefault(originalProjectId, 0);
                count -= size;
                if (count <= 0) {
                    // 原项目上已没有执行工作包
                    projectCache.remove(originalProjectId);
                } else {
                    projectCache.put(originalProjectId, count);
                }
                // 目标项目
                Long targetProjectId = tuple.get(1);
                // The target gains the moved count; a project absent from the cache starts at 0.
                count = projectCache.getOrDefault(targetProjectId, 0);
                projectCache.put(targetProjectId, count + size);
                WorkPackageProjectInfo workPackageProjectInfo = workPackageProjectInfoMap.get(targetProjectId);
                for (Long workPackageId : workPackageIds) {
                    // Each object carries only the pack id and the fields set below, and is saved
                    // with an update rather than loaded first.
                    DynamicObject dynamicObject = new DynamicObject(dt, workPackageId);
                    // 设置目标项目,合同号等信息
                    dynamicObject.set("project_id", targetProjectId);
                    // When the target project has no info record, only the project id is set on
                    // the package.
                    if (workPackageProjectInfo != null) {
                        // 合同号
                        dynamicObject.set("contractid", workPackageProjectInfo.getContractId());
                        dynamicObject.set("contractno", workPackageProjectInfo.getContractNo());
                        // 制版类型,工作范围
                        dynamicObject.set("checktype_id", workPackageProjectInfo.getCheckTypeId());
                        dynamicObject.set("workscope_id", workPackageProjectInfo.getWorkScopeId());
                        DataEntityState dataEntityState = dynamicObject.getDataEntityState();
                        dataEntityState.setDirty((ISimpleProperty) dt.getProperty("contractid"), true);
                        dataEntityState.setDirty((ISimpleProperty) dt.getProperty("contractno"), true);
                        dataEntityState.setDirty((ISimpleProperty) dt.getProperty("checktype_id"), true);
                        dataEntityState.setDirty((ISimpleProperty) dt.getProperty("workscope_id"), true);
                    }
                    executeWorkPackgeList.add(dynamicObject);
                }
            }
            // The version difference report is built before the save, from the name to target
            // mapping and the pack ids.
            DynamicObject[] versionReport = WorkPackUtils.updateVersionDifferenceReport(name2ProjectId, workPackageIdMap);
            // The report update and the package update are passed together to
            // TXServiceHelper.executeWithTX.
            TXServiceHelper.executeWithTX(() -> {
                // update version difference report
                SaveServiceHelper.update(versionReport);
                // save work pack execute
                SaveServiceHelper.update(executeWorkPackgeList.toArray(new DynamicObject[0]));
            });
            // 更新表头信息
            WorkPackageUtils.updateExecuteWorkPackManageHeader((Long) this.getModel().getValue("id"));
            this.refreshHeader();
            // The project list is refreshed only when the set of project ids differs. The count
            // cache is always written back.
            if (!originalProjects.equals(projectCache.keySet())) {
                this.refreshProjectList(projectCache.keySet());
            }
            // The cache is written back even when the id set is unchanged, because the counts may
            // have changed.
            this.getPageCache().put(CACHEKEY_PROJECT, SerializationUtils.toJsonString(projectCache));
            // The execute grid is rebuilt with its selection cleared, since the packages' projects
            // changed.
            this.refreshExecuteWorkPackList(true);
            this.getView().showSuccessNotification(ResManager.loadKDString("获取项目号成功。", "WorkPackOperateEditPlugin_5", "mmc-pmpd-formplugin", new Object[0]));
        }
    }

    /**
     * call back of work card selector and match
     *
     * @param billListKey who call this method
     * @param returnData  work card select result
     */
    private void workCardSelectedCallBack(String billListKey, Object returnData) {
        if (returnData instanceof Map) {
            // The work card selector returns a map of string keys to long values, which the helper
            // applies to the selected pack.
            Map<String, Long> returnMap = (Map<String, Long>) returnData;
            // The pack is the current row of the grid named by the callback id at the time the
            // selector closes.
            DynamicObject workPack = this.getCurrentSelectedWorkPack(billListKey);
            boolean success = WorkPackUtils.handleSelectedWorkCard(returnMap, workPack);
            if (success) {
                // On success the embedded job cards of the same grid are reloaded to show the
                // matched cards.
                this.refreshJobCardList(billListKey);
                this.getView().showSuccessNotification(ResManager.loadKDString("工卡选择匹配成功。", "WorkPackOperateEditPlugin_6", "mmc-pmpd-formplugin", new Object[0]));
            }
        }
    }

    /**
     * get the selected work pack from bill list
     *
     * @param billListKey bill list key
     * @return work pack dynamic object
     */
    private DynamicObject getCurrentSelectedWorkPack(String billListKey) {
        // Loads the current row's work pack with only its work card fields, using a partial entity
        // type; the current row must exist.
        BillList billList = this.getControl(billListKey);
        ListSelectedRow selectedRow = billList.getCurrentSelectedRowInfo();
        boolean isContractWorkPack = LIST_CONTRACT_WORKPACKAGE.equals(billListKey);
        String entityNumber = isContractWorkPack ? "pmpd_contract_workpack" : "pmpd_exec_workpack";
        // The field set differs between contract and execute packs, as chosen by the helper.
        DynamicObjectType subDataEntityType = EntityMetadataCache.getSubDataEntityType(entityNumber, WorkPackUtils.getWorkCardInfoFields(isContractWorkPack));
        return BusinessDataServiceHelper.loadSingle(selectedRow.getPrimaryKeyValue(), subDataEntityType);
    }

    /**
     * callback for contract select
     *
     * @param returnData selected contract rows
     */
    private void contractSelectedCallBack(Object returnData) {
        if (returnData instanceof ListSelectedRowCollection) {
            ListSelectedRowCollection listSelectedRows = (ListSelectedRowCollection) returnData;
            // Only the first returned contract row is used.
            ListSelectedRow listSelectedRow = listSelectedRows.get(0);
            BillList billList = getControl(LIST_CONTRACT_WORKPACKAGE);
            // The target pack is the contract grid's current row when the picker closes.
            Object contractWorkPackId = billList.getCurrentSelectedRowInfo().getPrimaryKeyValue();
            DynamicObjectType subDataEntityType = EntityMetadataCache.getSubDataEntityType("pmpd_contract_workpack", WorkPackUtils.getContractInfoFields());
            DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(contractWorkPackId, subDataEntityType);
            WorkPackUtils.saveContractInfo(dynamicObject, listSelectedRow);
            // The contract grid keeps its selection, so the one-shot flag is set.
            this.refreshContractWorkPackList(false);
            this.getView().showSuccessNotification(ResManager.loadKDString("合同信息获取成功。", "WorkPackOperateEditPlugin_7", "mmc-pmpd-formplugin", new Object[0]));
        }
    }

    /**
     * refresh inner client view
     *
     * @param listKey listview key, identify refresh which inner client view
     */
    private void refreshJobCardList(String listKey) {
        // Reloads the embedded job cards of the given grid from the database for the work pack
        // already cached against that view, with no comparison of ids; it returns silently when no
        // view or no loaded id is recorded.
        String cacheChildPageId = this.getPageCache().get(listKey);
        if (cacheChildPageId == null) {
            return;
        }
        IFormView childView = this.getView().getView(cacheChildPageId);
        if (childView == null) {
            return;
        }
        String cacheHeaderId = this.getPageCache().get(cacheChildPageId);
        if (cacheHeaderId == null) {
            return;
        }
        BillModel billModel = ((BillModel) childView.getModel());
        // Work pack ids are cached as decimal strings, so they are parsed back to long here.
        billModel.load(Long.parseLong(cacheHeaderId));
        childView.updateView("entryentity");
        this.getView().sendFormAction(childView);
    }


    /**
     * 仅刷新执行工作包分录上与作业相关的字段
     */
    private void refreshJobCardListForWorkOrder() {
        // Same lookups as refreshJobCardList(String), but only for the execute grid's embedded
        // form.
        String cacheChildPageId = this.getPageCache().get(LIST_EXEC_WORKPACKAGE);
        if (cacheChildPageId == null) {
            return;
        }
        IFormView childView = this.getView().getView(cacheChildPageId);
        if (childView == null) {
            return;
        }
        String cacheHeaderId = this.getPageCache().get(cacheChildPageId);
        if (cacheHeaderId == null) {
            return;
        }
        BillModel billModel = (BillModel) childView.getModel();
        // Only the job id, job number and sequence number fields are reloaded, and the entry grid
        // is redrawn after that reload.
        BillModelUtils.reloadFields(billModel, Sets.newHashSet("jobid", "jobno", "sequencenumber"),
                () -> childView.updateView("entryentity"));
        this.getView().sendFormAction(childView);
    }

    /**
     * call back of import
     *
     * @param importType import type
     */
    private void importCallBack(String importType) {
        // Import callbacks use "import-" plus the entity number; any other id, including a modal
        // closed without data, is ignored.
        if ((IMPORT_CALLBACKKEY_PREFIX + "pmpd_contract_workpack").equals(importType)) {
            // 刷新合同工作包
            this.refreshContractWorkPackList(true);
        } else if ((IMPORT_CALLBACKKEY_PREFIX + "pmpd_exec_workpack").equals(importType)) {
            // 刷新项目
            this.refreshProjectAndExecuteWorkPackList();
            // An execute pack import can change projects and header values, so the header is
            // reloaded as well.
            this.refreshHeader();
        }
    }

    private Object[] getSelectedProject() {
        // Primary keys of the selected project rows; empty when none are selected.
        BillList billList = this.getControl(LIST_PROJECT);
        return billList.getSelectedRows().getPrimaryKeyValues();
    }

    /**
     * refresh execute work pack data
     *
     * @param clearSelection clear select row or not
     */
    private void refreshExecuteWorkPackList(boolean clearSelection) {
        // Filters the execute grid by the selected projects, or removes the project filter when
        // none are selected, then refreshes it.
        BillList billList = this.getControl(LIST_EXEC_WORKPACKAGE);
        Object[] projectIds = this.getSelectedProject();
        List<QFilter> filters = billList.getFilterParameter().getQFilters();
        if (ArrayUtils.isNotEmpty(projectIds)) {
            filters.add(new QFilter("project", "in", projectIds));
        } else {
            filters.removeIf(filter -> "project".equals(filter.getProperty()));
        }
        billList.refresh();
        // true clears the selection and picks the first row; false keeps the selection and sets
        // the one-shot flag, so the next row click on a work pack grid skips its job card reload.
        if (clearSelection) {
            billList.clearSelection();
            billList.selectRows(0);
        } else {
            this.getPageCache().put(CACHEKEY_ONLY_REFRESH_HEADER, "true");
        }
    }

    /**
     * refresh header when update project
     */
    private void refreshHeader() {
        // Only these three header fields are reloaded from the database and redrawn, without
        // reloading the whole bill.
        HashSet<String> updateFields = Sets.newHashSet("checktype", "workscope", "estimatedentrytime");
        BillModelUtils.reloadFields((IBillModel) this.getModel(), updateFields,
                () -> {
                    for (String updateField : updateFields) {
                        this.getView().updateView(updateField);
                    }
                });
    }

    /**
     * refresh project bill list data
     */
    private void refreshProjectList(Set<Long> projectIds) {
        // Replaces the whole filter of the project grid with the given ids and clears the
        // selection.
        BillList billList = this.getControl(LIST_PROJECT);
        billList.setFilterParameter(new FilterParameter(new QFilter("id", "in", projectIds), null));
        billList.clearSelection();
        billList.refresh();
    }

    /**
     * refresh project list and execute work pack list,
     * when project is changed or execute work pack's project info is changed the execute work pack list should be refresh
     */
    private void refreshProjectAndExecuteWorkPackList() {
        // The old counts must be read before initWorkPackProjectCountCache, because that call
        // overwrites the cache.
        Map<Long, Integer> projectCache = this.getProjectCountCache();
        Set<Long> projectIds = this.initWorkPackProjectCountCache();
        // compare cache and current projectIds
        boolean projectChanged = !projectCache.keySet().equals(projectIds);
        if (projectChanged) {
            this.refreshProjectList(projectIds);
        }
        // refresh data
        this.refreshExecuteWorkPackList(true);
    }

    /**
     * init work pack project count cache
     *
     * @return projectIds
     */
    private Set<Long> initWorkPackProjectCountCache() {
        // Counts this bill's execute work packs per project and stores the result as JSON in the
        // page cache. Packs without a project read as 0 and are skipped. For example, packs on
        // projects 5, 5, 8 and none give {5: 2, 8: 1}.
        Map<Long, Integer> projectCountCache = new HashMap<>(16);
        String selectFields = "project";
        QFilter[] filters = {new QFilter("manageid", "=", this.getModel().getValue("id"))};
        try (DataSet dataSet = QueryServiceHelper.queryDataSet(this.getClass().getSimpleName(), "pmpd_exec_workpack", selectFields, filters, null)) {
            for (Row row : dataSet) {
                Long projectId = ObjectConverterWrapper.getLong(row.get(0));
                if (projectId == 0L) {
                    continue;
                }
                // Starts a project at 0 and then stores count plus one.
                Integer count = projectCountCache.computeIfAbsent(projectId, k -> 0);
                projectCountCache.put(projectId, count + 1);
            }
        }
        // JSON turns the Long keys into strings, which getProjectCountCache parses back.
        this.getPageCache().put(CACHEKEY_PROJECT, SerializationUtils.toJsonString(projectCountCache));
        return projectCountCache.keySet();
    }

    /**
     * refresh contract work pack data
     *
     * @param clearSelection clear select rows or not
     */
    private void refreshContractWorkPackList(boolean clearSelection) {
        // true clears the selection and selects the first row; false keeps the selection and sets
        // the one-shot flag.
        BillList billList = this.getControl(LIST_CONTRACT_WORKPACKAGE);
        billList.refresh();
        if (clearSelection) {
            billList.clearSelection();
            billList.selectRows(0);
        } else {
            this.getPageCache().put(CACHEKEY_ONLY_REFRESH_HEADER, "true");
        }
    }

    /**
     * get project count cache from page cache
     *
     * @return project count map, key is project's id, and the value is execute work pack's count
     */
    private Map<Long, Integer> getProjectCountCache() {
        // Missing cache gives an empty mutable map, so callers can add to it.
        String cacheJson = this.getPageCache().get(CACHEKEY_PROJECT);
        if (cacheJson == null) {
            return new HashMap<>(16);
        }
        Map<String, Integer> cacheMap = SerializationUtils.fromJsonString(cacheJson, HashMap.class);
        // Keys come back from JSON as strings and are parsed into Long project ids.
        return cacheMap.entrySet().stream().collect(Collectors.toMap(entry -> Long.parseLong(entry.getKey()), Map.Entry::getValue));
    }

    /**
     * import execute work pack via background task
     */
    private void importExecuteWorkPack() {
        // Starts an import of execute packs with its import plugin class.
        this.executeWorkPackImport("pmpd_exec_workpack", ExecuteWorkPackageImport.class.getName());
    }

    /**
     * import contract work pack via background task
     */
    private void importContractWorkPack() {
        // Starts an import of contract packs with its import plugin class.
        this.executeWorkPackImport("pmpd_contract_workpack", ContractWorkPackageImport.class.getName());
    }

    /**
     * import data via background task
     *
     * @param entityNumber     work pack entity number
     * @param importPluginName import plugin
     */
    private void executeWorkPackImport(String entityNumber, String importPluginName) {
        Object manageId = this.getModel().getValue("id");
        Object orgId = this.getModel().getValue("org_id");
        // The import starts with this bill's id and organization; the returned page id identifies
        // the import form.
        String pageId = WorkPackImportUtils.startImport(this, manageId, orgId, entityNumber, importPluginName);
        // The view is taken without plugins, and two radio fields on it are disabled before the
        // state is sent to the client.
        IFormView childView = this.getView().getViewNoPlugin(pageId);
        if (childView != null) {
            childView.setEnable(Boolean.FALSE, "radiofield1", "radiofield2");
            this.getView().sendFormAction(childView);
        }
    }

    /**
     * show work pack panel and project panel
     *
     * @param isShow show or not
     */
    private void showWorkPackPanel(Boolean isShow) {
        // Shows or hides the work pack and project panels together.
        this.getView().setVisible(isShow, "flex_workpackinfo", "flex_project");
    }


    /**
     * init work pack lists and project list
     */
    private void initBillList(boolean fromDatabase) {
        // The work pack grids are set up before the project grid, which also builds the project
        // count cache.
        this.initWorkPackList(fromDatabase);
        this.initProjectList(fromDatabase);
    }

    /**
     * init work pack list data
     *
     * @param fromDatabase if form is from database
     */
    private void initWorkPackList(boolean fromDatabase) {
        boolean showJobCardList = this.showJobCardList();
        QFilter filter;
        // A stored bill filters packs by its id; a new bill uses a condition that matches no row,
        // so both grids start empty.
        if (fromDatabase) {
            filter = new QFilter("manageid", "=", this.getModel().getValue("id"));
        } else {
            filter = new QFilter("1", "!=", 1);
        }
        this.initWorkPackList(LIST_CONTRACT_WORKPACKAGE, filter, showJobCardList);
        this.initWorkPackList(LIST_EXEC_WORKPACKAGE, filter, showJobCardList);
    }

    /**
     * init work pack listview
     *
     * @param key             listview key
     * @param filter          filter
     * @param showJobCardList is show job card list bill from listview
     */
    private void initWorkPackList(String key, QFilter filter, boolean showJobCardList) {
        BillList billList = this.getControl(key);
        billList.setFilterParameter(new FilterParameter(filter, null));
        billList.refresh();
        // First rows are preselected only in job card mode, where a row drives the embedded form.
        if (showJobCardList) {
            // only work pack job card form need select row
            billList.selectRows(0);
        }
    }

    /**
     * init project list data and refresh project list data
     *
     * @param fromDatabase if form is from database
     */
    private void initProjectList(boolean fromDatabase) {
        // A stored bill counts its packs per project and caches the result; a new bill has no
        // projects.
        Set<Long> projectIds = fromDatabase ? this.initWorkPackProjectCountCache() : Collections.emptySet();
        this.refreshProjectList(projectIds);
        // 刷新下侧风险单 根据projectIds
        this.refreshNRCList(projectIds);
    }

    /**
     * show import result details
     *
     * @param entityNumber the real sourceobj needs in importlog, it is work pack entity number
     */
    private void showImportDetailsList(String entityNumber) {
        // Opens the import log list filtered by the import title built from the caption and this
        // bill's id and by the imported entity, with the caption prepended to the log form's own
        // caption.
        ListShowParameter listShowParameter = ShowFormHelper.createShowListForm("bos_importlog", false, 0, false);
        List<QFilter> filters = listShowParameter.getListFilterParameter().getQFilters();
        String caption = ResManager.loadKDString("工作包", "WorkPackOperateEditPlugin_9", "mmc-pmpd-formplugin", new Object[0]);
        filters.add(new QFilter("name", "=", WorkPackImportUtils.buildImportFormTitle(caption, this.getModel().getValue("id"))));
        filters.add(new QFilter("sourceobj", "=", entityNumber));
        listShowParameter.setCaption(caption + FormMetadataCache.getFormConfig("bos_importlog").getCaption().toString());
        this.getView().showForm(listShowParameter);
    }

    /**
     * 显示多页处理
     */
    private void showMultiPageProcessingList() {
        // Passes the ids of this bill's execute work packs to the multi-page processing list.
        List<Object> executeWorkPackageIdList = WorkPackageUtils.listExecuteWorkPackageId(this.getModel().getValue("id"));
        WorkPackUtils.showMultiPageProcessingList(this, executeWorkPackageIdList);
    }

    /**
     * show project selector form
     */
    private void showProjectSelector() {
        FormShowParameter formShowParameter = new FormShowParameter();
        // Opens the project selector with the bill and equipment ids; its result is the name to
        // project map handled by fillProjectInfo.
        formShowParameter.setFormId("pmpd_project_selector");
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        Map<String, Object> customParams = formShowParameter.getCustomParams();
        customParams.put("executeWorkPackageManageId", this.getModel().getValue("id"));
        customParams.put("equipmentId", this.getModel().getValue("equipment_id"));
        formShowParameter.setCloseCallBack(new CloseCallBack(this, "projectSelector"));
        this.getView().showForm(formShowParameter);
    }


    /**
     * cancel ready
     */
    private void cancelReady(ListSelectedRowCollection listSelectedRowCollection) {
        // Cancel-ready keeps the execute grid's selection and sets the one-shot flag.
        this.executeOperate("pmpd_exec_workpack",
                "cancelready", listSelectedRowCollection.getPrimaryKeyValues(),
                () -> this.refreshExecuteWorkPackList(false));
    }

    /**
     * ready
     */
    private void ready(ListSelectedRowCollection listSelectedRowCollection) {
        // Ready refreshes the same way as cancel-ready.
        this.executeOperate("pmpd_exec_workpack",
                "ready", listSelectedRowCollection.getPrimaryKeyValues(),
                () -> this.refreshExecuteWorkPackList(false));
    }

    private void refreshNRCList(Set<Long> projectIds) {
        // Filters the risk grid by the project field of its tree entry rows, then refreshes it.
        BillList billList = getControl("list_nrc");
        FilterParameter filterParameter = new FilterParameter();
        filterParameter.setFilter(new QFilter("treeentryentity.project", "in", projectIds));
        billList.setFilterParameter(filterParameter);
        billList.refresh();
    }

    private void resetWorkPackListFilter() {
        // One FilterParameter instance is shared by both work pack grids; each gets this bill's id
        // filter.
        QFilter filter = new QFilter("manageid", "=", this.getModel().getValue("id"));
        FilterParameter filterParameter = new FilterParameter(filter, null);
        BillList billList = getControl("list_contract_workpackage");
        billList.setFilterParameter(filterParameter);
        billList.refresh();
        billList = getControl("list_exec_workpackage");
        billList.setFilterParameter(filterParameter);
        billList.refresh();
    }

    /**
     * Opens the work order form without the generate flag and without disabling the toolbar item;
     * its close callback still enables that item.
     */
    private void shwoGenerateWorkOrder(ListSelectedRowCollection listSelectedRowCollection) {
        showGenWorkOrderForm(listSelectedRowCollection, false);
    }

    /**
     * 显示生成作业界面
     *
     * @param listSelectedRowCollection 选择的执行工作包列表
     * @param gen                       是否生成作业
     */
    private void showGenWorkOrderForm(ListSelectedRowCollection listSelectedRowCollection, boolean gen) {
        // Ids are serialized in selection order as "sortedIds"; the "newtask" flag is set only in
        // generate mode, and the bill id is passed as "manageid". The form closes to the
        // "generateWorkOrder" callback.
        Object[] ids = listSelectedRowCollection.stream().map(ListSelectedRow::getPrimaryKeyValue).toArray();
        ListShowParameter showParameter = ShowFormHelper.createShowListForm("pmpd_exepkg_workorder", false);
        showParameter.setCloseCallBack(new CloseCallBack(this, "generateWorkOrder"));
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        showParameter.setCustomParam("sortedIds", SerializationUtils.toJsonString(ids));
        showParameter.setLookUp(false);
        if (gen) {
            showParameter.setCustomParam("newtask", "1");
        }
        showParameter.setCustomParam("manageid", this.getModel().getValue("id"));
        this.getView().showForm(showParameter);
    }

}
