/*
 * Resolves the type reference to a TypeInvocation at evaluation time, takes the identifier from
 * the name reference, and asks the type for the object bearing that name.
 */
package yeti.vm.expr;

import yeti.util.Utils;
import yeti.vm.IExpression;
import yeti.vm.IValue;
import yeti.vm.RuntimeContext;
import yeti.vm.TypeInvocation;
import yeti.vm.VMException;

/**
 * Access to a named object of a type
 */
public class TypeAccess implements IExpression
{
    private TypeReference type;
    private IdentifierReference name;

    public TypeAccess(TypeReference type, IdentifierReference name)
    {
        this.type = type;
        this.name = name;
    }
    
    /**
     * Always throws, so a type-qualified name can never be an assignment target.
     */
    public boolean assignValue(IValue value, RuntimeContext context)
    {
        throw new VMException("Cannot assign to TypeAccess");
    }

    public IValue evaluate(RuntimeContext context)
    {
        TypeInvocation ti = type.resolveType(context);
        String n = name.getIdentifier(context);
        return ti.getObject(n);
    }

    /**
     * Equal when both the type reference and the name reference compare equal through
     * Utils.objectsEqual.
     */
    public boolean equals(Object o)
    {
        if(o == null) {
            return false;
        }
        if (getClass() != o.getClass()) {
            return false;
        }
        
        TypeAccess other = (TypeAccess)o;
        return Utils.objectsEqual(type, other.type) &&
            Utils.objectsEqual(name, other.name);
    }

}
