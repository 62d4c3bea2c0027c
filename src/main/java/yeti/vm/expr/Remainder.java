/*
 * Integer remainder operator built on BinaryExpression; both operands are expected to arrive
 * already converted to the same primitive type, and only LONG is handled.
 */
package yeti.vm.expr;

import yeti.vm.IExpression;
import yeti.vm.IValue;
import yeti.vm.VMException;
import yeti.vm.data.DataType;
import yeti.vm.data.LongValue;
import yeti.vm.data.PrimitiveValue;

public class Remainder extends BinaryExpression
{
    public Remainder(IExpression left, IExpression right)
    {
        super(left, right);
    }

    protected IValue evaluate(IValue left, IValue right)
    {
        assert left.getType().isPrimitive() && left.getType() == right.getType() : "Something in the conversion has failed";
        PrimitiveValue result;
        switch (((DataType)left.getType()).getPrimitiveType()) {
            case DataType.LONG:
                try {
                    // Java's % keeps the sign of the dividend, so -7 % 3 gives -1 and 7 % -3 gives
                    // 1; a zero divisor raises ArithmeticException, which is reported as a
                    // VMException.
                    result = new LongValue(((PrimitiveValue)left).longValue() % ((PrimitiveValue)right).longValue());
                } catch (ArithmeticException e) {
                    throw new VMException("Division by zero (%)", e);
                }
                break;
    
            default:
                assert false : "Should not be here";
                result = null;
        }
        return result;
    }

    /**
     * Supplies CONVERSION_REMAINDER as the table for converting primitive operand types for this
     * operator.
     */
    protected byte[][] getPrimitiveConversionTable()
    {
        return CONVERSION_REMAINDER;
    }

    protected boolean isEqualityCheck()
    {
        return false;
    }

    protected IValue getResult(IValue left)
    {
        assert false : "Should not be here";
        return null;
    }

    protected boolean isBooleanExpression()
    {
        return false;
    }

    /**
     * The right operand is always evaluated because a remainder needs both sides; isEqualityCheck
     * and isBooleanExpression both report false.
     */
    protected boolean shouldEvaluateRight(IValue left)
    {
        return true;
    }
    
}
