package yeti.vm.expr;

import yeti.vm.IExpression;
import yeti.vm.IValue;
import yeti.vm.data.BooleanValue;

/**
 * Logical and; the right operand is evaluated only when the left one is true.
 */
public class LogicalAnd extends LogicalExpression {

  /**
   * Create an instance.
   *
   * @param left Left IExpression.
   * @param right Right IExpression.
   */
  public LogicalAnd(final IExpression left, final IExpression right) {
    super(left, right);
  }

  /**
   * {@inheritDoc}
   */
  @Override
  protected IValue calculate(final boolean left, final boolean right) {
    return new BooleanValue(left && right);
  }

  /**
   * {@inheritDoc}
   */
  @Override
  protected boolean shouldEvaluateRight(final IValue left) {
    return left.booleanValue();
  }

  /**
   * {@inheritDoc}
   */
  @Override
  protected IValue getResult(final IValue left) {
    // The left operand alone decides the result.
    return new BooleanValue(false);
  }
}
