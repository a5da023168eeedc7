// Stand-in for the platform: written from the calls the project makes; not the platform's code.
package kd.bos.workflow.engine.rule.expression.property;

/** A property chosen in an expression dialog, read back from its JSON. */
public class ExpressionProperty {
    private String expression;
    private String fullName;

    public String getExpression() {
        return expression;
    }

    public void setExpression(String expression) {
        this.expression = expression;
    }

    public String getFullName() {
        return fullName;
    }

    public void setFullName(String fullName) {
        this.fullName = fullName;
    }

    @Override
    public String toString() {
        return expression;
    }
}
