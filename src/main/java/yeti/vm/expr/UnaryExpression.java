/*
 * Base class for single-operand expressions: it holds the operand, rejects assignment and compares
 * instances by class and operand. Through convertToNumeric, subclasses can coerce a primitive
 * operand to LONG or DOUBLE.
 */
package yeti.vm.expr;

import yeti.vm.IExpression;
import yeti.vm.IValue;
import yeti.vm.RuntimeContext;
import yeti.vm.VMException;
import yeti.vm.data.DataType;
import yeti.vm.data.PrimitiveValue;

public abstract class UnaryExpression implements IExpression
{
    protected IExpression target;
    
    public UnaryExpression(IExpression target)
    {
        this.target = target;
    }

    /**
     * LONG and DOUBLE values come back unchanged. Other primitive types are tried as LONG first
     * and then as DOUBLE, where a null conversion result means failure. Non-primitive values, and
     * values convertible to neither type, throw a VMException.
     */
    protected final PrimitiveValue convertToNumeric(IValue value)
    {
        if (!value.getType().isPrimitive()) {
            throw new VMException("Cannot convert to numeric value: " + value);
        }
        PrimitiveValue val = (PrimitiveValue)value;
        // long and double are the numeric primitive types
        if (val.getPrimitiveType() != DataType.LONG && val.getPrimitiveType() != DataType.DOUBLE) {
            PrimitiveValue result = val.convertTo(DataType.LONG, true);
            if (result == null) {
                result = val.convertTo(DataType.DOUBLE, true);
            }
            if (result == null) {
                throw new VMException("Cannot convert to numeric value: " + value);
            }
            val = result;
        }
        return val;
    }

    public boolean assignValue(IValue value, RuntimeContext context)
    {
        throw new VMException("Cannot assign value to a unary expression");
    }

    /**
     * Instances of different subclasses with the same operand, such as Not and Negate, are unequal
     * because their runtime classes must match.
     */
    public boolean equals(Object o)
    {
        if(o == null) {
            return false;
        }
        if (getClass() != o.getClass()) {
            return false;
        }
        
        UnaryExpression other = (UnaryExpression)o;
        return target.equals(other.target);
    }

}
