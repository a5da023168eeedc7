package kd.pmc.pmpd.formplugin.workinghours;

import static org.junit.jupiter.api.Assertions.assertTrue;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.mvc.form.FormView;
import kd.bos.stub.Host;
import kd.bos.stub.Metadata;

/**
 * Records the work-hour tests need, made through their forms: industries, customers, projects,
 * manufacturing techniques, work orders and their reports, resource plans, templates and estimate bills.
 */
public final class WorkHours {

    private WorkHours() {
    }

    /** Opens a new record of the form, or the record given. */
    public static FormView open(String form, Object pk) {
        BillShowParameter p = "base".equals(Metadata.type(form)) ? new BaseShowParameter() : new BillShowParameter();
        p.setFormId(form);
        if (pk != null) {
            p.setPkId(pk);
            p.setStatus(OperationStatus.EDIT);
        }
        return Host.open(p, null);
    }

    /** Runs the operations in turn, each must succeed; returns the record's pk. */
    public static Object run(FormView view, String... operations) {
        for (String op : operations) {
            assertTrue(view.invokeOperation(op).isSuccess(), op + ": " + view.getShown());
        }
        return view.getModel().getDataEntity().getPkValue();
    }

    /** Saves, submits and audits the record and closes its form. */
    public static Object audit(FormView view) {
        Object pk = run(view, "save", "submit", "audit");
        view.close();
        return pk;
    }

    public static Object base(String form, String number) {
        FormView view = open(form, null);
        view.getModel().setValue("number", number);
        view.getModel().setValue("name", number);
        return audit(view);
    }

    public static Object industry(String number) {
        return base("mpdm_industry", number);
    }

    public static Object project(String number, int estperiod) {
        FormView view = open("pmpd_project", null);
        view.getModel().setValue("number", number);
        view.getModel().setValue("name", number);
        view.getModel().setValue("estperiod", estperiod);
        return audit(view);
    }

    /** An audited manufacturing technique of a project: one area, then rows of {profession, hours}. */
    public static Object technique(Object project, long transactionType, Object[]... rows) {
        FormView view = open("sfc_mromanuftech", null);
        IDataModel model = view.getModel();
        model.setValue("project", project);
        model.setValue("transactiontype", transactionType);
        model.createNewEntryRow("mftentryseq");
        model.setValue("area", 1L, 0);
        for (int i = 0; i < rows.length; i++) {
            model.createNewEntryRow("oprentryentity");
            model.setValue("oprprofessiona", rows[i][0], i);
            model.setValue("oprworkhours", rows[i][1], i);
        }
        return audit(view);
    }

    /** An audited work order with one tree entry row for the project; returns that row's pk. */
    public static long workOrder(Object project) {
        FormView view = open("pom_mroorder", null);
        view.getModel().createNewEntryRow("treeentryentity");
        view.getModel().setValue("project", project, 0);
        audit(view);
        return view.getModel().getEntryEntity("treeentryentity").get(0).getLong("id");
    }

    /** An audited report of hours on a work order row: rows of {industry, hours}. */
    public static Object report(String date, long orderEntryId, Object[]... rows) {
        FormView view = open("sfc_processreportbill", null);
        IDataModel model = view.getModel();
        model.setValue("reportdate", date);
        model.createNewEntryRow("sumentry");
        model.setValue("mroorderentryid", orderEntryId, 0);
        for (int i = 0; i < rows.length; i++) {
            model.createNewEntryRow("childreportentity");
            model.setValue("personnelindustry", rows[i][0], i);
            model.setValue("activehours", rows[i][1], i);
        }
        return audit(view);
    }

    /** A new template form with its number, name and creating organization filled in. */
    public static FormView template(String form, String number) {
        FormView view = open(form, null);
        view.getModel().setValue("number", number);
        view.getModel().setValue("name", number);
        view.getModel().setValue("createorg", RequestContext.get().getOrgId());
        return view;
    }

    /** Adds an industry row {industryone, industry, routine, non-routine} to an estimate template form. */
    public static void estimateRow(FormView view, Object industryOne, Object industry, String routine, String nonRoutine) {
        IDataModel model = view.getModel();
        int row = model.createNewEntryRow("entryentity");
        model.setValue("industryone", industryOne, row);
        model.setValue("industry", industry, row);
        model.setValue("routineworkhour", routine, row);
        model.setValue("nonroutineworkhour", nonRoutine, row);
        model.setValue("totalhours", new java.math.BigDecimal(routine).add(new java.math.BigDecimal(nonRoutine)), row);
    }

    /** A saved resource plan (version 0) of the projects, starting work on the day given for the days given. */
    public static Object resourcePlan(String billno, String start, int days, Object... projects) {
        FormView view = open("pmpd_resourceplan", null);
        IDataModel model = view.getModel();
        model.setValue("billno", billno);
        model.setValue("preapproachtime", start);
        model.setValue("workrepaircycle", days);
        for (int i = 0; i < projects.length; i++) {
            model.createNewEntryRow("entry_project");
            model.setValue("projcet", projects[i], i);
        }
        Object pk = run(view, "save");
        view.close();
        return pk;
    }

    /** A new estimate bill form of the organization for the resource plan given (null for none). */
    public static FormView estimateBill(String billno, Object resourcePlan) {
        FormView view = open("pmpd_hour_estimate", null);
        IDataModel model = view.getModel();
        model.setValue("billno", billno);
        model.setValue("org", RequestContext.get().getOrgId());
        if (resourcePlan != null) {
            DynamicObject plan = kd.bos.servicehelper.BusinessDataServiceHelper.loadSingle(resourcePlan, "pmpd_resourceplan");
            model.setValue("resourceplan", plan.getString("billno"));
            model.setValue("resourceplanid", resourcePlan);
        }
        return view;
    }

    /**
     * An audited estimate template whose industries {industry, routine, non-routine} are their own first
     * level, and an estimate bill saved with the template. Returns {template, bill}.
     */
    public static Object[] referencedTemplate(String number, Object[][] rows) {
        FormView view = template("pmpd_estimate_workhour", number);
        for (Object[] row : rows) {
            estimateRow(view, row[0], row[0], (String) row[1], (String) row[2]);
        }
        Object template = audit(view);
        FormView bill = estimateBill(number + "-B", null);
        bill.getModel().setValue("estimate_workhour", template);
        Object billId = run(bill, "save");
        bill.close();
        return new Object[] {template, billId};
    }

    /** Opens the template of the form and runs its change operation. */
    public static FormView change(String form, Object template) {
        FormView view = open(form, template);
        run(view, "change");
        return view;
    }

    /** Changes the estimate template and sets an industry's routine hours. */
    public static FormView change(Object template, int row, String routine) {
        FormView view = change("pmpd_estimate_workhour", template);
        view.getModel().setValue("routineworkhour", routine, row);
        return view;
    }

    /** An audited stage template of one industry, with a stage per percentage given. */
    public static Object stageTemplate(String number, Object industry, String... percentages) {
        FormView view = template("pmpd_stage_workhour", number);
        IDataModel model = view.getModel();
        model.setValue("stage", percentages.length);
        model.createNewEntryRow("entryentity");
        model.setValue("industry", industry, 0);
        model.setValue("totalhours", "100", 0);
        for (int i = 0; i < percentages.length; i++) {
            model.setValue("stage_percentage", percentages[i], i, 0);
        }
        return audit(view);
    }

    /**
     * Puts the current organization in the project management view as an enabled control unit and grants
     * the current user the view permission of the report given there.
     */
    public static void projectOrganization(String report) {
        Host.boot();
        long org = RequestContext.get().getOrgId();
        FormView view = open("bos_org_view", null);
        view.getModel().setValue("number", "ProjectManageSchemeDefault");
        Object orgView = audit(view);
        FormView structure = open("bos_org_structure", null);
        structure.getModel().setValue("number", report + "-structure");
        structure.getModel().setValue("org", org);
        structure.getModel().setValue("view", orgView);
        structure.getModel().setValue("isctrlunit", true);
        audit(structure);
        FormView grant = open("perm_userperm", null);
        grant.getModel().setValue("number", report + "-grant");
        grant.getModel().setValue("user", RequestContext.get().getCurrUserId());
        grant.getModel().setValue("org", org);
        grant.getModel().setValue("entity", report);
        grant.getModel().setValue("permitem", "47150e89000000ac");
        audit(grant);
    }

    /**
     * Monthly hours of the resource plan as the program makes them: an estimate bill of the plan from an
     * estimate template of the industries {industry, routine, non-routine}, estimated in one stage and saved,
     * then "last month" and "current month" on the monthly hour bill list.
     */
    public static void monthHours(String number, Object resourcePlan, Object[]... industries) {
        FormView template = template("pmpd_estimate_workhour", number);
        for (Object[] row : industries) {
            estimateRow(template, row[0], row[0], (String) row[1], (String) row[2]);
        }
        FormView bill = estimateBill(number + "-B", resourcePlan);
        bill.getModel().setValue("estimate_workhour", audit(template));
        bill.getModel().setValue("stage", 1);
        bill.<kd.bos.form.control.Toolbar>getControl("tbmain").itemClick("bar_estimationsettings", "bar_estimationsettings");
        FormView settings = Host.current();
        settings.getModel().setValue("estimate", true);
        settings.getControl("btnok").click();
        run(bill, "save");
        bill.close();
        kd.bos.list.ListShowParameter p = new kd.bos.list.ListShowParameter();
        p.setBillFormId("pmpd_monthhourbill");
        FormView list = Host.open(p, null);
        list.<kd.bos.form.control.Toolbar>getControl("toolbarap").itemClick("lastmonth", "lastmonth");
        list.<kd.bos.form.control.Toolbar>getControl("toolbarap").itemClick("curmonth", "curmonth");
        list.close();
    }

    /** A saved resource plan of the current project organization, on site between the days given, of the project. */
    public static Object planOnSite(String billno, String approach, String departure, Object project) {
        Object plan = resourcePlan(billno, approach, 5, project);
        FormView view = open("pmpd_resourceplan", plan);
        view.getModel().setValue("projectorg", RequestContext.get().getOrgId());
        view.getModel().setValue("estiapproachtime", approach);
        view.getModel().setValue("estideparttime", departure);
        run(view, "save");
        view.close();
        return plan;
    }

    /** The estimated workload report of the year (a day in it), searched. */
    public static kd.bos.mvc.report.ReportView workloadReport(String year, boolean display) {
        kd.bos.form.FormShowParameter p = new kd.bos.form.FormShowParameter();
        p.setFormId("pmpd_estimatewkloadreport");
        kd.bos.mvc.report.ReportView view = (kd.bos.mvc.report.ReportView) Host.open(p, null);
        view.getModel().setValue("statisticalyear", year);
        view.getModel().setValue("display", display);
        assertTrue(view.search(), view.getShown().toString());
        return view;
    }

    /** A saved monthly hour bill of the resource plan: per row {industry, year, hours of January, February, ...}. */
    public static Object industryMonthHours(Object resourcePlan, Object[]... rows) {
        String[] months = {"january", "february", "march", "april", "may", "june", "july", "august", "september",
            "october", "november", "december"};
        FormView view = open("pmpd_monthhourbill", null);
        IDataModel model = view.getModel();
        model.setValue("resourceplan", resourcePlan);
        for (int i = 0; i < rows.length; i++) {
            model.createNewEntryRow("entryentity");
            model.setValue("industry", rows[i][0], i);
            model.setValue("year", rows[i][1], i);
            for (int m = 2; m < rows[i].length; m++) {
                model.setValue(months[m - 2], rows[i][m], i);
            }
        }
        return audit(view);
    }

    /** A resource plan of the project organization given, in the publish status given. */
    public static Object publishedPlan(String billno, Object projectOrg, String publishStatus) {
        Object plan = resourcePlan(billno, "2024-01-10", 5);
        FormView view = open("pmpd_resourceplan", plan);
        view.getModel().setValue("projectorg", projectOrg);
        view.getModel().setValue("pulishstatus", publishStatus);
        run(view, "save");
        view.close();
        return plan;
    }

    /** An industry with its two-digit sequence. */
    public static Object industry(String number, int seq) {
        FormView view = open("mpdm_industry", null);
        view.getModel().setValue("number", number);
        view.getModel().setValue("name", number);
        view.getModel().setValue("seqnumtwo", seq);
        return audit(view);
    }

    /** The workload report of the project organization for 2024, showing the sections given. */
    public static kd.bos.mvc.report.ReportView workload(Object projectOrg, String sections) {
        kd.bos.form.FormShowParameter p = new kd.bos.form.FormShowParameter();
        p.setFormId("pmpd_workloadrpt");
        kd.bos.mvc.report.ReportView view = (kd.bos.mvc.report.ReportView) Host.open(p, null);
        view.getModel().setValue("year", "2024-06-01");
        view.getModel().setValue("rpttype", sections);
        view.getModel().setValue("pulishstatus", ",0,");
        view.getModel().setValue("projectorg", projectOrg);
        return view;
    }
}
