package yeti.vm.expr;

import yeti.vm.IExpression;
import yeti.vm.IValue;

/**
 * Base class for logical operators.
 */
public abstract class LogicalExpression extends BinaryExpression {

  /**
   * Create an instance.
   *
   * @param left Left IExpression.
   * @param right Right IExpression.
   */
  public LogicalExpression(final IExpression left, final IExpression right) {
    super(left, right);
  }

  /**
   * {@inheritDoc}
   */
  @Override
  protected IValue evaluate(final IValue left, final IValue right) {
    // CONVERSION_LOGICAL turns every primitive pair into booleans. Non-primitive operands also
    // reach here unconverted.
    return calculate(left.booleanValue(), right.booleanValue());
  }

  /**
   * {@inheritDoc}
   */
  @Override
  protected byte[][] getPrimitiveConversionTable() {
    return CONVERSION_LOGICAL;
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
  protected boolean isBooleanExpression() {
    // Returning true lets non-primitive operands through instead of throwing.
    return true;
  }

  /**
   * Perform logical operation.
   *
   * @param left boolean.
   * @param right boolean.
   * @return BooleanValue.
   */
  protected abstract IValue calculate(final boolean left, final boolean right);
}
