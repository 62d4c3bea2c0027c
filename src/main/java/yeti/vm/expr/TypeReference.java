package yeti.vm.expr;

import yeti.vm.IExpression;
import yeti.vm.RuntimeContext;
import yeti.vm.TypeInvocation;

/**
 * An expression that names a type.
 */
public interface TypeReference extends IExpression
{
    TypeInvocation resolveType(RuntimeContext context);
}
