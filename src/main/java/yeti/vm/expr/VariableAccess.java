/*
 * Resolves a bare identifier against the runtime context and uses it as a variable, method, type
 * or plain name. Every operation except getIdentifier looks the name up with
 * getInvocationForName(identifier, false) on each call, so the binding follows whatever the
 * context holds at that moment. The kind of invocation found decides what is allowed: a
 * MemberInvocation can be read or written, a MethodInvocation is returned for calls, and a
 * TypeInvocation for type references. An unknown name or a wrong kind raises a VMException instead
 * of returning null.
 */
package yeti.vm.expr;

import yeti.vm.IExpression;
import yeti.vm.IValue;
import yeti.vm.Invocation;
import yeti.vm.MemberInvocation;
import yeti.vm.MethodInvocation;
import yeti.vm.RuntimeContext;
import yeti.vm.TypeInvocation;
import yeti.vm.VMException;

public class VariableAccess implements IExpression,
                                       MethodReference,
                                       TypeReference,
                                       IdentifierReference,
                                       AssignableReference                                       
{
    private String identifier;
    
    public VariableAccess(String identifier)
    {
        this.identifier = identifier;
    }
    
    /**
     * Returns true whenever it does not throw; this method passes the value to
     * MemberInvocation.setValue without converting it.
     */
    public boolean assignValue(IValue value, RuntimeContext context)
    {
        Invocation invocation = context.getInvocationForName(identifier, false);
        if (invocation == null) {
            throw new VMException("Cannot assign value to variable " + identifier + " - not defined");
        }
        if (!(invocation instanceof MemberInvocation)) {
            throw new VMException("Cannot assign value to variable " + identifier + " - is not a property: " + invocation.getClass().getName());
        }
        ((MemberInvocation)invocation).setValue(value);
        return true;
    }

    /**
     * Reading needs the same lookup and kind check as writing, so an identifier bound to a method
     * or type cannot be read as a value.
     */
    public IValue evaluate(RuntimeContext context)
    {
        Invocation invocation = context.getInvocationForName(identifier, false);
        if (invocation == null) {
            throw new VMException("Cannot read variable " + identifier + " - not defined");
        }
        if (!(invocation instanceof MemberInvocation)) {
            throw new VMException("Cannot read value of variable " + identifier + " - is not a property: " + invocation.getClass().getName());
        }
        return ((MemberInvocation)invocation).read();
    }

    public MethodInvocation resolveMethod(RuntimeContext context)
    {
        Invocation invocation = context.getInvocationForName(identifier, false);
        if (invocation == null) {
            throw new VMException("Cannot find method " + identifier + " - not defined");
        }
        if (!(invocation instanceof MethodInvocation)) {
            throw new VMException("Cannot read value of variable " + identifier + " - is not a property: " + invocation.getClass().getName());
        }
        return (MethodInvocation)invocation;
    }

    public TypeInvocation resolveType(RuntimeContext context)
    {
        Invocation invocation = context.getInvocationForName(identifier, false);
        if (invocation == null) {
            throw new VMException("Cannot find type " + identifier + " - not defined");
        }
        if (!(invocation instanceof TypeInvocation)) {
            throw new VMException("Cannot read type " + identifier + " - is not a type: " + invocation.getClass().getName());
        }
        return (TypeInvocation)invocation;
    }

    /**
     * When this object serves as the name part of a TypeAccess, the stored name is returned
     * without consulting the context, so it is never looked up as a variable.
     */
    public String getIdentifier(RuntimeContext context)
    {
        return identifier;
    }
    
    /**
     * Equality depends only on the identifier, since the binding is resolved later from the
     * context.
     */
    public boolean equals(Object o)
    {
        if(o == null) {
            return false;
        }
        if (getClass() != o.getClass()) {
            return false;
        }
        
        VariableAccess other = (VariableAccess)o;
        return other.identifier.equals(identifier);
    }
}
