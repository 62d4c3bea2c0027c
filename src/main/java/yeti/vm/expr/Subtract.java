package yeti.vm.expr;

import yeti.vm.IExpression;
import yeti.vm.IValue;
import yeti.vm.data.DoubleValue;
import yeti.vm.data.LongValue;

/**
 * Subtract numbers.
 */
public class Subtract extends ArithmeticExpression {

  /**
   * Create a new expression.
   *
   * @param left IExpression representing the left operand.
   * @param right IExpression representing the right operand.
   */
  public Subtract(final IExpression left, final IExpression right) {
    super(left, right);
  }

  /**
   * {@inheritDoc}
   */
  @Override
  protected IValue calculateDoubles(final double left,
      final double right) {
    return new DoubleValue(left - right);
  }

  /**
   * {@inheritDoc}
   */
  @Override
  protected IValue calculateLongs(final long left, final long right) {
    return new LongValue(left - right);
  }
}
