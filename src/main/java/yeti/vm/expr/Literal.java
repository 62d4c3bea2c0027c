/*
 * Holds a constant Java object and turns it into a VM value whenever the expression is evaluated.
 * It supports null, IValue, Long, Integer, Float, Double, String and Boolean, and it cannot be the
 * target of an assignment.
 */
package yeti.vm.expr;

import yeti.util.Utils;
import yeti.vm.IExpression;
import yeti.vm.IValue;
import yeti.vm.RuntimeContext;
import yeti.vm.VMException;
import yeti.vm.data.BooleanValue;
import yeti.vm.data.DoubleValue;
import yeti.vm.data.LongValue;
import yeti.vm.data.NullValue;
import yeti.vm.data.StringValue;

/**
 * Wrapper for a Java Object to be stored inside the expression.
 */
public class Literal implements IExpression {

  /**
   * Value stored inside the IValue.
   */
  private Object literal;

  /**
   * Create a new instance.
   *
   * @param literal Object.
   */
  public Literal(final Object literal) {
    this.literal = literal;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public boolean assignValue(final IValue value,
      final RuntimeContext context) {
    throw new VMException("Cannot assign value to a literal");
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public IValue evaluate(final RuntimeContext context) {
    // Null maps to the shared NullValue, and an IValue is returned unchanged. Integer is widened
    // to LongValue (5 becomes 5L), and Float is widened to DoubleValue. Every other numeric,
    // string or boolean case builds a new wrapper on each call, and an object of any unsupported
    // type, such as a Character, yields null.
    return (this.literal == null) ? NullValue.singleton()
        : (this.literal instanceof IValue) ? (IValue) this.literal
            : (this.literal instanceof Long)
                ? new LongValue(((Long) this.literal).longValue())
            : (this.literal instanceof Integer)
                ? new LongValue(((Integer) this.literal).longValue())
            : (this.literal instanceof Float)
                ? new DoubleValue(((Float) this.literal).doubleValue())
            : (this.literal instanceof Double)
                ? new DoubleValue(((Double) this.literal).doubleValue())
            : (this.literal instanceof String)
                ? new StringValue((String) this.literal)
            : (this.literal instanceof Boolean)
                ? new BooleanValue(((Boolean) this.literal).booleanValue())
                : null;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public boolean equals(final Object o) {
    boolean result;
    if (o == null) {
      result = false;
    } else if (getClass() != o.getClass()) {
      result = false;
    } else {
      Literal other = (Literal) o;
      // Equality compares the stored objects themselves, not the values that evaluate would
      // produce from them.
      result = Utils.objectsEqual(this.literal, other.literal);
    }
    return result;
  }
}
