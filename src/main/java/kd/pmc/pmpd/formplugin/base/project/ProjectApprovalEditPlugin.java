/*
 * Handles the project approval form. When the source type is B, it disables adding and deleting
 * entry rows. A copied bill starts with no entry rows. Whenever either expected date changes, the
 * estimated period is recalculated from the two dates.
 */
package kd.pmc.pmpd.formplugin.base.project;

import java.util.Calendar;
import java.util.Date;
import java.util.EventObject;

import kd.bd.assistant.plugin.util.TimeUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.plugin.AbstractFormPlugin;

public class ProjectApprovalEditPlugin  extends AbstractFormPlugin{
	
	@Override
	public void afterBindData(EventObject e) {
		super.afterBindData(e);
		String sourceType = (String)this.getModel().getValue("sourcetype");
		// 来源类型为B时，不能新增、删除分录行
		if (StringUtils.equals("B", sourceType)) {
			this.getView().setEnable(false, new String[] { "newentry","deleteentry"});
		}
	}
	
	@Override
	public void afterCopyData(EventObject e) {
		super.afterCopyData(e);
		// 复制时清空分录
		this.getModel().deleteEntryData("entryentity");
	}
	
	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		super.propertyChanged(e);
		String key = e.getProperty().getName();
		// The period is recalculated only when one of the two expected dates changes.
		if (StringUtils.equals("expstartdate", key) ||
				StringUtils.equals("expfinshdate", key)) {
			this.calculatePeriod();
		}
	}
	

    /**
     * With both dates present, the period is the day count between them; a count below 1 clears
     * the finish date and stores 0, and with either date missing the period is 0.
     */
    private void calculatePeriod() {
    	Date expstartdate = (Date)this.getModel().getValue("expstartdate");
    	Date expfinshdate = (Date)this.getModel().getValue("expfinshdate");
    	
    	if (StringUtils.isNotBlank(expstartdate) && StringUtils.isNotBlank(expfinshdate) ) {
    		int estperiod = this.daysBetween(expstartdate,expfinshdate);
    		if (estperiod < 1) {
    			// Clearing the finish date sets off propertyChanged again, which this time takes
    			// the missing-date branch and sets the period to 0.
    			this.getModel().setValue("expfinshdate", null);
    			estperiod = 0;
    		}
    		this.getModel().setValue("estperiod", estperiod);
    		
    	} else {
    		this.getModel().setValue("estperiod", 0);
    	}
    }
	
	
    /**
     * Copies each date's year, month and day into the Calendar fields 1, 2 and 5 (YEAR, MONTH and
     * DAY_OF_MONTH) and passes the two calendars to TimeUtils.daysBetween; if either date is null
     * it returns 0.
     */
    private int daysBetween(Date startdate,Date finshdate) {
    	int beteen = 0;
    	if (null != startdate && null != finshdate) {
    		// 预计开始时间
    		Calendar expstartdateCdr = Calendar.getInstance();
    		// 预计结束时间
    		Calendar expfinshdateCdr = Calendar.getInstance();
    		expstartdateCdr.set(1, startdate.getYear());
    		// 0-11 对应 一月到十二月
    		expstartdateCdr.set(2, startdate.getMonth());
    		expstartdateCdr.set(5, startdate.getDate());
    		
    		expfinshdateCdr.set(1, finshdate.getYear());
    		// 0-11 对应 一月到十二月
    		expfinshdateCdr.set(2, finshdate.getMonth());
    		expfinshdateCdr.set(5, finshdate.getDate());
    		
    		beteen = TimeUtils.daysBetween(expstartdateCdr, expfinshdateCdr);
    		return beteen;
    	} else {
    		return beteen;
    	}
    	
    }
	
	
}
