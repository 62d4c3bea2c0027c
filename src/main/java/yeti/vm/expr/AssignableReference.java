package yeti.vm.expr;

import yeti.vm.IExpression;

/**
 * An expression that may stand for an object: a variable, a member or a method call. A compound
 * statement can run inside it.
 */
public interface AssignableReference extends IExpression
{
}
