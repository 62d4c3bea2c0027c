/*
 * Runs a list of rules as one statement, optionally inside an object-valued context. Rules come
 * from the constructor and from addElement during parsing. Execution reports whether any rule ran.
 * In exclusive mode only the first rule that runs counts.
 */
package yeti.vm.stmt;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import yeti.parser.IContainer;
import yeti.parser.ISourcePosition;
import yeti.parser.ParserException;
import yeti.util.Utils;
import yeti.vm.IExpression;
import yeti.vm.IRule;
import yeti.vm.IStatement;
import yeti.vm.IValue;
import yeti.vm.RuntimeContext;
import yeti.vm.VMException;
import yeti.vm.data.IObjectDataType;

/**
 * Evaluates its rules, optionally within an object context; in exclusive mode
 * it stops after the first rule that executes
 */
public class CompoundStatement implements IStatement, IContainer<IRule> {
  private IExpression context;
  private List<IRule> rules;
  private boolean exclusive;

  public void setContext(IExpression context) {
    this.context = context;
  }

  public CompoundStatement(IExpression context, IRule[] rules, boolean exclusive) {
    this.context = context;
    if (rules != null) {
      // Copied into an ArrayList because the fixed-size list from Arrays.asList would reject
      // addElement.
      this.rules = new ArrayList<IRule>(Arrays.asList(rules));
    } else {
      this.rules = new ArrayList<IRule>();
    }
    this.exclusive = exclusive;
  }

  public boolean execute(RuntimeContext context) {
    if (this.context != null) {
      IValue val = this.context.evaluate(context);
      if (!val.isAvailable()) {
        return false;
      }
      if (val == null) {
        throw new VMException("Internal inconsistency: context cannot be null");
      }
      if (!(val.getType() instanceof IObjectDataType)) {
        throw new VMException("Only object values can be contexts");
      }
      // The rules receive a new context built from the object value and the caller's context.
      context = new RuntimeContext(val, context);
    }
    boolean executed = false;
    // Example: exclusive with A false, B true, C: A is tried, B runs, C is skipped, result true.
    // Non-exclusive runs all three. No rules gives false.
    for (IRule rule : rules) {
      if (rule.execute(context)) {
        executed = true;
      }
      if (exclusive && executed) {
        break;
      }
    }
    return executed;
  }

  public void addElement(IRule newElement, ISourcePosition position) throws ParserException {
    rules.add(newElement);
  }

  @Override
  public boolean equals(Object obj) {
    if (obj == null) {
      return false;
    }
    if (getClass() != obj.getClass()) {
      return false;
    }
    CompoundStatement other = (CompoundStatement) obj;
    // Equal only with the same mode, equal context and equal rules in the same order.
    if (this.exclusive != other.exclusive) {
      return false;
    }
    if (!Utils.objectsEqual(this.context, other.context)) {
      return false;
    }
    if (this.rules.size() != other.rules.size()) {
      return false;
    }
    for (int i = 0; i < this.rules.size(); i++) {
      if (!Utils.objectsEqual(this.rules.get(i), other.rules.get(i))) {
        return false;
      }
    }
    return true;
  }
}
