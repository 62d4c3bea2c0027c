/*
 * Evaluates, assigns and invokes a named member of an object-valued expression. Each of
 * assignValue, evaluate and resolveMethod first evaluates the target and stops early if the result
 * is unavailable. It then rejects primitive results and asks the object's type to resolve the
 * member name into a descriptor. Reading and writing require a PropertyDescriptor, and method
 * resolution requires a MethodDescriptor; any other descriptor, or an unknown name, raises an
 * exception. Writes also coerce the value to the property's declared type before storing it.
 */
package yeti.vm.expr;

import yeti.vm.IDataType;
import yeti.vm.IExpression;
import yeti.vm.IValue;
import yeti.vm.MethodInvocation;
import yeti.vm.RuntimeContext;
import yeti.vm.VMException;
import yeti.vm.data.DataType;
import yeti.vm.data.Descriptor;
import yeti.vm.data.IObjectDataType;
import yeti.vm.data.MethodDescriptor;
import yeti.vm.data.NullValue;
import yeti.vm.data.PrimitiveValue;
import yeti.vm.data.PropertyDescriptor;

public class MemberAccess implements IExpression,
                                     MethodReference,
                                     AssignableReference
{
    /**
     * Expression whose value must be an object; it is evaluated again on every access, so any side
     * effects in it repeat each time.
     */
    private IExpression target;
    /**
     * Member name looked up on the target's type; resolution also receives the target value
     * itself, so the descriptor found can depend on the instance.
     */
    private String member;
    
    public MemberAccess(IExpression target, String member)
    {
        this.target = target;
        this.member = member;
    }

    /**
     * Returns false without changing anything when either the value or the target is unavailable,
     * and true once the property has been set.
     */
    public boolean assignValue(IValue value, RuntimeContext context)
    {
        // Checked before the target is evaluated, so an unavailable value leaves the target
        // expression unevaluated.
        if (!value.isAvailable()) {
            return false;
        }
        
        IValue result = target.evaluate(context);
        if (!result.isAvailable()) {
            return false;
        }
        
        if (result.getType().isPrimitive()) {
            throw new VMException("Not an object: " + result);
        }
        
        IObjectDataType objectType = (IObjectDataType)result.getType();
        Descriptor d = objectType.resolveIdentifier(result, member);
        if (d == null) {
            throw new VMException("Object " + result + " does not recognize identifier " + member);
        }
        if (!(d instanceof PropertyDescriptor)) {
            throw new RuntimeException("Cannot assign value to identifier " +member+" it is not a property: " + d.getClass().getName());
        }
        PropertyDescriptor pd = (PropertyDescriptor)d;
        if (!pd.isWritable()) {
            throw new VMException("Property " + member + " on object " + result + " is not writable");
        }

        // A null declared type means no coercion. Otherwise the value must match the primitive or
        // object kind of the property, and a null value is accepted either way and stored as the
        // NullValue singleton.
        IDataType type = pd.getType();
        IValue convertedValue;
        if (type == null) {
            convertedValue = value;
        } else {
            if (type.isPrimitive()) {
                if (value.getType().isPrimitive()) {
                    // Primitive-to-primitive assignment goes through convertTo, using the
                    // primitive type code taken from the property's DataType.
                    convertedValue = ((PrimitiveValue)value).convertTo(((DataType)type).getPrimitiveType(), true);
                } else if (!value.isNull()) {
                    throw new VMException("Cannot convert non-primitive value " + value + " to primitive value of type " + type + " for property " + member + " on object " + result);
                } else {
                    convertedValue = NullValue.singleton();
                }
            } else {
                if (value.getType().isPrimitive()) {
                    if (!value.isNull()) {
                        throw new VMException("Cannot assign primitive value " + value + " to object property " + member + " on object " + result);
                    } else {
                        convertedValue = NullValue.singleton();
                    }
                } else {
                    // Object values are stored unchanged, but only when their type descends from
                    // the property's declared object type.
                    IObjectDataType oType = (IObjectDataType)value.getType();
                    if (!oType.isDescendantOfType((IObjectDataType)type)) {
                        throw new VMException("Cannot assign object value " + value + " to object property " + member + " on object " + result + ": class cannot be cast");
                    }
                    convertedValue = value;
                }
            }
        }
        pd.setValue(result, convertedValue);
        return true;
    }
    
    /**
     * An unavailable target is returned as is instead of throwing, so unavailability passes up
     * through nested member accesses.
     */
    public IValue evaluate(RuntimeContext context)
    {
        IValue result = target.evaluate(context);
        if (!result.isAvailable()) {
            return result;
        }
        
        if (result.getType().isPrimitive()) {
            throw new VMException("Not an object: " + result);
        }
        IObjectDataType type = (IObjectDataType)result.getType();
        Descriptor d = type.resolveIdentifier(result, member);
        if (d == null) {
            throw new VMException("Object " + result + " does not recognize identifier " + member);
        }
        if (!(d instanceof PropertyDescriptor)) {
            throw new VMException("Cannot read value from identifier " +member+" - it is not a property: " + d.getClass().getName());
        }
        
        PropertyDescriptor pd = (PropertyDescriptor)d;
        result = pd.readValue(result);
        return result;
    }

    /**
     * Returns null for an unavailable target; otherwise it returns the invocation that the method
     * descriptor binds to this target value.
     */
    public MethodInvocation resolveMethod(RuntimeContext context)
    {
        IValue result = target.evaluate(context);
        if (!result.isAvailable()) {
            return null;
        }
        if (result.getType().isPrimitive()) {
            throw new VMException("Not an object: " + result);
        }
        IObjectDataType type = (IObjectDataType)result.getType();
        Descriptor d = type.resolveIdentifier(result, member);
        if (d == null) {
            throw new VMException("Object " + result + " does not recognize identifier " + member);
        }
        if (!(d instanceof MethodDescriptor)) {
            throw new VMException("Identifier " + member + "on object " + result + " it is not a method: " + d.getClass().getName());
        }
        
        MethodDescriptor md = (MethodDescriptor)d;
        MethodInvocation invocation = (MethodInvocation)md.getInvocation(result);
        return invocation;
    }
    
    /**
     * Two accesses are equal when their targets and member names are equal; an instance of a
     * subclass never equals one of this class because the runtime classes must match.
     */
    public boolean equals(Object o)
    {
        if(o == null) {
            return false;
        }
        if (getClass() != o.getClass()) {
            return false;
        }
        
        MemberAccess other = (MemberAccess)o;
        return other.target.equals(target) && other.member.equals(member);
    }

}
