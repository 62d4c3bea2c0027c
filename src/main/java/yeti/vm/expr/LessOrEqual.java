package yeti.vm.expr;

import yeti.vm.IExpression;
import yeti.vm.IValue;
import yeti.vm.data.BooleanValue;

/**
 * Less than or equal.
 */
public class LessOrEqual extends Comparison {

  /**
   * Create a new expression.
   *
   * @param left IExpression.
   * @param right IExpression.
   */
  public LessOrEqual(final IExpression left, final IExpression right) {
    super(left, right);
  }

  /**
   * {@inheritDoc}
   */
  @Override
  protected IValue compareDoubles(final double left, final double right) {
    return new BooleanValue(left <= right);
  }

  /**
   * {@inheritDoc}
   */
  @Override
  protected IValue compareLongs(final long left, final long right) {
    return new BooleanValue(left <= right);
  }

  /**
   * {@inheritDoc}
   */
  @Override
  protected IValue compareStrings(final String left, final String right) {
    // A null string compares as the empty one.
    return new BooleanValue(
        (left == null ? "" : left).compareTo(right == null ? "" : right) <= 0);
  }
}
