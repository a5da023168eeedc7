/*
 * Runs a customer duplicate check on a form: buttons show or hide an embedded bill list filtered
 * to other bills for the same customer within a creation-date window. Type B matches the free-text
 * big-customer name fuzzily; any other type matches the selected customer record exactly.
 * beforeClick blocks the check when that key is missing, click applies the filter and swaps the
 * buttons, and setFilter reapplies the same filter on each list query. originalValue keeps the
 * customer held before the last lookup, so picking a different one hides stale results.
 */
package kd.pmc.pmps.formplugin.basedata;

import java.util.Calendar;
import java.util.Date;
import java.util.EventObject;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.IFormView;
import kd.bos.form.control.Button;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.events.SetFilterListener;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.TextEdit;
import kd.bos.form.field.events.AfterF7SelectEvent;
import kd.bos.form.field.events.AfterF7SelectListener;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.BillList;
import kd.bos.orm.query.QFilter;

/**
 * @description: 查重表单插件
 */
public class ClueDuplidateCheckPlugin extends AbstractFormPlugin implements AfterF7SelectListener ,BeforeF7SelectListener,SetFilterListener{
//查重根据客户名称进行过滤，客户类别为A时，通过客户名称；否者根据大客户名称进行过滤
//查重结果中除当前单据外，其余单据都显示，既包括进行中还包含已审核
//不传日期时，源单创建时间为前30天到现在；在传值时，按日期范围查询
	private DynamicObject originalValue;
	/**
	 * Row chosen in the most recent customer lookup; compared against originalValue to decide
	 * whether earlier results still apply.
	 */
	private ListSelectedRow listSelectedRow;
    /**
     * Thirty days in milliseconds (30 × 24 × 3600 × 1000 = 2,592,000,000), the default look-back
     * window when no date range is given.
     */
    private static final Long NUMOFCYCLE = 2592000000L;
	@Override
	public void afterBindData(EventObject e)
	{
		super.afterBindData(e);
		// The results list and the cancel button start hidden; only the check button shows until a
		// check runs.
		this.getView().setVisible(Boolean.FALSE, new String[] {"clueduplicateuncheck"});
		this.getView().setVisible(Boolean.FALSE, new String[] {"billlistap"});
		// Uses the Init variant, which lays out the fields without clearing values and then resets
		// the dirty flag, so opening a saved form does not mark it modified.
		propertyCusttypeValueInit((String) this.getModel().getValue("custtype"));//根据客户类别设置客户大名称字段
	}
    
	@Override   
	public void registerListener(EventObject e) 
	{   
		super.registerListener(e);
		this.addClickListeners("clueduplicatecheck");
		this.addClickListeners("clueduplicateuncheck");
		BillList billlistap=this.getView().getControl("billlistap");
		billlistap.addSetFilterListener(this);

		 BasedataEdit custName= this.getView().getControl("custname");
		 // Seeds the comparison baseline with the customer loaded on the form, null when the field
		 // is empty.
		 originalValue=this.getModel().getValue("custname")==null ? null:(DynamicObject) this.getModel().getValue("custname");
		 custName.addBeforeF7SelectListener(this);
		 custName.addAfterF7SelectListener(this);
	}
	
	@Override
	public void beforeClick(BeforeClickEvent evt) 
	{
		super.beforeClick(evt);
		Object source = evt.getSource();
		boolean b = source instanceof Button;//按钮判断
		// Only button clicks are examined; the check is cancelled here, before click runs, when
		// the field the filter needs is empty.
		if(null != source && b) {
			String itemKey = ((Button) source).getKey();
			//重复校验
			if(StringUtils.equals("clueduplicatecheck", itemKey)) {
				String custtype =(String) this.getModel().getValue("custtype");
				// Type B needs a non-empty free-text name; every other type, null included, needs
				// a selected customer record. Each failure shows a localized tip loaded by
				// resource key and cancels the click.
				if("B".equals(custtype)) {
					String custbigname =(String) this.getModel().getValue("custbigname");
					if(custbigname==null || custbigname.isEmpty()) {
						this.getView().showTipNotification(ResManager.loadKDString("\u8bf7\u8f93\u5165\u5ba2\u6237\u4fe1\u606f\u3002", "ClueDuplidateCheckPlugin_0", "mmc-pmpd-formplugin", new Object[0]));
						evt.setCancel(true);
					}
				}else {
					DynamicObject cust=(DynamicObject) this.getModel().getValue("custname");
					if(null==cust) {
						this.getView().showTipNotification(ResManager.loadKDString("\u8bf7\u8f93\u5165\u5ba2\u6237\u4fe1\u606f\u3002", "ClueDuplidateCheckPlugin_1", "mmc-pmpd-formplugin", new Object[0]));
						evt.setCancel(true);
					}
				}

			}
		}
	}
	
	@Override
	public void click(EventObject evt) 
	{
		super.click(evt);
		Object source = evt.getSource();
		if(null != source && source instanceof Button) {//是按钮类型
			String itemKey = ((Button) source).getKey();
			if(StringUtils.equals("clueduplicatecheck", itemKey)) {//重复校验
				
				// beforeClick has already cancelled clicks without a customer key, so the filter
				// built here includes a customer condition.
				QFilter qFilter = getDuplidateCheckFilter();
				BillList billList=(BillList) this.getControl("billlistap");
				billList.setFilter(qFilter);
				// Setting the filter and refreshing reloads the list with the new criteria;
				// setFilter below adds the same criteria again on each query.
				billList.refreshData();
				
	        	IFormView view =  this.getView();
	        	view.setVisible(Boolean.TRUE, new String[] {"billlistap"});
	        	
				// The check and cancel buttons are toggled through the toolbar control's view, so
				// exactly one of the two shows at a time.
				Control tbmain=this.getControl("tbmain");
				IFormView tbmainView =  tbmain.getView();
				tbmainView.setVisible(Boolean.FALSE, new String[] {"clueduplicatecheck"});
				tbmainView.setVisible(Boolean.TRUE, new String[] {"clueduplicateuncheck"});
				
		}else if((StringUtils.equals("clueduplicateuncheck", itemKey))) {
			// Cancelling the check only hides the list and restores the buttons; the list filter
			// is left as it was.
			IFormView view = this.getView();
			view.setVisible(Boolean.FALSE, new String[] {"billlistap"});
			view.setVisible(Boolean.TRUE, new String[] {"clueduplicatecheck"});
			view.setVisible(Boolean.FALSE, new String[] {"clueduplicateuncheck"});
				
		}
		}
	}
	
	
	@Override
	public void propertyChanged(PropertyChangedArgs e)
	{
		String propName = e.getProperty().getName();
		if ("custtype".equals(propName)) {
			// Takes the new value from the first change row; it drives the field layout and clears
			// stale customer values.
			ChangeData data = (e.getChangeSet())[0];
			String selectValue = (String) data.getNewValue();
			propertyCusttypeValue(selectValue);
		}
	}
	
	/**
	 * 客户类别变化后相应字段设置
	 * @param propValue
	 */
	private void propertyCusttypeValueInit(String propValue) 
	{
		BasedataEdit custname = (BasedataEdit) this.getView().getControl("custname");
		TextEdit custbigname = (TextEdit) this.getView().getControl("custbigname");
		if ("A".equals(propValue)) {
			this.getView().setVisible(Boolean.TRUE, new String[] { "custname" });
			this.getView().setVisible(Boolean.FALSE, new String[] { "custbigname" });
			custname.setMustInput(true);
			custbigname.setMustInput(false);
		} else {
			this.getView().setVisible(Boolean.FALSE, new String[] { "custname" });
			this.getView().setVisible(Boolean.TRUE, new String[] { "custbigname" });
			custname.setMustInput(false);
			custbigname.setMustInput(true);
		}

		this.getModel().setDataChanged(false);
	}
	
	/**
	 * Unlike the Init variant, this clears values when the type changes: type A empties
	 * custbigname, any other type empties both custname and custbigname, and the dirty flag is
	 * left as set.
	 */
	private void propertyCusttypeValue(String propValue) 
	{
		BasedataEdit custname = (BasedataEdit) this.getView().getControl("custname");
		TextEdit custbigname = (TextEdit) this.getView().getControl("custbigname");
		if ("A".equals(propValue)) 
		{
			this.getView().setVisible(Boolean.TRUE, new String[] { "custname" });
			this.getView().setVisible(Boolean.FALSE, new String[] { "custbigname" });
			custname.setMustInput(true);
			custbigname.setMustInput(false);
			this.getModel().setValue("custbigname", null);
		} else 
		{
			this.getView().setVisible(Boolean.FALSE, new String[] { "custname" });
			this.getView().setVisible(Boolean.TRUE, new String[] { "custbigname" });
			custname.setMustInput(false);
			custbigname.setMustInput(true);
			this.getModel().setValue("custname", null);
			this.getModel().setValue("custbigname", null);
		}
	}


	/**
	 * 记录选择前的客户
	 */
	@Override
	public void beforeF7Select(BeforeF7SelectEvent paramBeforeF7SelectEvent) 
	{
		String fieldKey = paramBeforeF7SelectEvent.getProperty().getName();
		 if (StringUtils.equals(fieldKey, "custname"))
		 {
			 // Only a non-null previous value replaces the baseline, so opening the lookup on an
			 // empty field keeps the last known customer.
			 Object old=paramBeforeF7SelectEvent.getOriginalValue();
			 if (null!=old) 
			 {
				 originalValue=(DynamicObject)old;
			}
		}
	}

	public void afterF7Select(AfterF7SelectEvent paramAfterF7SelectEvent)
	{
		/*
		 * 判断选择的新的客户名称和之前进行过重复性校验的是否是相同的客户，
		 * 是则无变化，维持原状，
		 * 否则隐藏查重结果
		 */
		listSelectedRow = paramAfterF7SelectEvent.getListSelectedRow();
		// When the picked customer differs from the baseline, or there is no baseline, the old
		// results are hidden and the check button is shown again.
		if (validateIsSameSelect()==false) 
		{
	        	IFormView view = this.getView();
	        	view.setVisible(Boolean.FALSE, new String[] {"billlistap"});
	        	view.setVisible(Boolean.TRUE, new String[] {"clueduplicatecheck"});
	        	view.setVisible(Boolean.FALSE, new String[] {"clueduplicateuncheck"});
		}
	}
	/**
	 * 判断两次选择的信息是否相同
	 */
	public boolean  validateIsSameSelect() 
	{
		if (null!=originalValue && null!=listSelectedRow) 
		{
		Object oldNumber= originalValue.get("number");
		String newnumber=listSelectedRow.getNumber();
		// Compares the baseline's number with the picked row's number as strings: C001 against
		// C001 gives true and keeps the results, C001 against C002 gives false; with either side
		// null the result is false.
		return StringUtils.equals(oldNumber.toString(), newnumber);
		}
		return false;
	}

	@Override
	public void setFilter(SetFilterEvent arg0) {
		// Runs on each list query, so paging or refreshing keeps the duplicate-check criteria in
		// the list's custom filters.
		QFilter qFilter = getDuplidateCheckFilter();
		List<QFilter> customQFilters=arg0.getCustomQFilters();
		customQFilters.add(qFilter);
	}
	
	/**
	 * 获取查重的qFilter
	 * @return
	 */
	private QFilter getDuplidateCheckFilter() 
	{
		String custtype = (String) this.getModel().getValue("custtype");
		QFilter qFilter = null;
		if ("B".equals(custtype)) 
		{
			String custbigname = (String) this.getModel().getValue("custbigname");
			if (custbigname == null || custbigname.isEmpty()) 
			{
				return null;
			}
			// Wraps the name for a contains match, e.g. Acme becomes %Acme%.
			StringBuilder sb=new StringBuilder("%");
			sb.append(custbigname);
			sb.append('%');
			qFilter = new QFilter("custbigname", "like", sb.toString());//模糊查询
			
		} else 
		{
			DynamicObject cust = (DynamicObject) this.getModel().getValue("custname");
			if (null==cust) {
				return null;
			}
			// Matches exactly on the customer's primary key, read as a Long.
			Long custno = (Long)cust.getPkValue();
			qFilter = new QFilter("custname.id", "=", custno);//精确查询
		}
		Object daterangefield_startdate = this.getModel().getValue("daterangefield_startdate");
		Object daterangefield_enddate = this.getModel().getValue("daterangefield_enddate");

		// Both dates set: inclusive range on createtime. Neither set: the window ends now and
		// starts NUMOFCYCLE earlier, i.e. 30 days back. Exactly one set: no date condition at all.
		if (null != daterangefield_startdate && null != daterangefield_enddate) {
			QFilter startQFilter = new QFilter("createtime", ">=", (Date) daterangefield_startdate);
			QFilter endQFilter = new QFilter("createtime", "<=", (Date) daterangefield_enddate);
			qFilter.and(startQFilter);
			qFilter.and(endQFilter);
		} else {
			if (null == daterangefield_startdate && null == daterangefield_enddate) {
				Calendar instance = Calendar.getInstance();
				Date enddate = instance.getTime();
				long endtime = enddate.getTime();
                // subtractExact throws ArithmeticException instead of wrapping if the subtraction
                // overflows a long.
                long startTime = Math.subtractExact(endtime, NUMOFCYCLE);
				Date startDate = new Date(startTime);
				QFilter startQFilter = new QFilter("createtime", ">=", startDate);
				QFilter endQFilter = new QFilter("createtime", "<=", enddate);
				qFilter.and(startQFilter);
				qFilter.and(endQFilter);
			}
		}
		
		Object number = this.getModel().getValue("billno");
		// Excludes the form's own bill by its number so it is never listed as its own duplicate.
		QFilter numberFilter =  new QFilter("billno", "!=", number);//除开当前单据
		qFilter.and(numberFilter);
		return qFilter;
	}
	//客户类别为A时，把客户名称同步到custbigname字段上
	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs args)
	{
		super.beforeDoOperation(args);
		String custType = (String)getModel().getValue("custtype");
		// Runs before every operation; for other types custbigname keeps whatever was typed, and a
		// type A form without a customer gets an empty string.
		if ("A".equals(custType)) {
			DynamicObject custvalue = (DynamicObject)getModel().getValue("custname");
			if (custvalue!=null) {
				getModel().setValue("custbigname", custvalue.getString("name"));
			}else {
				getModel().setValue("custbigname","");
			}
			
		}
	}
}
