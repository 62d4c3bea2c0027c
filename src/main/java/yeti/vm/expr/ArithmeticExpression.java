package yeti.vm.expr;

import yeti.vm.IExpression;
import yeti.vm.IValue;
import yeti.vm.data.DataType;
import yeti.vm.data.PrimitiveValue;

/**
 * Base class for all arithmetic operators.
 */
public abstract class ArithmeticExpression extends BinaryExpression {

  /**
   * Create new expression instances.
   *
   * @param left IExpression representing the left operand.
   * @param right IExpression representing the right operand.
   */
  public ArithmeticExpression(final IExpression left, final IExpression right) {
    super(left, right);
  }

  /**
   * {@inheritDoc}
   */
  @Override
  protected IValue evaluate(final IValue left, final IValue right) {
    // Both operands hold one primitive type after conversion.
    assert left.getType().isPrimitive() && left.getType() == right.getType()
        : "Something in the conversion has failed";

    IValue result = null;
    // CONVERSION_ARITHMETIC only produces long or double, so strings never arrive here. A string
    // operand must convert to double or evaluation throws. For example, if "6" converts, then "6"
    // and 2 are computed as two doubles, not longs.
    switch (((DataType) left.getType()).getPrimitiveType()) {
      case DataType.LONG:
        result = calculateLongs(
            ((PrimitiveValue) left).longValue(),
            ((PrimitiveValue) right).longValue());
        break;
      case DataType.DOUBLE:
        result = calculateDoubles(
            ((PrimitiveValue) left).doubleValue(),
            ((PrimitiveValue) right).doubleValue());
        break;
      default:
        assert false : "Should not be here";
    }
    // With assertions off, an unexpected type yields null.
    return result;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  protected byte[][] getPrimitiveConversionTable() {
    return CONVERSION_ARITHMETIC;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  protected IValue getResult(final IValue left) {
    // Unreachable, because the right operand is always evaluated.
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

  /**
   * Implemented by subclasses to execute the actual calculation.
   *
   * @param left long operand.
   * @param right long operand.
   * @return result as an IValue with the same datatype.
   */
  protected abstract IValue calculateLongs(final long left, final long right);

  /**
   * Implemented by subclasses to execute the actual calculation.
   *
   * @param left double operand.
   * @param right double operand.
   * @return result as an IValue with the same datatype.
   */
  protected abstract IValue calculateDoubles(final double left,
      final double right);
}
