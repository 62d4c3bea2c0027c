/*
 * Divides two numbers that ArithmeticExpression has already converted to the same type, both long
 * or both double, using CONVERSION_ARITHMETIC. The two calculate methods turn a division by zero
 * into a VMException so that the expression fails instead of returning a value.
 */
package yeti.vm.expr;

import yeti.vm.IExpression;
import yeti.vm.IValue;
import yeti.vm.VMException;
import yeti.vm.data.DoubleValue;
import yeti.vm.data.LongValue;

/**
 * Divide numbers.
 */
public class Divide extends ArithmeticExpression {

  /**
   * Create a division operation.
   *
   * @param left IExpression representing the dividend.
   * @param right IExpression representing the divisor.
   */
  public Divide(final IExpression left, final IExpression right) {
    super(left, right);
  }

  /**
   * {@inheritDoc}
   */
  @Override
  protected IValue calculateDoubles(final double left,
      final double right) {

    // Double division does not throw on a zero divisor; 1.0 / 0.0 yields positive infinity, so an
    // infinite quotient is reported as a division by zero.
    double quotient = left / right;
    try {
      if (quotient == Double.POSITIVE_INFINITY
          || quotient == Double.NEGATIVE_INFINITY) {
        throw new VMException("Division by zero (infinity)");
      }
      return new DoubleValue(quotient);
    } catch (ArithmeticException e) {
      throw new VMException("Division by zero", e);
    }
  }

  /**
   * {@inheritDoc}
   */
  @Override
  protected IValue calculateLongs(final long left, final long right) {
    try {
      // Long division truncates toward zero (7 / 2 is 3, -7 / 2 is -3), and a zero divisor throws
      // ArithmeticException, which is wrapped here.
      return new LongValue(left / right);
    } catch (ArithmeticException e) {
      throw new VMException("Division by zero", e);
    }
  }
}
