/*
 * Unary plus leaves the sign alone but coerces an available operand to a LONG or DOUBLE primitive,
 * throwing if it cannot.
 */
package yeti.vm.expr;

import yeti.vm.IExpression;
import yeti.vm.IValue;
import yeti.vm.RuntimeContext;

public class Plus extends UnaryExpression
{
    public Plus(IExpression target)
    {
        super(target);
    }

    public IValue evaluate(RuntimeContext context)
    {
        IValue value = target.evaluate(context);
        if (!value.isAvailable()) {
            return value;
        }
        value = convertToNumeric(value);
        return value;
    }
}
