package yeti.vm.expr;

import yeti.vm.IExpression;
import yeti.vm.MethodInvocation;
import yeti.vm.RuntimeContext;

/**
 * An expression that names a method, so it can be called.
 */
public interface MethodReference extends IExpression
{
    /**
     * @return the method bound to its object, or null if the object is unavailable
     */
    MethodInvocation resolveMethod(RuntimeContext context);
}
