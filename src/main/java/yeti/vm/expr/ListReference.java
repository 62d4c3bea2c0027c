package yeti.vm.expr;

import yeti.vm.IExpression;

/**
 * An expression made of a list of expressions, e.g. a list literal or call arguments.
 */
public interface ListReference extends IExpression
{
    void add(IExpression expr);

    IExpression[] expressions();
}
