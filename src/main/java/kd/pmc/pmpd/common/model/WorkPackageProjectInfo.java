/*
 * Carries the contract, check type and work scope that an execute work package takes from its
 * project. Ids start at 0 and the number at an empty string, so readers test for no project by
 * comparing with 0 or empty rather than null. The setters accept null, which would break that
 * test.
 */
package kd.pmc.pmpd.common.model;

/**
 * 执行工作包从项目带出的信息：合同、检查类别、工作范围。无项目时各值为空（0或空串）
 */
public class WorkPackageProjectInfo {

    private Long contractId = 0L;

    private String contractNo = "";

    private Long checkTypeId = 0L;

    private Long workScopeId = 0L;

    public Long getContractId() {
        return contractId;
    }

    public void setContractId(Long contractId) {
        this.contractId = contractId;
    }

    public String getContractNo() {
        return contractNo;
    }

    public void setContractNo(String contractNo) {
        this.contractNo = contractNo;
    }

    public Long getCheckTypeId() {
        return checkTypeId;
    }

    public void setCheckTypeId(Long checkTypeId) {
        this.checkTypeId = checkTypeId;
    }

    public Long getWorkScopeId() {
        return workScopeId;
    }

    public void setWorkScopeId(Long workScopeId) {
        this.workScopeId = workScopeId;
    }
}
