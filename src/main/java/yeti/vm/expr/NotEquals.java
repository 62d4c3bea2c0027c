package yeti.vm.expr;

import yeti.vm.IExpression;
import yeti.vm.IValue;
import yeti.vm.data.BooleanValue;

/**
 * Compare two values for inequality.
 */
public class NotEquals extends Equals {

  /**
   * Create a new expression.
   *
   * @param left IExpression.
   * @param right IExpression.
   */
  public NotEquals(final IExpression left, final IExpression right) {
    super(left, right);
  }

  /**
   * {@inheritDoc}
   */
  @Override
  protected IValue evaluate(final IValue left, final IValue right) {
    return new BooleanValue(!isEqual(left, right));
  }
}
