package yeti.vm.expr;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import yeti.vm.IExpression;
import yeti.vm.IValue;
import yeti.vm.data.BooleanValue;
import yeti.vm.data.DataType;
import yeti.vm.data.PrimitiveValue;

/**
 * Match a string against a regular expression.
 */
public class Matches extends BinaryExpression {

  /**
   * Create new expression.
   *
   * @param left IExpression representing a string to be matched.
   * @param right IExpression representing the regular expression.
   */
  public Matches(final IExpression left, final IExpression right) {
    super(left, right);
  }

  /**
   * {@inheritDoc}
   */
  @Override
  protected IValue evaluate(final IValue left, final IValue right) {
    // CONVERSION_MATCHING converts every primitive pair to strings, so both operands are strings
    // here.
    assert ((DataType) left.getType()).getPrimitiveType()
        == DataType.STRING
        && ((DataType) right.getType()).getPrimitiveType()
        == DataType.STRING
        : "Conversion failed";

    // the right operand is the regular expression, the left one the target
    String pattern = ((PrimitiveValue) right).stringValue();
    String target = ((PrimitiveValue) left).stringValue();

    // unless the pattern already starts with ^ or .* (ends with $ or .*),
    // allow any text before (after) it
    if (!pattern.startsWith("^") && !pattern.startsWith(".*")) {
      // Padding makes matches() act as a search: pattern "b" becomes "(?:^.*(?:b)).*$" and matches "abc".
      // Since "." does not match line terminators by default, a target containing a line break can
      // fail to match.
      pattern = "^.*(?:" + pattern + ")";
    }

    if (!pattern.endsWith("$") && !pattern.endsWith(".*")) {
      pattern = "(?:" + pattern + ").*$";
    }

    // The pattern is compiled on every evaluation. An invalid pattern throws
    // PatternSyntaxException, not VMException.
    Pattern p = Pattern.compile(pattern);

    // match the string against the regular expression
    Matcher m = p.matcher(target);

    return new BooleanValue(m.matches());
  }

  /**
   * {@inheritDoc}
   */
  @Override
  protected byte[][] getPrimitiveConversionTable() {
    return CONVERSION_MATCHING;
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
    return false;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  protected boolean shouldEvaluateRight(final IValue left) {
    return true;
  }
}
