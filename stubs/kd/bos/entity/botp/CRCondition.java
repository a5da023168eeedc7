// Stand-in for the platform: written from the calls the project makes; not the platform's code.
package kd.bos.entity.botp;

/** A condition as the condition form returns it (JSON); the callers read its description. */
public class CRCondition {
    private String exprDesc;

    public String getExprDesc() {
        return exprDesc;
    }

    public void setExprDesc(String exprDesc) {
        this.exprDesc = exprDesc;
    }
}
