package yeti.vm.expr;

import yeti.vm.IExpression;
import yeti.vm.IValue;
import yeti.vm.RuntimeContext;
import yeti.vm.VMException;
import yeti.vm.data.DataType;
import yeti.vm.data.PrimitiveValue;

// naming convention is CONVERT_TO_<preferredType>_OR_<fallBackType>
// (a) preferredType may not be CONVERT_FAIL
// (b) if preferredType fails to convert and fallBackType is not CONVERT_FAIL,
//     try to convert to fallBackType
// (c) if fallBackType is CONVERT_FAIL, raise a conversion exception
//     and break off the calculation
/**
 * Base class for all binary operators.
 */
public abstract class BinaryExpression implements IExpression {
  /**
   * Convert both operands to null.
   */
  protected static final byte CONVERT_TO_NULL = 12;

  /**
   * Raise an exception.
   */
  protected static final byte CONVERT_FAIL = 13;

  /**
   * Convert both operands to long.
   */
  protected static final byte CONVERT_TO_LONG = 2;

  /**
   * Convert both operands to double.
   */
  protected static final byte CONVERT_TO_DOUBLE = 5;

  /**
   * Convert both operands to string.
   */
  protected static final byte CONVERT_TO_STRING = 1;

  /**
   * Convert both operands to long if possible, otherwise convert them both to a
   * string.
   */
  protected static final byte CONVERT_TO_LONG_OR_STRING = 3;

  /**
   * Convert both operands to long if possible, otherwise raise an exception.
   */
  protected static final byte CONVERT_TO_LONG_OR_FAIL = 4;

  /**
   * Convert both operands to double if possible, otherwise convert them both
   * to a string.
   */
  protected static final byte CONVERT_TO_DOUBLE_OR_STRING = 6;

  /**
   * Convert both operands to double if possible, otherwise raise an exception.
   */
  protected static final byte CONVERT_TO_DOUBLE_OR_FAIL = 7;

  /**
   * Convert both operands to boolean.
   */
  protected static final byte CONVERT_TO_BOOLEAN = 8;

  /**
   * Convert both operands to boolean if possible, otherwise convert them both
   * to a string.
   */
  protected static final byte CONVERT_TO_BOOLEAN_OR_STRING = 9;

  /**
   * Convert both operands to boolean if possible, otherwise convert them both
   * to a long.
   */
  protected static final byte CONVERT_TO_BOOLEAN_OR_LONG = 10;

  /**
   * Convert both operands to boolean if possible, otherwise convert them both
   * to a double.
   */
  protected static final byte CONVERT_TO_BOOLEAN_OR_DOUBLE = 11;

  /**
   * Table used for the comparison of equality.
   */
  protected static final byte[][] CONVERSION_EQUALITY = {
    { CONVERT_TO_BOOLEAN, CONVERT_TO_BOOLEAN, CONVERT_TO_BOOLEAN,
        CONVERT_TO_BOOLEAN, CONVERT_TO_BOOLEAN },
    { CONVERT_TO_BOOLEAN, CONVERT_TO_LONG,    CONVERT_TO_DOUBLE,
        CONVERT_TO_LONG_OR_STRING,  CONVERT_TO_NULL },
    { CONVERT_TO_BOOLEAN, CONVERT_TO_DOUBLE,  CONVERT_TO_DOUBLE,
        CONVERT_TO_DOUBLE_OR_STRING, CONVERT_TO_NULL },
    { CONVERT_TO_BOOLEAN, CONVERT_TO_LONG_OR_STRING,  CONVERT_TO_DOUBLE_OR_STRING,
        CONVERT_TO_STRING,  CONVERT_TO_NULL },
    { CONVERT_TO_BOOLEAN,   CONVERT_TO_NULL,    CONVERT_TO_NULL,
        CONVERT_TO_NULL,    CONVERT_TO_NULL } };

  /**
   * Table used for comparison and addition.
   */
  protected static final byte[][] CONVERSION_COMPARISON_ADDITION = {
    { CONVERT_TO_LONG,  CONVERT_TO_LONG,  CONVERT_TO_DOUBLE,
        CONVERT_TO_STRING,  CONVERT_TO_LONG },
    { CONVERT_TO_LONG,  CONVERT_TO_LONG,  CONVERT_TO_DOUBLE,
        CONVERT_TO_LONG_OR_STRING,  CONVERT_TO_LONG },
    { CONVERT_TO_DOUBLE,  CONVERT_TO_DOUBLE,  CONVERT_TO_DOUBLE,
        CONVERT_TO_DOUBLE_OR_STRING, CONVERT_TO_DOUBLE },
    { CONVERT_TO_STRING,  CONVERT_TO_LONG_OR_STRING, CONVERT_TO_DOUBLE_OR_STRING,
        CONVERT_TO_STRING, CONVERT_TO_STRING },
    { CONVERT_TO_LONG,  CONVERT_TO_LONG,  CONVERT_TO_DOUBLE,
        CONVERT_TO_STRING,  CONVERT_TO_LONG } };

  /**
   * Matching table for regular expressions.
   */
  protected static final byte[][] CONVERSION_MATCHING = {
    { CONVERT_TO_STRING, CONVERT_TO_STRING, CONVERT_TO_STRING,
        CONVERT_TO_STRING, CONVERT_TO_STRING },
    { CONVERT_TO_STRING, CONVERT_TO_STRING, CONVERT_TO_STRING,
        CONVERT_TO_STRING, CONVERT_TO_STRING },
    { CONVERT_TO_STRING, CONVERT_TO_STRING, CONVERT_TO_STRING,
        CONVERT_TO_STRING, CONVERT_TO_STRING },
    { CONVERT_TO_STRING, CONVERT_TO_STRING, CONVERT_TO_STRING,
        CONVERT_TO_STRING, CONVERT_TO_STRING },
    { CONVERT_TO_STRING, CONVERT_TO_STRING, CONVERT_TO_STRING,
        CONVERT_TO_STRING, CONVERT_TO_STRING } };

  /**
   * Table used for arithmetic operations.
   */
  protected static final byte[][] CONVERSION_ARITHMETIC = {
    { CONVERT_TO_LONG,  CONVERT_TO_LONG,  CONVERT_TO_DOUBLE,
        CONVERT_TO_DOUBLE_OR_FAIL, CONVERT_TO_LONG },
    { CONVERT_TO_LONG,  CONVERT_TO_LONG,  CONVERT_TO_DOUBLE,
        CONVERT_TO_DOUBLE_OR_FAIL, CONVERT_TO_LONG },
    { CONVERT_TO_DOUBLE,  CONVERT_TO_DOUBLE,  CONVERT_TO_DOUBLE,
        CONVERT_TO_DOUBLE_OR_FAIL, CONVERT_TO_DOUBLE },
    { CONVERT_TO_DOUBLE_OR_FAIL,  CONVERT_TO_DOUBLE_OR_FAIL,
        CONVERT_TO_DOUBLE_OR_FAIL,  CONVERT_TO_DOUBLE_OR_FAIL,
        CONVERT_TO_DOUBLE_OR_FAIL },
    { CONVERT_TO_LONG,  CONVERT_TO_LONG,  CONVERT_TO_DOUBLE,
        CONVERT_TO_DOUBLE_OR_FAIL, CONVERT_TO_LONG } };

  /**
   * Conversion table for the remainder operator.
   */
  protected static final byte[][] CONVERSION_REMAINDER = {
    { CONVERT_TO_LONG,  CONVERT_TO_LONG,  CONVERT_TO_LONG,
        CONVERT_TO_LONG_OR_FAIL, CONVERT_TO_LONG },
    { CONVERT_TO_LONG,  CONVERT_TO_LONG,  CONVERT_TO_LONG,
        CONVERT_TO_LONG_OR_FAIL, CONVERT_TO_LONG },
    { CONVERT_TO_LONG,  CONVERT_TO_LONG,  CONVERT_TO_LONG,
        CONVERT_TO_LONG_OR_FAIL, CONVERT_TO_LONG },
    { CONVERT_TO_LONG_OR_FAIL,  CONVERT_TO_LONG_OR_FAIL,
        CONVERT_TO_LONG_OR_FAIL,  CONVERT_TO_LONG_OR_FAIL,
        CONVERT_TO_LONG_OR_FAIL },
    { CONVERT_TO_LONG,  CONVERT_TO_LONG,  CONVERT_TO_LONG,
        CONVERT_TO_LONG_OR_FAIL, CONVERT_TO_LONG } };

  /**
   * Conversion table for logical operations.
   */
  protected static final byte[][] CONVERSION_LOGICAL = {
    { CONVERT_TO_BOOLEAN, CONVERT_TO_BOOLEAN, CONVERT_TO_BOOLEAN,
        CONVERT_TO_BOOLEAN, CONVERT_TO_BOOLEAN },
    { CONVERT_TO_BOOLEAN, CONVERT_TO_BOOLEAN, CONVERT_TO_BOOLEAN,
        CONVERT_TO_BOOLEAN, CONVERT_TO_BOOLEAN },
    { CONVERT_TO_BOOLEAN, CONVERT_TO_BOOLEAN, CONVERT_TO_BOOLEAN,
        CONVERT_TO_BOOLEAN, CONVERT_TO_BOOLEAN },
    { CONVERT_TO_BOOLEAN, CONVERT_TO_BOOLEAN, CONVERT_TO_BOOLEAN,
        CONVERT_TO_BOOLEAN, CONVERT_TO_BOOLEAN },
    { CONVERT_TO_BOOLEAN, CONVERT_TO_BOOLEAN, CONVERT_TO_BOOLEAN,
        CONVERT_TO_BOOLEAN, CONVERT_TO_BOOLEAN } };

  /** Left operand. */
  private IExpression left;

  /** Right operand. */
  private IExpression right;

  /**
   * Create new binary expression.
   *
   * @param left IExpression representing the left operand.
   * @param right IExpression representing the right operand.
   */
  public BinaryExpression(final IExpression left, final IExpression right) {
    this.left = left;
    this.right = right;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public boolean assignValue(final IValue value,
      final RuntimeContext context) {
    // A binary expression is never an assignment target. The call always throws rather than
    // returning false.
    throw new VMException("Cannot assign value to a binary expression");
  }

  /**
   * Create an exception indicating an error during expression evaluation.
   *
   * @param leftValue IValue representing the left operand.
   * @param rightValue IValue representing the right operand.
   * @return the created VMException.
   */
  private VMException createInvalidOperandException(final IValue leftValue,
      final IValue rightValue) {
    // The message names the operator class and the classes of both operand types, not their
    // values.
    return new VMException("Invalid parameter data types for binary operation "
        + getClass().getName() + ": "
        + leftValue.getType().getClass().getName() + " and "
        + rightValue.getType().getClass().getName());
  }

  /**
   * Abstract method called from evaluate. Implemented by subclasses to execute
   * the actual operation.
   *
   * @param left IValue representing the left operand.
   * @param right IValue representing the right operand.
   *
   * @return IValue
   */
  protected abstract IValue evaluate(final IValue left, final IValue right);

  /**
   * Abstract method called from evaluate. Should return the relevant conversion
   * table from above.
   *
   * @return table to for the left and right operand.
   */
  protected abstract byte[][] getPrimitiveConversionTable();

  /**
   * Method called from evaluate to compute the result without evaluating the
   * right operand.
   *
   * @param left IValue representing the left operand.
   * @return result
   */
  protected abstract IValue getResult(final IValue left);

  /**
   * Method used for checking the relation and throwing an Exception from
   * evaluate if operands have incompatible data types.
   *
   * @return true for logical expressions only.
   */
  protected abstract boolean isBooleanExpression();

  /**
   * Return true for equality checks when incompatible data types are allowed
   * and false when exceptions should be thrown (for example for string
   * division).
   *
   * @return true for equality checks only.
   */
  protected abstract boolean isEqualityCheck();

  /**
   * Determine if the right operand should be evaluated or not. If not, the
   * result is created using getResult().
   *
   * @param left IValue representing the left operand.
   *
   * @return boolean true if the right operand should be evaluated.
   */
  protected abstract boolean shouldEvaluateRight(final IValue left);

  /**
   * {@inheritDoc}
   */
  @Override
  public IValue evaluate(final RuntimeContext context) {
    // The left operand is always evaluated first. The right one may be skipped.
    IValue leftValue = left.evaluate(context);

    // An unavailable value is returned unchanged, so it propagates through the expression without
    // the operator running.
    if (leftValue.isAvailable()) {
      // When a subclass declines the right operand, getResult builds the result from the left
      // value alone, which allows short-circuit operators.
      if (shouldEvaluateRight(leftValue)) {
        IValue rightValue = right.evaluate(context);

        // An unavailable right operand likewise becomes the result.
        if (!rightValue.isAvailable()) {
          leftValue = rightValue;
        } else if (leftValue.getType().isPrimitive()
            && rightValue.getType().isPrimitive()) {
          // The row is the left type code and the column the right one, so every table must be 5
          // by 5. For example, long and string in CONVERSION_COMPARISON_ADDITION gives
          // CONVERT_TO_LONG_OR_STRING.
          byte conversion = getPrimitiveConversionTable()[
              ((DataType) leftValue.getType()).getPrimitiveType()][
              ((DataType) rightValue.getType()).getPrimitiveType()];

          PrimitiveValue lv = (PrimitiveValue) leftValue;
          PrimitiveValue rv = (PrimitiveValue) rightValue;
          // Each case converts both operands to one shared type, because evaluate(IValue, IValue)
          // relies on both types being identical.
          switch (conversion) {
            case CONVERT_FAIL:
              throw createInvalidOperandException(leftValue, rightValue);
            case CONVERT_TO_STRING:
              leftValue = evaluate(lv.convertTo(DataType.STRING, true),
                  rv.convertTo(DataType.STRING, true));
              break;
            case CONVERT_TO_LONG:
              leftValue = evaluate(lv.convertTo(DataType.LONG, true),
                  rv.convertTo(DataType.LONG, true));
              break;
            case CONVERT_TO_DOUBLE:
              leftValue = evaluate(lv.convertTo(DataType.DOUBLE, true),
                  rv.convertTo(DataType.DOUBLE, true));
              break;
            case CONVERT_TO_BOOLEAN:
              leftValue = evaluate(lv.convertTo(DataType.BOOLEAN, true),
                  rv.convertTo(DataType.BOOLEAN, true));
              break;
            case CONVERT_TO_NULL:
              leftValue = evaluate(lv.convertTo(DataType.NULL, true),
                  rv.convertTo(DataType.NULL, true));
              break;
            // Both operands must convert. A null from convertTo marks an operand that cannot be
            // converted.
            case CONVERT_TO_LONG_OR_FAIL: {
              PrimitiveValue l = lv.convertTo(DataType.LONG, false);
              PrimitiveValue r = rv.convertTo(DataType.LONG, false);

              if (l == null || r == null) {
                throw createInvalidOperandException(leftValue, rightValue);
              }

              leftValue = evaluate(l, r);
              break;
            }
            // If either operand fails, both become strings, even one that converted. For example,
            // in CONVERSION_EQUALITY, 1 and "a" are compared as strings when "a" has no long form.
            case CONVERT_TO_LONG_OR_STRING: {
              PrimitiveValue l = lv.convertTo(DataType.LONG, true);
              PrimitiveValue r = rv.convertTo(DataType.LONG, true);

              if (l != null && r != null) {
                leftValue = evaluate(l, r);
              } else {
                leftValue = evaluate(lv.convertTo(DataType.STRING, true),
                    rv.convertTo(DataType.STRING, true));
              }

              break;
            }
            // Both operands must convert to double, otherwise the operation throws, as with a
            // non-numeric string in arithmetic.
            case CONVERT_TO_DOUBLE_OR_FAIL: {
              PrimitiveValue l = lv.convertTo(DataType.DOUBLE, true);
              PrimitiveValue r = rv.convertTo(DataType.DOUBLE, true);

              if (l == null || r == null) {
                throw createInvalidOperandException(leftValue, rightValue);
              }

              leftValue = evaluate(l, r);
              break;
            }
            // This is the same fallback as the long case, with double as the preferred type.
            case CONVERT_TO_DOUBLE_OR_STRING: {
              PrimitiveValue l = lv.convertTo(DataType.DOUBLE, true);
              PrimitiveValue r = rv.convertTo(DataType.DOUBLE, true);

              if (l != null && r != null) {
                leftValue = evaluate(l, r);
              } else {
                leftValue = evaluate(lv.convertTo(DataType.STRING, true),
                    rv.convertTo(DataType.STRING, true));
              }

              break;
            }
            // Boolean is preferred; if either operand has no boolean form, both become strings.
            case CONVERT_TO_BOOLEAN_OR_STRING: {
              PrimitiveValue l = lv.convertTo(DataType.BOOLEAN, true);
              PrimitiveValue r = rv.convertTo(DataType.BOOLEAN, true);

              if (l != null && r != null) {
                leftValue = evaluate(l, r);
              } else {
                leftValue = evaluate(lv.convertTo(DataType.STRING, true),
                    rv.convertTo(DataType.STRING, true));
              }

              break;
            }
            // This is the same as above, with double as the fallback type.
            case CONVERT_TO_BOOLEAN_OR_DOUBLE: {
              PrimitiveValue l = lv.convertTo(DataType.BOOLEAN, true);
              PrimitiveValue r = rv.convertTo(DataType.BOOLEAN, true);

              if (l != null && r != null) {
                leftValue = evaluate(l, r);
              } else {
                leftValue = evaluate(lv.convertTo(DataType.DOUBLE, true),
                    rv.convertTo(DataType.DOUBLE, true));
              }

              break;
            }
            // This is the same as above, with long as the fallback type.
            case CONVERT_TO_BOOLEAN_OR_LONG: {
              PrimitiveValue l = lv.convertTo(DataType.BOOLEAN, true);
              PrimitiveValue r = rv.convertTo(DataType.BOOLEAN, true);

              if (l != null && r != null) {
                leftValue = evaluate(l, r);
              } else {
                leftValue = evaluate(lv.convertTo(DataType.LONG, true),
                    rv.convertTo(DataType.LONG, true));
              }

              break;
            }
            // Table entries are limited to the constants handled above. With assertions off, an
            // unknown entry yields null.
            default:
              assert false : "Should not be here";
              leftValue = null;
          }
        } else if (isBooleanExpression() || isEqualityCheck()) {
          leftValue = evaluate(leftValue, rightValue);
        } else {
          throw createInvalidOperandException(leftValue, rightValue);
        }
      } else {
        leftValue = getResult(leftValue);
      }
    }

    // leftValue serves as the result holder on every path.
    return leftValue;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public boolean equals(final Object o) {
    // Two expressions are equal only for the same concrete class with equal operands in the same
    // order, so a + b does not equal b + a.
    boolean result;
    if (o == null) {
      result = false;
    } else if (o.getClass() != getClass()) {
      result = false;
    } else {
      BinaryExpression other = (BinaryExpression) o;
      result = left.equals(other.left) && right.equals(other.right);
    }
    return result;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public int hashCode() {
    int result = getClass().hashCode();
    result = 31 * result + left.hashCode();
    result = 31 * result + right.hashCode();
    return result;
  }
}
