/*
 * Arithmetic negation of a single operand: an unavailable operand passes through unchanged, and
 * any other operand is coerced to a numeric primitive and negated.
 */
package yeti.vm.expr;

import yeti.vm.IExpression;
import yeti.vm.IValue;
import yeti.vm.RuntimeContext;
import yeti.vm.data.DataType;
import yeti.vm.data.DoubleValue;
import yeti.vm.data.LongValue;
import yeti.vm.data.PrimitiveValue;

public class Negate extends UnaryExpression
{

    public Negate(IExpression target)
    {
        super(target);
    }

    public IValue evaluate(RuntimeContext context)
    {
        IValue value = target.evaluate(context);
        if (value.isAvailable()) {
            PrimitiveValue v = convertToNumeric(value);
            // anything other than long is treated as double
            if (v.getPrimitiveType() == DataType.LONG) {
                // For example, a LONG 5 gives LongValue -5, while a value that converted to
                // DOUBLE, such as 2.5, gives DoubleValue -2.5.
                value = new LongValue(-v.longValue());
            } else {
                value = new DoubleValue(-v.doubleValue());
            }
        }
        return value;
    }
}
