package yeti.vm.expr;

import yeti.vm.IExpression;
import yeti.vm.IValue;
import yeti.vm.data.DataType;
import yeti.vm.data.PrimitiveValue;

/**
 * Base class for expressions comparing numbers and strings.
 */
public abstract class Comparison extends BinaryExpression {

  /**
   * Create a new expression.
   *
   * @param left IExpression.
   * @param right IExpression.
   */
  public Comparison(final IExpression left, final IExpression right) {
    super(left, right);
  }

  /**
   * {@inheritDoc}
   */
  @Override
  protected IValue evaluate(final IValue left, final IValue right) {
    // Both operands share one primitive type after conversion.
    assert left.getType().isPrimitive() && left.getType() == right.getType()
        : "Something in the conversion has failed";

    IValue result = null;
    // This uses the same table as Add, so only long, double and string comparisons arrive here.
    // For example, 2 and 2.5 are compared as doubles. "10" and 9 are compared as longs when "10"
    // converts, otherwise as strings.
    switch (((DataType) left.getType()).getPrimitiveType()) {
      case DataType.LONG:
        result = compareLongs(
            ((PrimitiveValue) left).longValue(),
            ((PrimitiveValue) right).longValue());
        break;
      case DataType.DOUBLE:
        result = compareDoubles(
            ((PrimitiveValue) left).doubleValue(),
            ((PrimitiveValue) right).doubleValue());
        break;
      case DataType.STRING:
        result = compareStrings(
            ((PrimitiveValue) left).stringValue(),
            ((PrimitiveValue) right).stringValue());
        break;
      default:
        assert false : "Should not be here";
    }
    // With assertions off, an unexpected type yields null instead of a boolean value.
    return result;
  }

  /**
   * Called by {@link yeti.vm.expr.Comparison#evaluate(IValue, IValue)}.
   *
   * @param left double.
   * @param right double.
   * @return Boolean IValue.
   */
  protected abstract IValue compareDoubles(final double left,
      final double right);

  /**
   * Called by {@link yeti.vm.expr.Comparison#evaluate(IValue, IValue)}.
   *
   * @param left long.
   * @param right long.
   * @return Boolean IValue.
   */
  protected abstract IValue compareLongs(final long left, final long right);

  /**
   * Called by {@link yeti.vm.expr.Comparison#evaluate(IValue, IValue)}.
   *
   * @param left String.
   * @param right String.
   * @return Boolean IValue.
   */
  protected abstract IValue compareStrings(final String left,
      final String right);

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
    // Unreachable, since shouldEvaluateRight always returns true.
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
