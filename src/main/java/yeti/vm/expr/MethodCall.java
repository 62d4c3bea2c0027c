/*
 * Evaluates a call expression: it resolves the named method on its object, evaluates the arguments
 * left to right, invokes the bound method and turns a Java null result into the null value. An
 * unavailable object or argument stops the call and is passed on in place of a result.
 */
package yeti.vm.expr;

import java.util.Arrays;

import yeti.vm.IExpression;
import yeti.vm.IValue;
import yeti.vm.MethodInvocation;
import yeti.vm.RuntimeContext;
import yeti.vm.VMException;
import yeti.vm.data.NullValue;
import yeti.vm.data.UnavailableValue;

/**
 * Expression `method(params)`. The arguments are evaluated in order, then passed to the method
 * resolved on its object.
 */
public class MethodCall implements IExpression,
                                   AssignableReference
{
    private MethodReference method;
    private IExpression[] params;

    public MethodCall(MethodReference method, IExpression[] params)
    {
        this.method = method;
        this.params = params;
    }

    /**
     * A call yields a value but names no storage, so this throws unconditionally.
     */
    public boolean assignValue(IValue value, RuntimeContext context)
    {
        throw new VMException("Cannot assign value to a method call");
    }

    public IValue evaluate(RuntimeContext context)
    {
        MethodInvocation invocation = method.resolveMethod(context);
        // The object the method belongs to is unavailable.
        if (invocation == null) {
            return UnavailableValue.singleton();
        }
        // For example, with arguments a, b, c where b is unavailable, c is never evaluated, the
        // method is not invoked and b's value is returned.
        IValue[] values = new IValue[params.length];
        for (int i = 0; i < params.length; i++) {
            values[i] = params[i].evaluate(context);
            if (!values[i].isAvailable()) {
                return values[i];
            }
        }
        IValue result = invocation.invoke(values);
        return result == null ? NullValue.singleton() : result;
    }

    /**
     * Equal when both are of the same class, with equal method references and argument arrays
     * equal element by element.
     */
    public boolean equals(Object o)
    {
        if(o == null) {
            return false;
        }
        if (getClass() != o.getClass()) {
            return false;
        }

        MethodCall other = (MethodCall)o;
        return other.method.equals(method) && Arrays.equals(other.params, params);
    }
}
