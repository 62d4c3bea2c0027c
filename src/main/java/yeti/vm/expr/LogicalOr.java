package yeti.vm.expr;

import yeti.vm.IExpression;
import yeti.vm.IValue;
import yeti.vm.data.BooleanValue;

/**
 * Logical or; the right operand is evaluated only when the left one is false.
 */
public class LogicalOr extends LogicalExpression {

  /**
   * Create an instance.
   *
   * @param left Left IExpression.
   * @param right Right IExpression.
   */
  public LogicalOr(final IExpression left, final IExpression right) {
    super(left, right);
  }

  /**
   * {@inheritDoc}
   */
  @Override
  protected IValue calculate(final boolean left, final boolean right) {
    return new BooleanValue(left || right);
  }

  /**
   * {@inheritDoc}
   */
  @Override
  protected boolean shouldEvaluateRight(final IValue left) {
    return !left.booleanValue();
  }

  /**
   * {@inheritDoc}
   */
  @Override
  protected IValue getResult(final IValue left) {
    // The left operand alone decides the result.
    return new BooleanValue(true);
  }
}
