/*
 * Evaluates the right expression and, if its value is available, stores it through the left
 * expression's assignValue. A missing left side means the right side is only evaluated.
 */
package yeti.vm.stmt;

import yeti.util.Utils;
import yeti.vm.IExpression;
import yeti.vm.IStatement;
import yeti.vm.IValue;
import yeti.vm.RuntimeContext;

/**
 * Implements the assignment of the right side result to the left side expression
 */
public class Assignment implements IStatement {
  private IExpression left;
  private IExpression right;

  public Assignment(IExpression left, IExpression right) {
    this.left = left;
    this.right = right;
  }

  public boolean execute(RuntimeContext context) {
    IValue rightValue = right.evaluate(context);
    // An unavailable value stops the statement, which reports false and assigns nothing.
    if (!rightValue.isAvailable()) {
      return false;
    }

		// With no target the statement counts as done once the right side is evaluated.
		if(left!=null) {
			return left.assignValue(rightValue, context);
		}

    return true;
  }

  @Override
  public boolean equals(Object obj) {
    if (obj == null) {
      return false;
    }
    if (obj.getClass() != getClass()) {
      return false;
    }
    Assignment other = (Assignment) obj;
    return Utils.objectsEqual(left, other.left) && Utils.objectsEqual(right, other.right);
  }
}
