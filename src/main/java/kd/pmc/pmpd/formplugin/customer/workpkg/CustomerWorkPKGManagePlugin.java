/*
 * Backs a customer work package form with one header record and two entry grids. The rows of both
 * grids are separate detail records in their own entity, linked to the header through wkpkgmaid.
 * Records with workpkgtype "1" load into ofentryentity and those with type "2" into exentryentity.
 * On bind, button visibility follows operation permissions and the grids are filled from storage.
 * Each grid's save, submit, audit, unaudit and delete buttons validate the header, take the
 * selected rows and move their status from A to B to C and back to A. They then save the header
 * and write the detail records directly. Choosing a ledger in materialmtcinfo fills and locks the
 * row's model field, and the ledger lookup is limited to the header customer.
 */
package kd.pmc.pmpd.formplugin.customer.workpkg;

import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.id.ID;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.pmc.pmbd.common.util.CommonUtils;

/**
 * 客户工作包管理插件
 */
public class CustomerWorkPKGManagePlugin extends AbstractFormPlugin implements BeforeF7SelectListener {

    /**
     * Header entity: saved through the save operation and queried when checking that billno is
     * unique.
     */
    private static final String PMPD_CUSTOMER_WORKPKG_MA = "pmpd_customer_workpkg_ma";
    /**
     * Detail entity that stores the rows of both grids; this plugin queries, builds, saves and
     * deletes its records directly.
     */
    private static final String PMPD_CUSTOMER_WKPKG_MODEL = "pmpd_customer_wkpkg_model";
    /**
     * This and the next constant are the permission entities checked for the buttons of the
     * ofentryentity and exentryentity grids; they are also passed to the row handlers as entityId.
     */
    private static final String PMPD_CUSTOMER_WKPKG_OF = "pmpd_customer_wkpkg_of";
    private static final String PMPD_CUSTOMER_WKPKG_EX = "pmpd_customer_wkpkg_ex";
    /**
     * Entry keys of the two grids; the handlers compare against them to choose between of- and
     * ex-prefixed field keys.
     */
    private static final String OFENTRYENTITY = "ofentryentity";
    private static final String EXENTRYENTITY = "exentryentity";


    /**
     * Permissions are set before the grids are filled, and the dirty flag is cleared last so that
     * rows loaded by initData do not leave the form marked as changed.
     */
    @Override
    public void afterBindData(EventObject e) {
        // 初始化按钮权限
        initOpAuthority();
        // 初始化数据
        initData();
        // 数据更新后不再要求保存
        this.getModel().setDataChanged(false);
    }


    /**
     * Builds one grid row per stored detail record of the current header and sets each row's edit
     * lock. The index returned by createNewEntryRow is the row every following setValue writes to,
     * so each record's values land on the row just added for it.
     */
    private void initData() {
        this.getModel().beginInit();
        Long id = (Long) this.getModel().getValue("id");
        // id is unboxed here; a new, unsaved header has 0 and is shown with empty grids.
        if (id != 0) {
            List<Map<String, Object>> customerWkpkgDetails = getCustomerWkpkgDetails(id);
            // Each map is one detail record keyed by the field names queried in
            // getCustomerWkpkgDetails. A record whose workpkgtype is neither "1" nor "2" gets no
            // row, but its billstatus still counts toward the header lock further down.
            for (Map<String, Object> map : customerWkpkgDetails) {
                //分别控制两个分录是否可编辑
                if ("1".equals(map.get("workpkgtype"))) { //维护维修
                    int size = this.getModel().createNewEntryRow(OFENTRYENTITY); //新增分录行
                    this.getModel().setValue("ofmaintenequipmodel", map.get("maintenequipmodel"), size); //保养设备型号
                    this.getModel().setValue("ofmaterialmtcinfo", map.get("materialmtcinfo"), size); //设备台账
                    this.getModel().setValue("ofinspection", map.get("inspection"), size); //保养正检项目
                    this.getModel().setValue("ofworkcontent", map.get("workcontent"), size); //工作内容
                    this.getModel().setValue("ofestimatestartdate", map.get("estimatestartdate"), size); //预计通信日期
                    this.getModel().setValue("ofworkpkgname", map.get("workpkgname"), size); //工作包名称
                    this.getModel().setValue("ofgetworkpkgdate", map.get("getworkpkgdate"), size); //领取工作包日期
                    this.getModel().setValue("ofdesc", map.get("desc"), size); //备注
                    this.getModel().setValue("ofbillstatus", map.get("billstatus"), size); //单据状态
                    this.getModel().setValue("ofworkpkgtype", map.get("workpkgtype"), size); //工作包类型
                    // The stored record id is kept on the row so later saves update that same
                    // record and deletes can find it.
                    this.getModel().setValue("ofwkpkgdeid", map.get("id"), size); //id
                    this.getModel().setValue("ofcreater", map.get("creator"), size); //创建人
                    this.getModel().setValue("ofcreatedate", map.get("createtime"), size); //创建日期
                    this.getModel().setValue("ofmodifier", map.get("modifier"), size); //修改人
                    this.getModel().setValue("ofmodifydate", map.get("modifytime"), size); //修改日期
                    this.getModel().setValue("ofauditor", map.get("auditor"), size); //审核人
                    this.getModel().setValue("ofauditdate", map.get("auditdate"), size); //审核日期

                    //判断单据状态是否能修改
                    if (!"A".equals(map.get("billstatus"))) {
                        setEnableOf(false, size);
                    } else if (map.get("materialmtcinfo") != null && (Long) map.get("materialmtcinfo") != 0) { //保养设备台账有值，保养设备型号不可编辑
                        this.getView().setEnable(false, size, "ofmaintenequipmodel");
                    }
                }

                if ("2".equals(map.get("workpkgtype"))) { //当前工作包为外返工作包
                    int size = this.getModel().createNewEntryRow(EXENTRYENTITY); //新增分录行
                    this.getModel().setValue("exmaintenequipmodel", map.get("maintenequipmodel"), size); //保养设备型号
                    this.getModel().setValue("exmaterialmtcinfo", map.get("materialmtcinfo"), size); //设备台账
                    this.getModel().setValue("exinspection", map.get("inspection"), size); //保养正检项目
                    this.getModel().setValue("exworkcontent", map.get("workcontent"), size); //工作内容
                    this.getModel().setValue("exestimatestartdate", map.get("estimatestartdate"), size); //预计通信日期
                    this.getModel().setValue("exworkpkgname", map.get("workpkgname"), size); //工作包名称
                    this.getModel().setValue("exgetworkpkgdate", map.get("getworkpkgdate"), size); //领取工作包日期
                    this.getModel().setValue("exdesc", map.get("desc"), size); //备注
                    this.getModel().setValue("exbillstatus", map.get("billstatus"), size); //单据状态
                    this.getModel().setValue("exworkpkgtype", map.get("workpkgtype"), size); //工作包类型
                    this.getModel().setValue("exwkpkgdeid", map.get("id"), size); //id
                    this.getModel().setValue("excreater", map.get("creator"), size); //创建人
                    this.getModel().setValue("excreatedate", map.get("createtime"), size); //创建日期
                    this.getModel().setValue("exmodifier", map.get("modifier"), size); //修改人
                    this.getModel().setValue("exmodifydate", map.get("modifytime"), size); //修改日期
                    this.getModel().setValue("exauditor", map.get("auditor"), size); //审核人
                    this.getModel().setValue("exauditdate", map.get("auditdate"), size); //审核日期

                    //判断单据状态是否能修改
                    if (!"A".equals(map.get("billstatus"))) {
                        setEnableEx(false, size);
                    } else if (map.get("materialmtcinfo") != null && (Long) map.get("materialmtcinfo") != 0) { //保养设备台账有值，保养设备型号不可编辑
                        this.getView().setEnable(false, size, "exmaintenequipmodel");
                    }
                }

                //存在已审核的工作包时,表头部分不可编辑
                if ("C".equals(map.get("billstatus"))) {
                    setEnableTableHead(false);
                }
            }
        }
        // Closes the init block opened at the top; the two updateView calls refresh both grids so
        // the rows and locks set here appear.
        this.getModel().endInit();
        this.getView().updateView("ofentryentity");
        this.getView().updateView("exentryentity");
    }


    /**
     * 设置维护维修分录是否可编辑
     */
    private void setEnableOf(boolean b, int size) {
        // Covers only the user-entered fields of one row; status, id, creator and audit fields are
        // not in the list. Passing true also unlocks the model field, which afterDoOperation locks
        // again for rows that have a ledger.
        this.getView().setEnable(b, size, "ofmaintenequipmodel", "ofmaterialmtcinfo", "ofinspection",
                "ofworkcontent", "ofestimatestartdate", "ofworkpkgname", "ofgetworkpkgdate", "ofdesc");
    }

    /**
     * 设置外返工作包分录是否可编辑
     */
    private void setEnableEx(boolean b, int size) {
        // Same field set as setEnableOf, for an exentryentity row.
        this.getView().setEnable(b, size, "exmaintenequipmodel", "exmaterialmtcinfo", "exinspection",
                "exworkcontent", "exestimatestartdate", "exworkpkgname", "exgetworkpkgdate", "exdesc");
    }

    /**
     * 设置表头部分是否可编辑
     */
    private void setEnableTableHead(boolean b) {
        // Header fields that stay locked while any detail row is in status "C".
        this.getView().setEnable(b, "billno", "customer", "year", "desc");
    }


    /**
     * 根据维护工作包主单的id，查询出对应的分录明细
     *
     * @param id 维护工作包主单id
     * @return 每行明细数据放入一个map，组成的列表
     */
    private List<Map<String, Object>> getCustomerWkpkgDetails(Long id) {
        // Reads every detail record of one header, of both types, in a single query on wkpkgmaid.
        QFilter idFilter = new QFilter("wkpkgmaid", "=", id);
        String selectFields = CommonUtils.getSelects("id", "maintenequipmodel", "materialmtcinfo", "inspection",
                "workcontent", "estimatestartdate", "workpkgname", "getworkpkgdate", "desc", "workpkgtype",
                "wkpkgmaid", "billstatus", "modifier", "auditdate", "createtime", "creator", "modifytime", "auditor");
        List<Map<String, Object>> list = new ArrayList<>(8);
        // The DataSet is closed by try-with-resources, and the list is fully built before the
        // return, so callers never touch the closed set.
        try (DataSet ds = QueryServiceHelper.queryDataSet("getPmpdCustomerWkpkgModel", PMPD_CUSTOMER_WKPKG_MODEL,
                selectFields, idFilter.toArray(), null)) {
            for (Row row : ds) {
                Map<String, Object> map = new HashMap<>(18);
                // Base data fields are read as Long ids; initData treats a null or 0
                // materialmtcinfo as no ledger.
                map.put("id", row.getLong("id"));
                map.put("maintenequipmodel", row.getLong("maintenequipmodel")); //保养设备型号
                map.put("materialmtcinfo", row.getLong("materialmtcinfo")); //设备台账
                map.put("inspection", row.getString("inspection")); //保养正检项目
                map.put("workcontent", row.getString("workcontent")); //工作内容
                map.put("estimatestartdate", row.getDate("estimatestartdate")); //预计通信日期
                map.put("workpkgname", row.getString("workpkgname")); //工作包名称
                map.put("getworkpkgdate", row.getDate("getworkpkgdate")); //领取工作包日期
                map.put("desc", row.getString("desc")); //备注
                map.put("workpkgtype", row.getString("workpkgtype")); //工作包类型
                map.put("wkpkgmaid", row.getLong("wkpkgmaid")); //所属工作包
                map.put("billstatus", row.getString("billstatus")); //单据状态
                map.put("modifier", row.getLong("modifier")); //修改人
                map.put("createtime", row.getDate("createtime")); //创建日期
                map.put("creator", row.getLong("creator")); //创建人
                map.put("modifytime", row.getDate("modifytime")); //修改日期
                map.put("auditdate", row.getDate("auditdate")); //审核日期
                map.put("auditor", row.getLong("auditor")); //审核人
                list.add(map);
            }
            return list;
        }
    }


    /**
     * Both grids share the same five handlers, which tell the grids apart by the entry key passed
     * in. Keys not listed pass through with no extra work. The detail records are written here,
     * before the form operation itself runs.
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs e) {
        super.beforeDoOperation(e);
        FormOperate formOperate = (FormOperate) e.getSource();
        String operateKey = formOperate.getOperateKey();
        switch (operateKey) {
            // 维护维修分录
            case "ofsave":      //保存
                this.insertWkPkgDes(PMPD_CUSTOMER_WKPKG_OF, OFENTRYENTITY);
                break;
            case "ofsubmit":    //提交
                this.submitWkPkgDes(PMPD_CUSTOMER_WKPKG_OF, OFENTRYENTITY);
                break;
            case "ofaudit":     //审核
                this.auditWkPkgDes(PMPD_CUSTOMER_WKPKG_OF, OFENTRYENTITY);
                break;
            case "ofunaudit":   //反审核
                this.unAuditWkPkgDes(PMPD_CUSTOMER_WKPKG_OF, OFENTRYENTITY);
                break;
            case "deleteofentry":   //删除分录
                this.deleteWkPkgDes(PMPD_CUSTOMER_WKPKG_OF, OFENTRYENTITY);
                break;

            // 外返工作包分录
            case "exsave":      //保存
                this.insertWkPkgDes(PMPD_CUSTOMER_WKPKG_EX, EXENTRYENTITY);
                break;
            case "exsubmit":    //提交
                this.submitWkPkgDes(PMPD_CUSTOMER_WKPKG_EX, EXENTRYENTITY);
                break;
            case "exaudit":     //审核
                this.auditWkPkgDes(PMPD_CUSTOMER_WKPKG_EX, EXENTRYENTITY);
                break;
            case "exunaudit":   //反审核
                this.unAuditWkPkgDes(PMPD_CUSTOMER_WKPKG_EX, EXENTRYENTITY);
                break;
            case "deleteexentry":   //删除分录
                this.deleteWkPkgDes(PMPD_CUSTOMER_WKPKG_EX, EXENTRYENTITY);
                break;

        }
    }


    /**
     * “编码”和“客户”非空校验及编码唯一性校验
     */
    private boolean billNoIllegal() {

        // Returns true to stop the caller when billno or customer is missing, or when billno is
        // already used by another header. Example with header id 100 stored as "WP01": keeping
        // "WP01" passes at the first query. Changing it to "WP02" while another header has "WP02"
        // shows the tip and returns true. A new header typing "WP01" also returns true.
        if (this.checkBillNoIsNull()) {
            return true;
        }

        //修改已存在的编码校验,判断是否是当前单据的编码
        long pkValue = (Long) this.getModel().getDataEntity().getPkValue();
        // Only a saved header can match its own stored billno; a pk of 0 goes straight to the
        // lookup across all headers.
        if (pkValue != 0) {
            QFilter qFilter = new QFilter("id", "=", pkValue);
            DynamicObject dynamicObject = QueryServiceHelper.queryOne(PMPD_CUSTOMER_WORKPKG_MA, "billno",
                    qFilter.toArray());
            if (((String) this.getModel().getValue("billno")).equals(dynamicObject.getString("billno"))) {
                return false;
            }
        }

        // 编码不能与已保存数据编码相同
        QFilter qFilter = new QFilter("billno", "=", this.getModel().getValue("billno"));
        // Reaching this point means billno differs from this header's stored value, so any hit
        // belongs to another header.
        DynamicObject dynamicObject = QueryServiceHelper.queryOne(PMPD_CUSTOMER_WORKPKG_MA, "billno", qFilter.toArray());
        if (ObjectUtils.isEmpty(dynamicObject)) {
            return false;
        }
        String errInfo = String.format(
                ResManager.loadKDString("“编码”值“%s”已存在，请输入其他值。",
                        "CustomerWorkPKGManagePlugin_19", "mmc-pmpd-formplugin"),
                this.getModel().getValue("billno"));
        this.getView().showTipNotification(errInfo);
        return true;
    }

    //判断数据是否非空
    private boolean checkBillNoIsNull() {
        //编码不能为空
        String billNo = (String) this.getModel().getValue("billno");
        // Each check shows its tip and returns at the first failure, so only one message appears
        // per click.
        if (billNo == null || billNo.isEmpty()) {
            this.getView().showTipNotification(ResManager.loadKDString("单据编号不能为空。",
                    "CustomerWorkPKGManagePlugin_11", "mmc-pmpd-formplugin"));
            return true;
        }

        //客户不能为空
        DynamicObject customer = (DynamicObject) this.getModel().getValue("customer");
        if (customer == null) {
            this.getView().showTipNotification(ResManager.loadKDString("客户不能为空。",
                    "CustomerWorkPKGManagePlugin_18", "mmc-pmpd-formplugin"));
            return true;
        }

        return false;
    }


    /**
     * 删除分录
     */
    private void deleteWkPkgDes(String entityId, String entryentity) {
        // 编码和客户校验
        if (this.billNoIllegal()) {
            return;
        }
        // Deletes only the selected rows still in status "A"; other selected rows stay in the grid
        // and in storage without a message, provided at least one row qualifies. Example: rows 0
        // ("A") and 1 ("B") selected → row 0 leaves the grid and its record is deleted by id,
        // while row 1 is kept. Unlike the other handlers, this one does not save the header.
        EntryGrid entryGrid = this.getControl(entryentity);
        int[] selectRows = entryGrid.getSelectRows();
        if (selectRows.length == 0) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择要删除的数据。",
                    "CustomerWorkPKGManagePlugin_9", "mmc-pmpd-formplugin"));
            return;
        }

        List<Integer> rowList = new ArrayList<>(selectRows.length);
        // Ids go into a set, so duplicate values collapse into one filter value.
        Set<Object> ids = new HashSet<>(selectRows.length);
        // Rows are filtered by the status field of the grid passed in; an entry key that matches
        // neither grid collects nothing and ends at the tip below.
        for (int row : selectRows) {
            if (OFENTRYENTITY.equals(entryentity)) {
                if ("A".equals(this.getModel().getValue("ofbillstatus", row))) {
                    rowList.add(row);
                    ids.add(this.getModel().getValue("ofwkpkgdeid", row));
                }
            } else if (EXENTRYENTITY.equals(entryentity)) {
                if ("A".equals(this.getModel().getValue("exbillstatus", row))) {
                    rowList.add(row);
                    ids.add(this.getModel().getValue("exwkpkgdeid", row));
                }
            }
        }
        if (rowList.isEmpty()) {
            this.getView().showTipNotification(ResManager.loadKDString("所选数据为非暂存数据，不能删除。",
                    "CustomerWorkPKGManagePlugin_17", "mmc-pmpd-formplugin"));
            return;
        }
        int[] rows = rowList.stream().mapToInt(Integer::intValue).toArray();
        // Rows leave the grid first, then the matching records are deleted from the detail entity
        // by the collected ids.
        this.getModel().deleteEntryRows(entryentity, rows); //删除页面中选中的内容
        DeleteServiceHelper.delete(PMPD_CUSTOMER_WKPKG_MODEL, new QFilter[]{new QFilter("id", "in", ids)});
        this.getView().showSuccessNotification(ResManager.loadKDString("删除成功。",
                "CustomerWorkPKGManagePlugin_10", "mmc-pmpd-formplugin"));
        // The delete is already written to storage, so the form is marked unchanged afterwards.
        this.getModel().setDataChanged(false); //设置数据已经保存
    }


    /**
     * 反审核分录
     */
    private void unAuditWkPkgDes(String entityId, String entryentity) {
        // 编码和客户校验
        if (this.billNoIllegal()) {
            return;
        }

        // Only selected "C" rows are reverted: each goes back to "A" with auditor and audit date
        // cleared in the grid, then updateWkPkgDes saves them. Other rows are skipped, and if none
        // qualify a tip is shown and nothing is saved.
        EntryGrid entryGrid = this.getControl(entryentity);
        int[] selectRows = entryGrid.getSelectRows();
        if (selectRows.length == 0) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择要反审核的数据。",
                    "CustomerWorkPKGManagePlugin_7", "mmc-pmpd-formplugin"));
            return;
        }

        List<Integer> rowList = new ArrayList<>(selectRows.length);
        for (int row : selectRows) {
            if (OFENTRYENTITY.equals(entryentity)) {
                if ("C".equals(this.getModel().getValue("ofbillstatus", row))) {
                    this.getModel().setValue("ofbillstatus", "A", row);
                    this.getModel().setValue("ofauditor", null, row);
                    this.getModel().setValue("ofauditdate", null, row);
                    rowList.add(row);
                }
            } else if (EXENTRYENTITY.equals(entryentity)) {
                if ("C".equals(this.getModel().getValue("exbillstatus", row))) {
                    this.getModel().setValue("exbillstatus", "A", row);
                    this.getModel().setValue("exauditor", null, row);
                    this.getModel().setValue("exauditdate", null, row);
                    rowList.add(row);
                }
            }
        }
        if (rowList.isEmpty()) {
            this.getView().showTipNotification(ResManager.loadKDString("所选数据为非审核数据，不能反审核。",
                    "CustomerWorkPKGManagePlugin_16", "mmc-pmpd-formplugin"));
            return;
        }
        // A null result means nothing was written, so the header lock, the success message and the
        // dirty flag are left as they are.
        Object[] objs = this.updateWkPkgDes(entryentity, rowList);
        if (objs != null) {
            // Audit had locked the header; after reverting, it unlocks only if no "C" row remains
            // in either grid.
            getAllDataNoAudit();
            this.getView().showSuccessNotification(ResManager.loadKDString("反审核成功。",
                    "CustomerWorkPKGManagePlugin_8", "mmc-pmpd-formplugin"));
            this.getModel().setDataChanged(false);
        }
    }

    //单据状态都为非审核时，表头可编辑
    private void getAllDataNoAudit() {
        // The header is re-enabled only when no row in either grid is in status C. The
        // first C row found keeps it locked and returns.
        int ofRowCount = this.getModel().getEntryRowCount(OFENTRYENTITY);
        for (int row = 0; row < ofRowCount; row++) {
            if ("C".equals(this.getModel().getValue("ofbillstatus", row))) {
                setEnableTableHead(false);
                return;
            }
        }

        int exRowCount = this.getModel().getEntryRowCount(EXENTRYENTITY);
        for (int row = 0; row < exRowCount; row++) {
            if ("C".equals(this.getModel().getValue("exbillstatus", row))) {
                setEnableTableHead(false);
                return;
            }
        }
        setEnableTableHead(true);
    }


    /**
     * 审核分录
     */
    private void auditWkPkgDes(String entityId, String entryentity) {
        // 编码和客户校验
        if (this.billNoIllegal()) {
            return;
        }
        // Moves selected "B" rows to "C", stamping the current user id and the current time as
        // auditor and audit date before saving. Example: rows 0 ("A") and 1 ("B") selected → only
        // row 1 changes and is saved; with no "B" row a tip is shown instead.
        EntryGrid entryGrid = this.getControl(entryentity);
        int[] selectRows = entryGrid.getSelectRows();
        if (selectRows.length == 0) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择要审核的数据。",
                    "CustomerWorkPKGManagePlugin_5", "mmc-pmpd-formplugin"));
            return;
        }

        List<Integer> rowList = new ArrayList<>(selectRows.length);
        for (int row : selectRows) {
            if (OFENTRYENTITY.equals(entryentity)) {
                if ("B".equals(this.getModel().getValue("ofbillstatus", row))) {
                    this.getModel().setValue("ofbillstatus", "C", row);
                    // The user id is set straight into the auditor field; getEntryData later reads
                    // that field back as a DynamicObject.
                    this.getModel().setValue("ofauditor", RequestContext.get().getCurrUserId(), row);
                    this.getModel().setValue("ofauditdate", new Date(), row);
                    rowList.add(row);
                }
            } else if (EXENTRYENTITY.equals(entryentity)) {
                if ("B".equals(this.getModel().getValue("exbillstatus", row))) {
                    this.getModel().setValue("exbillstatus", "C", row);
                    this.getModel().setValue("exauditor", RequestContext.get().getCurrUserId(), row);
                    this.getModel().setValue("exauditdate", new Date(), row);
                    rowList.add(row);
                }
            }
        }
        if (rowList.isEmpty()) {
            this.getView().showTipNotification(ResManager.loadKDString("所选数据为非提交数据，不能审核。",
                    "CustomerWorkPKGManagePlugin_14", "mmc-pmpd-formplugin"));
            return;
        }
        Object[] objs = this.updateWkPkgDes(entryentity, rowList);
        if (objs != null) {
            this.getView().showSuccessNotification(ResManager.loadKDString("审核成功。",
                    "CustomerWorkPKGManagePlugin_6", "mmc-pmpd-formplugin"));
            // One newly audited row is enough to lock the header, so no scan of the grids is
            // needed here.
            this.setEnableTableHead(false);  //表头不可编辑
            this.getModel().setDataChanged(false);
        }
    }


    /**
     * 提交分录
     */
    private void submitWkPkgDes(String entityId, String entryentity) {
        // 编码和客户校验
        if (this.billNoIllegal()) {
            return;
        }
        // Moves selected "A" rows to "B" and saves them; getEntryData then locks these rows,
        // because it disables every row whose status is not "A".
        EntryGrid entryGrid = this.getControl(entryentity);
        int[] selectRows = entryGrid.getSelectRows();
        if (selectRows.length == 0) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择要提交的数据。",
                    "CustomerWorkPKGManagePlugin_3", "mmc-pmpd-formplugin"));
            return;
        }
        List<Integer> rowList = new ArrayList<>(selectRows.length);
        for (int row : selectRows) {
            if (OFENTRYENTITY.equals(entryentity)) {
                if ("A".equals(this.getModel().getValue("ofbillstatus", row))) {
                    this.getModel().setValue("ofbillstatus", "B", row);
                    rowList.add(row);
                }
            } else if (EXENTRYENTITY.equals(entryentity)) {
                if ("A".equals(this.getModel().getValue("exbillstatus", row))) {
                    this.getModel().setValue("exbillstatus", "B", row);
                    rowList.add(row);
                }
            }
        }
        if (rowList.isEmpty()) {
            this.getView().showTipNotification(ResManager.loadKDString("所选数据为非暂存数据，不能提交。",
                    "CustomerWorkPKGManagePlugin_13", "mmc-pmpd-formplugin"));
            return;
        }
        Object[] objs = this.updateWkPkgDes(entryentity, rowList);
        if (objs != null) {
            this.getView().showSuccessNotification(ResManager.loadKDString("提交成功。",
                    "CustomerWorkPKGManagePlugin_4", "mmc-pmpd-formplugin"));
            this.getModel().setDataChanged(false); //设置数据已经保存
        }
    }


    /**
     * 保存分录
     */
    private void insertWkPkgDes(String entityId, String entryentity) {
        // 编码和客户校验
        if (this.billNoIllegal()) {
            return;
        }
        // Saves every selected row whatever its status; rows with no content are dropped later in
        // getEntryData.
        EntryGrid entryGrid = this.getControl(entryentity);
        int[] selectRows = entryGrid.getSelectRows();
        if (selectRows.length == 0) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择要保存的数据。",
                    "CustomerWorkPKGManagePlugin_1", "mmc-pmpd-formplugin"));
            return;
        }
        List<Integer> rowList = new ArrayList<>(selectRows.length);
        for (int row : selectRows) {
            rowList.add(row);
        }
        Object[] objs = this.updateWkPkgDes(entryentity, rowList);
        if (objs != null) {
            this.getView().showSuccessNotification(ResManager.loadKDString("保存成功。",
                    "CustomerWorkPKGManagePlugin_2", "mmc-pmpd-formplugin"));
            this.getModel().setDataChanged(false); //设置数据已经保存
        }
    }


    /**
     * The header is always saved first through the save operation, even when no detail row is
     * saved afterwards. The details point at the header through wkpkgmaid. Detail records are then
     * written directly with SaveServiceHelper.save, not through an operation. A null return means
     * the header save failed or no selected row had content, and callers then skip both the
     * success message and clearing the dirty flag.
     */
    private Object[] updateWkPkgDes(String entryentity, List<Integer> selectRows) {
        //保存主表
        OperationResult headResult = SaveServiceHelper.saveOperate(PMPD_CUSTOMER_WORKPKG_MA, new DynamicObject[]{this.getModel().getDataEntity(true)},
                OperateOption.create());
        // A failed result is shown to the user; a null result returns quietly with no message.
        if (headResult == null || !headResult.isSuccess()) {
            if (headResult != null) {
                this.getView().showOperationResult(headResult);
            }
            return null;
        }

        List<DynamicObject> list = new ArrayList<>(selectRows.size());
        for (int row : selectRows) {
            DynamicObject data = this.getEntryData(entryentity, row);  //分录
            if (data != null) {
                list.add(data);
            }
        }
        if (!list.isEmpty()) {
            // Callers only test the returned array for null.
            return SaveServiceHelper.save(list.toArray(new DynamicObject[0]));
        }
        return null;
    }


    /**
     * Turns one grid row into a detail record, or returns null when the row has no content. A row
     * counts as empty when its id and every user field are null; type, status, creator and audit
     * fields are not checked. Example: a new row with only workpkgtype and billstatus set returns
     * null and is not saved. For a kept row, the record id is written back to the row and the row
     * lock is reset from its status.
     */
    private DynamicObject getEntryData(String entryentity, int row) {
        if (OFENTRYENTITY.equals(entryentity)) {
            //采集数据
            Long wkpkgdeid = (Long) this.getModel().getValue("ofwkpkgdeid", row);  //维护工作包明细ID
            DynamicObject maintenequipmodel = (DynamicObject) this.getModel().getValue("ofmaintenequipmodel", row);  //保养设备型号
            DynamicObject materialmtcinfo = (DynamicObject) this.getModel().getValue("ofmaterialmtcinfo", row);  //设备台账
            String inspection = (String) this.getModel().getValue("ofinspection", row);  //保养正检项目
            String workcontent = (String) this.getModel().getValue("ofworkcontent", row);  //工作内容
            Date estimatestartdate = (Date) this.getModel().getValue("ofestimatestartdate", row);  //预计通信日期
            String workpkgname = (String) this.getModel().getValue("ofworkpkgname", row);  //工作包名称
            Date getworkpkgdate = (Date) this.getModel().getValue("ofgetworkpkgdate", row);  //领取工作包日期
            String desc = (String) this.getModel().getValue("ofdesc", row);  //备注
            String workpkgtype = (String) this.getModel().getValue("ofworkpkgtype", row);  //工作包类型
            String billstatus = (String) this.getModel().getValue("ofbillstatus", row);  //单据状态
            DynamicObject modifier = (DynamicObject) this.getModel().getValue("ofmodifier", row);  //修改人
            Date createtime = (Date) this.getModel().getValue("ofcreatedate", row);  //创建日期
            DynamicObject creator = (DynamicObject) this.getModel().getValue("ofcreater", row);  //创建人
            Date modifytime = (Date) this.getModel().getValue("ofmodifydate", row);  //修改日期
            DynamicObject auditor = (DynamicObject) this.getModel().getValue("ofauditor", row);  //审核人
            Date auditdate = (Date) this.getModel().getValue("ofauditdate", row);  //审核日期
            // The header id is read after updateWkPkgDes has saved the header, and becomes the
            // record's link to it.
            Long wkpkgmaid = (Long) this.getModel().getValue("id");  //所属工作包

            //创建或更新维护工作包明细数据
            DynamicObject dyn = createWkPkgDe(wkpkgdeid, maintenequipmodel, materialmtcinfo, inspection, workcontent,
                    estimatestartdate, workpkgname, getworkpkgdate, desc, workpkgtype, wkpkgmaid, billstatus, modifier,
                    createtime, creator, modifytime, auditor, auditdate);

            // 当前行数据全部为空时不保存
            if (wkpkgdeid == null && maintenequipmodel == null && materialmtcinfo == null && inspection == null && workcontent == null
                    && estimatestartdate == null && workpkgname == null && getworkpkgdate == null && desc == null) {
                return null;
            }

            // Writing the id back ties later saves, submits, audits and deletes of this row to the
            // same stored record instead of creating a new one each time.
            this.getModel().setValue("ofwkpkgdeid", dyn.getLong("id"), row);

            //单据状态为创建状态，允许编辑当前行
            if (!"A".equals(billstatus)) {
                setEnableOf(false, row);
            } else {
                setEnableOf(true, row);
            }
            return dyn;
        }

        // Same mapping for exentryentity rows, using the ex-prefixed keys.
        if (EXENTRYENTITY.equals(entryentity)) {
            Long wkpkgdeid = (Long) this.getModel().getValue("exwkpkgdeid", row);  //维护工作包明细ID
            DynamicObject maintenequipmodel = (DynamicObject) this.getModel().getValue("exmaintenequipmodel", row);  //保养设备型号
            DynamicObject materialmtcinfo = (DynamicObject) this.getModel().getValue("exmaterialmtcinfo", row);  //设备台账
            String inspection = (String) this.getModel().getValue("exinspection", row);  //保养正检项目
            String workcontent = (String) this.getModel().getValue("exworkcontent", row);  //工作内容
            Date estimatestartdate = (Date) this.getModel().getValue("exestimatestartdate", row);  //预计通信日期
            String workpkgname = (String) this.getModel().getValue("exworkpkgname", row);  //工作包名称
            Date getworkpkgdate = (Date) this.getModel().getValue("exgetworkpkgdate", row);  //领取工作包日期
            String desc = (String) this.getModel().getValue("exdesc", row);  //备注
            String workpkgtype = (String) this.getModel().getValue("exworkpkgtype", row);  //工作包类型
            String billstatus = (String) this.getModel().getValue("exbillstatus", row);  //单据状态
            DynamicObject modifier = (DynamicObject) this.getModel().getValue("exmodifier", row);  //修改人
            Date createtime = (Date) this.getModel().getValue("excreatedate", row);  //创建日期
            DynamicObject creator = (DynamicObject) this.getModel().getValue("excreater", row);  //创建人
            Date modifytime = (Date) this.getModel().getValue("exmodifydate", row);  //修改日期
            DynamicObject auditor = (DynamicObject) this.getModel().getValue("exauditor", row);  //审核人
            Date auditdate = (Date) this.getModel().getValue("exauditdate", row);  //审核日期
            Long wkpkgmaid = (Long) this.getModel().getValue("id");  //所属工作包

            // 当前行数据全部为空时不保存
            if (wkpkgdeid == null && maintenequipmodel == null && materialmtcinfo == null && inspection == null && workcontent == null
                    && estimatestartdate == null && workpkgname == null && getworkpkgdate == null && desc == null) {
                return null;
            }
            //创建或更新维护工作包明细数据
            DynamicObject dyn = createWkPkgDe(wkpkgdeid, maintenequipmodel, materialmtcinfo, inspection, workcontent,
                    estimatestartdate, workpkgname, getworkpkgdate, desc, workpkgtype, wkpkgmaid, billstatus, modifier,
                    createtime, creator, modifytime, auditor, auditdate);

            this.getModel().setValue("exwkpkgdeid", dyn.getLong("id"), row);

            //单据状态为创建状态，允许编辑当前行
            if (!"A".equals(billstatus)) {
                setEnableEx(false, row);
            } else {
                setEnableEx(true, row);
            }
            return dyn;
        }
        // An entry key that matches neither grid yields no record.
        return null;
    }

    /**
     * 创建维护工作包明细数据(新建数据和修改数据)
     */
    private DynamicObject createWkPkgDe(Long wkpkgdeid, DynamicObject maintenequipmodel, DynamicObject materialmtcinfo, String inspection, String workcontent,
                                        Date estimatestartdate, String workpkgname, Date getworkpkgdate, String desc, String workpkgtype, Long wkpkgmaid,
                                        String billstatus, DynamicObject modifier, Date createtime, DynamicObject creator, Date modifytime, DynamicObject auditor, Date auditdate) {
        // Starts a fresh record with a new long id when wkpkgdeid is null, 0 or not found in the
        // detail entity; otherwise it loads the stored record by id. Creator and create time are
        // set only on fresh records, so a stored record keeps its own. Every other field is then
        // overwritten from the row, nulls included. Example: 555 still stored → loaded and
        // updated; 555 deleted meanwhile → saved under a new id, which getEntryData writes back to
        // the row.
        MainEntityType entityType = MetadataServiceHelper.getDataEntityType(PMPD_CUSTOMER_WKPKG_MODEL);
        DynamicObject wkPkgDeDyn = new DynamicObject(entityType);

        if (wkpkgdeid == null || wkpkgdeid == 0) { // 新增行数据
            Long id = ID.genLongId(); //生成id
            wkPkgDeDyn.set("id", id); // 工作包明细ID
            wkPkgDeDyn.set("createtime", createtime); // 创建日期
            wkPkgDeDyn.set("creator", creator); //创建人
        } else {
            boolean isExist = QueryServiceHelper.exists(PMPD_CUSTOMER_WKPKG_MODEL, wkpkgdeid);
            if (isExist) {
                wkPkgDeDyn = BusinessDataServiceHelper.loadSingle(wkpkgdeid, PMPD_CUSTOMER_WKPKG_MODEL);
            } else {
                Long id = ID.genLongId(); // 生成id
                wkPkgDeDyn.set("id", id); // 工作包明细ID
                wkPkgDeDyn.set("createtime", createtime); // 创建日期
                wkPkgDeDyn.set("creator", creator); // 创建人
            }
        }
        wkPkgDeDyn.set("maintenequipmodel", maintenequipmodel); // 保养设备型号
        wkPkgDeDyn.set("materialmtcinfo", materialmtcinfo); // 设备台账
        wkPkgDeDyn.set("inspection", inspection); // 保养正检项目
        wkPkgDeDyn.set("workcontent", workcontent); // 工作内容
        wkPkgDeDyn.set("estimatestartdate", estimatestartdate); // 预计通信时间
        wkPkgDeDyn.set("workpkgname", workpkgname); // 工作包名称
        wkPkgDeDyn.set("getworkpkgdate", getworkpkgdate); // 领取工作包日期
        wkPkgDeDyn.set("desc", desc); // 备注
        wkPkgDeDyn.set("workpkgtype", workpkgtype); // 工作包类型
        wkPkgDeDyn.set("wkpkgmaid", wkpkgmaid); // 所属工作包
        wkPkgDeDyn.set("entryid", wkpkgmaid); // 所属工作包
        wkPkgDeDyn.set("billstatus", billstatus); // 单据状态
        wkPkgDeDyn.set("modifier", modifier); // 修改人
        wkPkgDeDyn.set("modifytime", modifytime); // 修改日期
        wkPkgDeDyn.set("auditor", auditor); // 审核人
        wkPkgDeDyn.set("auditdate", auditdate); // 审核日期

        return wkPkgDeDyn;
    }


    /**
     * 初始化按钮权限
     */
    private void initOpAuthority() {
        // A header with no org checks permissions against org id 0.
        DynamicObject useOrg = this.getModel().getDataEntity().getDynamicObject("org");
        Long useOrgId = useOrg == null ? 0L : useOrg.getLong("id");
        String appNumber = this.getView().getFormShowParameter().getAppId();

        // 分录：维护维修
        this.getPermissionSetVisible(useOrgId, appNumber, PMPD_CUSTOMER_WKPKG_OF, "47156aff000000ac", "newofentry", "ofsave");
        // The call above uses one permission item for both the new-row and the save button; each
        // call from here on governs a single button. The exentryentity block repeats the same
        // items against its own permission entity.
        this.getPermissionSetVisible(useOrgId, appNumber, PMPD_CUSTOMER_WKPKG_OF, "804f6478000000ac", "ofsubmit");
        this.getPermissionSetVisible(useOrgId, appNumber, PMPD_CUSTOMER_WKPKG_OF, "47162f66000000ac", "ofaudit");
        this.getPermissionSetVisible(useOrgId, appNumber, PMPD_CUSTOMER_WKPKG_OF, "47165e8e000000ac", "ofunaudit");
        this.getPermissionSetVisible(useOrgId, appNumber, PMPD_CUSTOMER_WKPKG_OF, "4715e1f1000000ac", "deleteofentry");

        // 分录：外返工作包
        this.getPermissionSetVisible(useOrgId, appNumber, PMPD_CUSTOMER_WKPKG_EX, "47156aff000000ac", "newexentry", "exsave");
        this.getPermissionSetVisible(useOrgId, appNumber, PMPD_CUSTOMER_WKPKG_EX, "804f6478000000ac", "exsubmit");
        this.getPermissionSetVisible(useOrgId, appNumber, PMPD_CUSTOMER_WKPKG_EX, "47162f66000000ac", "exaudit");
        this.getPermissionSetVisible(useOrgId, appNumber, PMPD_CUSTOMER_WKPKG_EX, "47165e8e000000ac", "exunaudit");
        this.getPermissionSetVisible(useOrgId, appNumber, PMPD_CUSTOMER_WKPKG_EX, "4715e1f1000000ac", "deleteexentry");
    }

    /**
     * 根据操作权限设置按钮是否可见
     */
    private void getPermissionSetVisible(Long useOrgId, String appNumber, String bizInfoEntityId, String permItem, String... bar) {
        // The buttons are hidden when the check fails and shown when it passes, so on each bind
        // their visibility follows the current check.
        Boolean permission = this.hasOperPermission(useOrgId, appNumber, bizInfoEntityId, permItem);
        this.getView().setVisible(permission, bar);
    }

    private Boolean hasOperPermission(Long bizOrgId, String appNumber, String bizInfoEntityId, String permItem) {
        // Checked for the current user on the org dimension; only a result of 1 counts as granted,
        // and any other value hides the buttons.
        int checkResult = PermissionServiceHelper.checkPermission(RequestContext.get().getCurrUserId(),
                "DIM_ORG", bizOrgId, appNumber, bizInfoEntityId, permItem);
        return checkResult == 1;
    }


    /**
     * 注册监听方法,增加F7过滤监听
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Lookup filtering is attached only to the two ledger fields, and only when the control
        // exists on this form.
        BasedataEdit ofmaterialmtcinfo = this.getControl("ofmaterialmtcinfo");
        if (ofmaterialmtcinfo != null) {
            ofmaterialmtcinfo.addBeforeF7SelectListener(this);
        }
        BasedataEdit exmaterialmtcinfo = this.getControl("exmaterialmtcinfo");
        if (exmaterialmtcinfo != null) {
            exmaterialmtcinfo.addBeforeF7SelectListener(this);
        }
    }


    /**
     * F7字段过滤
     */
    @Override
    public void beforeF7Select(BeforeF7SelectEvent evt) {
        // Builds extra filters for the lookup list being opened; only the two ledger fields add
        // any, matched on the control key ignoring case. The filters are appended to the list's
        // existing ones.
        Control con = (Control) evt.getSource();
        String key = con.getKey();
        List<QFilter> qfilters = new ArrayList<>();
        ListShowParameter listShowParameter = (ListShowParameter) evt.getFormShowParameter();

        // 设备台账
        if (StringUtils.equalsIgnoreCase(key, "ofmaterialmtcinfo") ||
                StringUtils.equalsIgnoreCase(key, "exmaterialmtcinfo")) {
            this.materialmtcinfoF7(qfilters, key, evt);
        }

        if (!qfilters.isEmpty()) {
            listShowParameter.getListFilterParameter().getQFilters().addAll(qfilters);
        }

    }

    /**
     * 设备台账字段过滤
     */
    private void materialmtcinfoF7(List<QFilter> qfilters, String key, BeforeF7SelectEvent evt) {
        // Without a customer there is no id to filter on, so the lookup is cancelled with a tip.
        DynamicObject customer = (DynamicObject) this.getModel().getValue("customer");
        if (customer == null) {
            this.getView().showTipNotification(ResManager.loadKDString("客户不能为空。",
                    "CustomerWorkPKGManagePlugin_18", "mmc-pmpd-formplugin"));
            evt.setCancel(true);
            return;
        }

        // Collects the ids of ledgers in mpdm_materialmtcinfo whose operator is the header
        // customer, skipping null and 0 ids. Example: customer 42 with ledgers 7 and 9 → the
        // filter becomes id in {7, 9}.
        QFilter idsFilter = new QFilter("operator.id", "=", customer.getLong("id"));
        Set<Long> ids = new HashSet<>(8);
        try (DataSet ds = QueryServiceHelper.queryDataSet("CustomerWorkPKGManagePlugin_getmpdm_ownerinfo",
                "mpdm_materialmtcinfo", "id", idsFilter.toArray(), null)) {
            for (Row row : ds) {
                if (row.getLong("id") != null && row.getLong("id") != 0) {
                    ids.add(row.getLong("id"));
                }
            }
        }

        // One id filter is added in both branches; when no ledger matched, its value is null
        // instead of a set.
        if (ids.isEmpty()) {
            QFilter qFilter = new QFilter("id", "in", null);
            qfilters.add(qFilter);
        } else {
            QFilter qFilter = new QFilter("id", "in", ids);
            qfilters.add(qFilter);
        }
    }


    /**
     * propertyChanged事件
     */
    @Override
    public void propertyChanged(PropertyChangedArgs event) {
        // Splits the event into single change records, each handled with its own row index; events
        // with no property name are ignored.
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
            this.propertyChanged(changeData, propertyName);
        }
    }

    /**
     * 字段值change事件
     */
    private void propertyChanged(ChangeData changeData, String propertyName) {
        Object oldObject = changeData.getOldValue();
        Object newObject = changeData.getNewValue();
        DynamicObject propertyValueCDDE = changeData.getDataEntity();
        // Skips changes whose old and new values have the same string form, ignoring case, so
        // setting an equal value does not clear the derived model field. A change from or to null
        // always goes through.
        if (oldObject != null && newObject != null && oldObject.toString().equalsIgnoreCase(newObject.toString())) {
            return;
        }

        int rowIndex = changeData.getRowIndex();


        // 设备台账
        if (StringUtils.equalsIgnoreCase(propertyName, "ofmaterialmtcinfo")) {
            this.materialmtcinfoChange(oldObject, newObject, propertyValueCDDE, rowIndex, "ofmaintenequipmodel");
        } else if (StringUtils.equalsIgnoreCase(propertyName, "exmaterialmtcinfo")) {
            this.materialmtcinfoChange(oldObject, newObject, propertyValueCDDE, rowIndex, "exmaintenequipmodel");
        }


    }

    private void materialmtcinfoChange(Object oldObject, Object newObject, DynamicObject propertyValueCDDE, int rowIndex, String maintenequipmodel) {
        // 设备台账为空时,清空“保养设备型号”并解锁字段;
        // 否则按设备台账中的“保养设备型号”查询其上级型号并带出,然后锁定字段
        if (newObject == null) {
            this.getModel().setValue(maintenequipmodel, null, rowIndex);
            this.getView().setEnable(true, rowIndex, maintenequipmodel);
        } else {
            DynamicObject dyno = (DynamicObject) newObject;
            DynamicObject model = dyno.getDynamicObject("maintenequipmodel");
            // The model field is cleared before the lookup, so a ledger without a model, or a
            // reply without "modelone", leaves it empty instead of keeping the previous value.
            this.getModel().setValue(maintenequipmodel, null, rowIndex);
            if (!ObjectUtils.isEmpty(model)) {
                Long id = ((Long) model.getPkValue());
                Object modelOne;
                // The parent type is fetched from a business service by the model's primary key,
                // and the map entry "modelone" is set as the model id.
                Map models = (Map) DispatchServiceHelper.invokeBizService("bd", "mpdm", "IMrTypeConfigModelService", "getParentTypeById", new Object[]{id});
                if (!ObjectUtils.isEmpty(modelOne = models.get("modelone"))) {
                    this.getModel().setValue(maintenequipmodel, (Long) modelOne, rowIndex);
                }
            }
            // The field is locked whenever a ledger is chosen, even when no model could be filled.
            this.getView().setEnable(false, rowIndex, maintenequipmodel);
        }
    }


    /**
     * afterdooperation 事件
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs e) {
        // Runs after the operation completes: during save and unaudit, getEntryData unlocked whole
        // "A" rows, so the model field must be locked again where a ledger is set. Submit and
        // audit leave rows in a status other than "A", fully locked, so they need no step here.
        super.afterDoOperation(e);
        FormOperate formOperate = (FormOperate) e.getSource();
        String operateKey = formOperate.getOperateKey();
        switch (operateKey) {

            case "ofsave":
            case "ofunaudit":
                this.setEnableMaintenequipModel(OFENTRYENTITY, "ofmaintenequipmodel", "ofmaterialmtcinfo");
                break;

            case "exsave":
            case "exunaudit":
                this.setEnableMaintenequipModel(EXENTRYENTITY, "exmaintenequipmodel", "exmaterialmtcinfo");
                break;

        }
    }


    /**
     * 当“设备台账”不为空，需要将“保养设备型号”变为不可编辑状态
     */
    private void setEnableMaintenequipModel(String entryentity, String maintenequipmodel, String materialmtcinfo) {
        // Only the selected rows are checked, the same rows the handler just saved. A row with a
        // ledger value gets its model field locked; other rows stay as getEntryData left them.
        EntryGrid entryGrid = this.getControl(entryentity);
        int[] selectRows = entryGrid.getSelectRows();
        if (selectRows.length == 0) {
            return;
        }
        for (int row : selectRows) {
            if (this.getModel().getValue(materialmtcinfo, row) != null) {
                this.getView().setEnable(false, row, maintenequipmodel);
            }
        }
    }


}
