package yeti.vm.expr;

import yeti.vm.IExpression;
import yeti.vm.RuntimeContext;

/**
 * An expression that is a plain name.
 */
public interface IdentifierReference extends IExpression
{
    String getIdentifier(RuntimeContext context);
}
