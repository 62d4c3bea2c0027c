/*
 * Logical negation: an available operand is read through booleanValue and inverted into a new
 * BooleanValue, while an unavailable one is returned unchanged.
 */
package yeti.vm.expr;

import yeti.vm.IExpression;
import yeti.vm.IValue;
import yeti.vm.RuntimeContext;
import yeti.vm.data.BooleanValue;

public class Not extends UnaryExpression
{

    public Not(IExpression target)
    {
        super(target);
    }

    public IValue evaluate(RuntimeContext context)
    {
        IValue value = target.evaluate(context);
        if (value.isAvailable()) {
            boolean result = value.booleanValue();
            value = new BooleanValue(!result);
        }
        return value;
    }
}
