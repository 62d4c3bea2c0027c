package yeti.vm.expr;

import yeti.vm.IExpression;
import yeti.vm.IValue;
import yeti.vm.data.BooleanValue;

/**
 * Compare two values for equality.
 */
public class Equals extends BinaryExpression {

  /**
   * Create a new expression.
   *
   * @param left IExpression.
   * @param right IExpression.
   */
  public Equals(final IExpression left, final IExpression right) {
    super(left, right);
  }

  /**
   * {@inheritDoc}
   */
  @Override
  protected IValue evaluate(final IValue left, final IValue right) {
    return new BooleanValue(isEqual(left, right));
  }

  /**
   * Primitives arrive converted to one type. After a conversion to null, a value that is not null
   * arrives as a Java null. Objects arrive unconverted.
   *
   * @param left IValue.
   * @param right IValue.
   * @return true if both are equal.
   */
  protected final boolean isEqual(final IValue left, final IValue right) {
    final boolean result;
    if (left == null || right == null) {
      result = false;
    } else if (left.isNull() || right.isNull()) {
      result = left.isNull() && right.isNull();
    } else {
      result = left == right || left.equals(right);
    }
    return result;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  protected byte[][] getPrimitiveConversionTable() {
    return CONVERSION_EQUALITY;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  protected IValue getResult(final IValue left) {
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
    return true;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  protected boolean shouldEvaluateRight(final IValue left) {
    return true;
  }
}
