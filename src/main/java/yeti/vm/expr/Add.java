package yeti.vm.expr;

import yeti.vm.IExpression;
import yeti.vm.IValue;
import yeti.vm.data.DataType;
import yeti.vm.data.DoubleValue;
import yeti.vm.data.LongValue;
import yeti.vm.data.PrimitiveValue;
import yeti.vm.data.StringValue;

/**
 * Add numbers or concatenate strings.
 */
public class Add extends BinaryExpression {

  /**
   * Create a new <code>Add</code> expression.
   *
   * @param left IExpression representing the left addend.
   * @param right IExpression representing the right addend.
   */
  public Add(final IExpression left, final IExpression right) {
    super(left, right);
  }

  /**
   * {@inheritDoc}
   */
  @Override
  protected IValue evaluate(final IValue left, final IValue right) {
    // Operands arrive already converted by the caller, so both hold the same primitive type.
    assert left.getType().isPrimitive() && left.getType() == right.getType()
        : "Something in the conversion has failed";

    IValue result = null;
    // CONVERSION_COMPARISON_ADDITION only yields long, double or string, so DataType.BOOLEAN
    // and DataType.NULL never arrive. For example, null + 5 is converted to long and true + "x" to
    // string.
    switch (((DataType) left.getType()).getPrimitiveType()) {
      case DataType.LONG:
        result = new LongValue(
            ((PrimitiveValue) left).longValue()
            + ((PrimitiveValue) right).longValue());
        break;
      case DataType.DOUBLE:
        result = new DoubleValue(
            ((PrimitiveValue) left).doubleValue()
            + ((PrimitiveValue) right).doubleValue());
        break;
      case DataType.STRING:
        result = new StringValue(
            ((PrimitiveValue) left).stringValue()
            + ((PrimitiveValue) right).stringValue());
        break;
      default:
        assert false : "Should not be here";
    }
    return result;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  protected byte[][] getPrimitiveConversionTable() {
    return CONVERSION_COMPARISON_ADDITION;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  protected IValue getResult(final IValue left) {
    // Never reached, because shouldEvaluateRight always returns true.
    assert false : "Should not be here";
    return null;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  protected boolean isBooleanExpression() {
    return false;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  protected boolean isEqualityCheck() {
    return false;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  protected boolean shouldEvaluateRight(final IValue left) {
    return true;
  }
}
