/*
 * A rule runs its statement when its condition is absent or evaluates to true, and returns the
 * statement's result. It compares equal to another rule of the same class whose condition and
 * statement are equal.
 */
package yeti.vm;

import yeti.util.Utils;

public class Rule implements IRule {

    private IExpression condition;
    private IStatement statement;

    public Rule(IExpression condition, IStatement statement) {
        this.condition = condition;
        this.statement = statement;
    }

    public final boolean execute(RuntimeContext ctx) {
        // A null condition makes the rule unconditional; a false condition makes execute return
        // false without running the statement.
        if (condition == null || condition.evaluate(ctx).booleanValue()) {
            return statement.execute(ctx);
        }
        return false;
    }

    public boolean equals(Object o) {
        final boolean result;
        if (o == null) {
            result = false;
        } else if (getClass() != o.getClass()) {
            result = false;
        } else {
            Rule other = (Rule) o;
            result = Utils.objectsEqual(condition, other.condition) && Utils.objectsEqual(statement, other.statement);
        }
        return result;
    }

    public void setStatement(IStatement statement) {
        this.statement = statement;
    }

    public void setCondition(IExpression condition) {
        this.condition = condition;
    }

}
