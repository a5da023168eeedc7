/*
 * Drives the opportunity edit form. It fills defaults for a new bill and its first team row, and
 * copies the entries of a matching follow-up bill into the form when a bill is shown. It also
 * keeps dependent fields in step as users edit. The chosen strategy acts as shared state:
 * beforeF7Select narrows the category and phase lookups to the ids that strategy lists, and
 * afterF7Select clears a category or phase the newly chosen strategy does not list. Field edits
 * flow from propertyChanged into a per-row handler that fills department and position from a team
 * member, resets quantity and unit when a material changes, and recomputes the line amount.
 */
package kd.pmc.pmps.formplugin.businessmanage;

import java.math.BigDecimal;
import java.util.EventObject;
import java.util.Iterator;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.AfterF7SelectEvent;
import kd.bos.form.field.events.AfterF7SelectListener;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * @description : 商机管理表单插件
 */
public class BusinessManageFormPlugin extends AbstractFormPlugin implements BeforeF7SelectListener, AfterF7SelectListener {
    private static final String KEY_MAINBAR = "tbmain";
    private static final String PMPS_BUSINESSSTAGE = "pmps_businessstage";
    private static final String PMPS_BUSINESSTYPE = "pmps_businesstype";
    private static final String BOS_USER = "bos_user";
    private static final String NUMBER = "number";

    /**
     * Hooks the form to this plugin: item clicks on the tbmain toolbar, before-lookup handling for
     * category, phase and registerpid, and after-lookup handling for the strategy field.
     */
    @Override
    public void registerListener(EventObject e) {
        //按钮事件监听--当前分组
        this.addItemClickListeners(KEY_MAINBAR);

        //商机类别 对应基础资料事件响应
        BasedataEdit kind = this.getView().getControl("bizopportunitycategory");
        kind.addBeforeF7SelectListener(this);

        //阶段 对应基础资料事件响应
        BasedataEdit stageid = this.getView().getControl("bizopportunityphase");
        stageid.addBeforeF7SelectListener(this);
        
        //商机战略事件响应
        BasedataEdit strategyid = this.getView().getControl("businessstrategyid");
        strategyid.addAfterF7SelectListener(this);

        //报备项目
        BasedataEdit registerpid = this.getView().getControl("registerpid");
        registerpid.addBeforeF7SelectListener(this);
    }



    /**
     *  字段值改变事件
     */
    @Override
    public void propertyChanged(PropertyChangedArgs event) {
    	super.propertyChanged(event);
    	if(event==null)
    		 return;
    	super.propertyChanged(event);
        IDataEntityProperty dataEntityProperty = event.getProperty();
        // A null property gives a null name, and blank names stop processing before the change set
        // is read.
        String propertyName = dataEntityProperty==null?null:dataEntityProperty.getName();
        if(StringUtils.isBlank(propertyName))
        	return;
        ChangeData[] changeDatas = event.getChangeSet();
        // One change event can carry several rows, for example when many entry rows are filled at
        // once, and each row is handled with its own row index.
        for(ChangeData changeData : changeDatas) {
        	propertyChanged(changeData,propertyName);
        }
    }
    
    /**
     * Routes one changed row by field name. index is the entry row that changed and is passed to
     * every setValue, so derived fields are written on that same row.
     */
    private void propertyChanged(ChangeData changeData,String propertyName) {
    	Object oldValue = null;
    	Object newValue =null;
    	DynamicObject dataEntity;
    	int index = -99;
    	oldValue = changeData.getOldValue();
    	newValue = changeData.getNewValue();
    	dataEntity = changeData.getDataEntity();
    	index = changeData.getRowIndex();
    	// When a team member is picked, the user's first position row with ispartjob false
    	// supplies the row's department and position. Clearing the member returns early and leaves
    	// both fields as they were, and a user with only part-time rows fills nothing.
    	if(propertyName.equals("memberid")) {
	    	DynamicObject obj= (DynamicObject) newValue;
	    	if(obj == null) {
	    		return;
	    	}
	    	DynamicObjectCollection enCol=(DynamicObjectCollection) obj.get("entryentity");
			for (Iterator iterator = enCol.iterator(); iterator.hasNext();) {
				DynamicObject tmp = (DynamicObject) iterator.next();
				if(!tmp.getBoolean("ispartjob")){
					//所属部门
					this.getModel().setValue("dptid", tmp.get("dpt.id"),index);
					//职位
					this.getModel().setValue("position", tmp.get("position"),index);
					// break keeps the first primary position when a user has several.
					break;
				}
			}  
    	}else if(propertyName.equals("infoentitymaterial")) {

    		// A new material resets the quantity and takes its base unit from the material, while
    		// removing the material clears both quantity and unit.
    		DynamicObject material = (DynamicObject) this.getModel().getValue("infoentitymaterial",index);
    		if(material!=null) {
    			this.getModel().setValue("infoentityqty", null,index);
    			this.getModel().setValue("infoentitybaseunit", material.getDynamicObject("baseunit").getPkValue(),index);
    		}else {
    			this.getModel().setValue("infoentityqty", null,index);
    			this.getModel().setValue("infoentitybaseunit", null,index);
    		}
    	}else if(propertyName.equals("infoentityprice") || propertyName.equals("infoentityqty")) {
    		BigDecimal bdQty=(BigDecimal) this.getModel().getValue("infoentityqty",index);
    		BigDecimal bdPrice=(BigDecimal) this.getModel().getValue("infoentityprice",index);
    		// Line amount is quantity times price, for example 4 × 2.50 = 10.00, recomputed
    		// whenever either input changes on that row.
    		this.getModel().setValue("infoentityamount",bdQty.multiply(bdPrice), index);
    	}
    }

    /**
     * Runs each time a bill is shown. It fills the name from billno and the opportunity person
     * from the current user when they are empty, locks the main toolbar for anyone else, and then
     * copies follow-up lines.
     */
    @Override
    public void afterBindData(EventObject e) {
        //单据加载后加载对应的跟进单信息
        if (this.getModel().getValue("name") == null) {
            this.getModel().setValue("name", this.getModel().getValue("billno"));
        }

        if (this.getModel().getValue("businessmid") == null) {
            this.getModel().setValue("businessmid", RequestContext.get().getUserId());
        }

        //非商机人员本人时禁用主工具栏，仅保留关闭按钮
        Object businessmid = this.getModel().getValue("businessmid");
        if (businessmid != null) {
            DynamicObject bussiness = (DynamicObject) businessmid;
            // The toolbar is disabled as a whole and only bar_close is switched back on, so a
            // viewer who is not the opportunity person can still close the form.
            if(!bussiness.getString("id").equals(RequestContext.get().getUserId())) {
                this.getView().setEnable(Boolean.FALSE, KEY_MAINBAR);
                this.getView().setEnable(Boolean.TRUE, "bar_close");
            }
        }

        //获取商机跟进单信息，加载跟进明细
        String billno = this.getModel().getDataEntity().getString("billno");
        // Looks for the follow-up bill whose businessno points at this bill number and whose
        // billstatus is 'C'; only a single bill is loaded.
        QFilter filter = new QFilter("businessno.billno", "=", billno);
        filter.and(new QFilter("billstatus", "=", Character.valueOf('C')));
        QFilter[] filters = new QFilter[] {filter};
        DynamicObject bisfollowup = BusinessDataServiceHelper.loadSingleFromCache("pmps_bisfollowup", filters);
        if (bisfollowup != null) {
            DynamicObjectCollection colls = bisfollowup.getDynamicObjectCollection("entryentity");
            // Each follow-up entry line becomes a new entrybisfollowup row carrying phase, dates,
            // content, person and remark. Rows are appended to whatever the entry already holds.
            for (int n = 0; n < colls.size(); n++) {
                DynamicObject entryrow = this.getModel().getDataEntity().getDynamicObjectCollection("entrybisfollowup").addNew();
                entryrow.set("e_bizopportunityphase", colls.get(n).getDynamicObject("bizopportunityphase"));
                entryrow.set("plandate", colls.get(n).getDate("plandate"));
                entryrow.set("actualdate", colls.get(n).getDate("actualdate"));
                entryrow.set("accordingcontent", colls.get(n).getString("accordingcontent"));
                entryrow.set("accordingperson", colls.get(n).getDynamicObject("accordingperson"));
                entryrow.set("remark", colls.get(n).getString("remark"));
            }
            // Rows were added to the data entity directly, so the grid is refreshed explicitly to
            // show them.
            this.getView().updateView("entrybisfollowup");
        }

        // Clears the changed flag so the defaults and copied rows set above are not treated as
        // unsaved user edits.
        this.getModel().setDataChanged(false);
    }

    /**
     * F7数据过滤--商机类别+ 标准阶段
     * @param beforeF7SelectEvent
     */
    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        // Only the category and phase lookups get a filter; any other field, registerpid included,
        // leaves the event unchanged.
        String name = beforeF7SelectEvent.getProperty().getName();
        if ("bizopportunitycategory".equals(name)){
            this.beforeBizPpportunityCategorySelect(beforeF7SelectEvent);
        }
        else if ("bizopportunityphase".equals(name)) {
            this.beforeBizOpportunityPhaseSelect(beforeF7SelectEvent);
        }
    }


    /**
     *  F7数据过滤--标准阶段
     * @param beforeF7SelectEvent
     */
    private void beforeBizOpportunityPhaseSelect(BeforeF7SelectEvent beforeF7SelectEvent) {
        // A strategy id of 0 means no strategy is chosen, so the lookup stays open to all phases.
        long bizOpportunityStrategyId = (Long)this.getModel().getValue("businessstrategyid_id");
        if (bizOpportunityStrategyId == 0) {
            return;
        }

        // Loads only the phase id column of the strategy's stage entries and limits the lookup to
        // those ids; a phase listed twice collapses to one in the set.
        DynamicObject bizOpportunityStrategyCache = BusinessDataServiceHelper.loadSingleFromCache(bizOpportunityStrategyId, "pmps_businessstrategy", "businessstageentryentity.bizopportunityphase_id");
        if (bizOpportunityStrategyCache == null) {
            return;
        }

        DynamicObjectCollection entryEntitiy = bizOpportunityStrategyCache.getDynamicObjectCollection("businessstageentryentity");
        Set<Long> bizOpportunityPhaseIds = entryEntitiy.stream().map(dynamicObject -> dynamicObject.getLong("bizopportunityphase_id")).collect(Collectors.toSet());
        beforeF7SelectEvent.addCustomQFilter(new QFilter("id", "in", bizOpportunityPhaseIds));
    }

    /**
     * F7数据过滤--商机类别
     * @param beforeF7SelectEvent
     */
    private void beforeBizPpportunityCategorySelect(BeforeF7SelectEvent beforeF7SelectEvent) {
        // Same approach as the phase filter, but it reads the strategy's type entries and limits
        // categories to the ids listed there, leaving the lookup open when no strategy is chosen.
        long bizOpportunityStrategyId = (Long)this.getModel().getValue("businessstrategyid_id");
        if (bizOpportunityStrategyId == 0) {
            return;
        }

        DynamicObject bizOpportunityStrategyCache = BusinessDataServiceHelper.loadSingleFromCache(bizOpportunityStrategyId, "pmps_businessstrategy", "businesstypeentryentity.bizopportunitycategory_id");
        if (bizOpportunityStrategyCache == null) {
            return;
        }

        DynamicObjectCollection entryEntitiy = bizOpportunityStrategyCache.getDynamicObjectCollection("businesstypeentryentity");
        Set<Long> bizOpportunityCategoryIds = entryEntitiy.stream().map(dynamicObject -> dynamicObject.getLong("bizopportunitycategory_id")).collect(Collectors.toSet());
        beforeF7SelectEvent.addCustomQFilter(new QFilter("id", "in", bizOpportunityCategoryIds));
    }

    /**
     * 相关商机团队 默认为当前登录人
     * @param e
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        // Loads the current user as a bos_user object and sets it as the member of the first
        // boteam row, which is created here as row 0.
        DynamicObject businessmid = BusinessDataServiceHelper.loadSingle(RequestContext.get().getCurrUserId(), BOS_USER);
        this.getModel().createNewEntryRow("boteam");
        this.getModel().setValue("memberid", businessmid, 0);

        //所属部门和职位要带出当前登录人身份的“必选岗位”
        DynamicObjectCollection enCol=(DynamicObjectCollection) businessmid.get("entryentity");
        // Department and position come from the first position row that is not part-time, as in
        // the memberid branch of the change handler.
        for (Iterator iterator = enCol.iterator(); iterator.hasNext();) {
            DynamicObject tmp = (DynamicObject) iterator.next();
            if(!tmp.getBoolean("ispartjob")){
                //所属部门
                this.getModel().setValue("dptid", tmp.get("dpt.id"),0);
                //职位
                this.getModel().setValue("position", tmp.get("position"),0);
                break;
            }
        }
    }

    @Override
    public void afterF7Select(AfterF7SelectEvent paramAfterF7SelectEvent) {
        BasedataEdit beidt = (BasedataEdit) paramAfterF7SelectEvent.getSource();
        // Only the strategy lookup is handled. Once a strategy is picked, the full strategy record
        // is loaded and the current category and phase are each checked against it.
        if(StringUtils.equals(beidt.getKey(), "businessstrategyid")) {
            ListSelectedRow sr = paramAfterF7SelectEvent.getListSelectedRow();
            if(sr!=null) {
                DynamicObject o = BusinessDataServiceHelper.loadSingle(sr.getPrimaryKeyValue(), "pmps_businessstrategy");
                this.judgeIfSelect(o,"businesstypeentryentity","bizopportunitycategory","bizopportunitycategory");
                this.judgeIfSelect(o,"businessstageentryentity","bizopportunityphase","bizopportunityphase");
            }
        }
    }

    /**
     * 判断F7选择项是否需要清空
     * @param o
     * @param entityName
     * @param baseDataName
     * @param fieldName
     */
    private void judgeIfSelect(DynamicObject o,String entityName,String baseDataName,String fieldName) {
        // Matching compares the basedata number, not the id. Example: if the form holds category
        // A01 and the strategy's type entries list A02 and A03, no row matches, flag stays false
        // and the field is set to null. An empty field is left alone.
        DynamicObject obj=this.getModel().getDataEntity().getDynamicObject(fieldName);
        if(obj != null) {
            DynamicObjectCollection colection=o.getDynamicObjectCollection(entityName);
            boolean flag=false;
            DynamicObject baseDataObj;
            for (DynamicObject dynamicObject : colection) {
                baseDataObj = dynamicObject.getDynamicObject(baseDataName);
                if(baseDataObj != null && obj!=null && StringUtils.equals(baseDataObj.getString(NUMBER), obj.getString(NUMBER))) {
                    flag=true;break;
                }
            }
            if(!flag) {
                this.getModel().setValue(fieldName, null);
            }
        }
    }

}
