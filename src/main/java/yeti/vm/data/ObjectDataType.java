/*
 * Describes a host Java class to the VM by reflecting over its @YetiProperty fields and
 * @YetiMethod methods, including inherited ones, and registering one descriptor per exposed name.
 * resolveIdentifier first looks names up in that map. It then falls back to the instance itself
 * when the class is a KitchenSink, or to the sink returned by a public getSink method. Field and
 * method descriptors convert between Java and VM values using Convert hints computed once at
 * construction. The superclass link comes from the caller and backs isDescendantOfType.
 */
package yeti.vm.data;

import java.lang.annotation.Annotation;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.HashMap;

import yeti.util.Convert;
import yeti.util.KitchenSink;
import yeti.vm.IValue;
import yeti.vm.VMException;

public class ObjectDataType implements IObjectDataType {

    /**
     * Created lazily by addDescriptor, so it stays null for classes with no annotated members.
     */
    private HashMap<String, Descriptor> descriptors = null;
    /**
     * Supplied by the caller or by setSuperClass, not derived from the Java superclass.
     */
    private IObjectDataType superClass = null;
    private boolean isSink = false;
    /**
     * Set only when the class is not itself a KitchenSink and has a public no-argument getSink
     * returning a KitchenSink type.
     */
    private Method sinkMethod = null;

    /**
     * Leaves no descriptors, no sink and no parent; subclasses fill these through addDescriptor
     * and setSuperClass.
     */
    public ObjectDataType() {}

    public ObjectDataType(Class<? extends Object> clazz, IObjectDataType superClass) {
        this.superClass = superClass;

        // Any annotated member with an unsupported type throws a VMException out of this
        // constructor, before sink detection runs.
        parseAnnotations(clazz);

        if (KitchenSink.class.isAssignableFrom(clazz)) {
            isSink = true;
        } else {
            try {
                // getMethod finds only public methods, inherited ones included. When none exists,
                // the NoSuchMethodException is swallowed and sinkMethod stays null.
                Method sinkGetter = clazz.getMethod("getSink");

                if (sinkGetter != null) {
                    if (KitchenSink.class.isAssignableFrom(sinkGetter.getReturnType())) {
                        sinkMethod = sinkGetter;
                    }
                }
            } catch (Exception e) { }
        }
    }

    /**
     * Exposes one annotated field as a property. The hint is computed once from the field's
     * declared type and fixes both the conversion and the property's VM type.
     */
    private class MemberDescriptor extends PropertyDescriptor {

        protected Field field;
        protected int typeHint;

        protected MemberDescriptor(boolean writeable, Field field) {
            super(null, writeable);

            this.field = field;
            this.typeHint = Convert.getHint(field.getType());

            // HINT_INVALID means the type has no internal representation
            if (typeHint == Convert.HINT_INVALID) {
                throw new VMException("Member " + field.getName() + " cannot be converted to internal representation");
            }

            // The type is assigned after the super call because it depends on the hint checked
            // above.
            this.type = Convert.getInternalType(typeHint);
        }

        public IValue readValue(Object instance) {
            try {
                // Any reflective failure, such as an access check or an instance of the wrong
                // class, is wrapped in a VMException that names the field.
                return Convert.convert(field.get(instance), typeHint);
            } catch (Exception e) {
                throw new VMException("Unable to read value for member " + field.getName() + " on object " + instance, e);
            }
        }

        public void setValue(Object instance, IValue value) {
            // Writability is checked before any conversion, so a field marked writeable=false
            // rejects every assignment.
            if (!isWritable()) {
                throw new VMException("Unable to set value for read-only member " + field.getName() + " on object " + instance);
            }

            try {
                field.set(instance, Convert.convert(value, typeHint));
            } catch (Exception e) {
                throw new VMException("Unable to set value for member " + field.getName() + " on object " + instance, e);
            }
        }

    }

    /**
     * Wraps one annotated Java method. The parameter and return hints are computed once, so
     * execute only converts values and invokes the method.
     */
    private class ConcreteMethodDescriptor extends MethodDescriptor {

        protected Method method;
        protected boolean isStatic;
        protected Class<? extends Object>[] signature;
        protected int hints[];
        protected int returnHint;

        /**
         * Construction fails if any parameter or the return type has HINT_INVALID. A single
         * unsupported type therefore stops the whole class from being described.
         */
        protected ConcreteMethodDescriptor(Method method) {
            this.method = method;
            // For static methods the receiver passed to execute is ignored and null is used
            // instead.
            this.isStatic = (method.getModifiers() & Modifier.STATIC) != 0;
            this.signature = method.getParameterTypes();
            this.hints = new int[signature.length];

            for (int i = 0; i < signature.length; i++) {
                hints[i] = Convert.getHint(signature[i]);

                if (hints[i] == Convert.HINT_INVALID) {
                    throw new VMException("Parameter " + (i + 1) + " of method " + method.getName()
                            + " does not map into internal representation");
                }
            }

            returnHint = Convert.getHint(method.getReturnType());

            if (returnHint == Convert.HINT_INVALID) {
                throw new VMException("Return type of method " + method.getName()
                        + " does not map into internal representation");
            }
        }

        @Override
        public IValue execute(Object instance, IValue[] params) {
            // The argument count must match exactly, so a two-parameter method called with one
            // argument fails here.
            if (params.length != signature.length) {
                throw new VMException("Parameter count mismatch");
            }

            Object[] values = new Object[signature.length];

            for (int i = 0; i < signature.length; i++) {
                // Each VM argument is converted to the Java form its parameter hint names.
                values[i] = Convert.convert(params[i], hints[i]);
            }

            try {
                Object result;

                if (isStatic) {
                    result = method.invoke(null, values);
                } else {
                    result = method.invoke(instance, values);
                }

                // The Java result is converted back into a VM value using the return hint.
                return Convert.convert(result, returnHint);
            } catch (IllegalArgumentException e) {
                throw new VMException("Unable to invoke method", e);
            } catch (IllegalAccessException e) {
                throw new VMException("Unable to invoke method", e);
            } catch (InvocationTargetException e) {
                throw new VMException("Unable to invoke method", e);
            }
        }

    }

    /**
     * A blank or missing name falls back to the Java field name, so an annotated field called
     * count is exposed as "count".
     */
    private void parseFieldAnnotation(Class<? extends Object> clazz, Annotation annotation, Field field) {
        if (annotation instanceof YetiProperty) {
            YetiProperty property = (YetiProperty) annotation;
            String name = property.name();

            if (name == null || name.trim().length() == 0) {
                name = field.getName();
            }

            // A later registration under the same name replaces an earlier one. Because
            // superclasses are parsed first, a subclass field overrides an inherited one with the
            // same exposed name.
            addDescriptor(name, new MemberDescriptor(property.writeable(), field));
        }
    }

    /**
     * Uses the same naming fallback as fields. Overloads sharing one exposed name keep only the
     * last one registered, and getDeclaredMethods returns methods in no guaranteed order.
     */
    private void parseMethodAnnotation(Class<? extends Object> clazz, Annotation annotation, Method method) {
        if (annotation instanceof YetiMethod) {
            YetiMethod yetiMethod = (YetiMethod) annotation;
            String name = yetiMethod.name();

            if (name == null || name.trim().length() == 0) {
                name = method.getName();
            }

            addDescriptor(name, new ConcreteMethodDescriptor(method));
        }
    }

    private void parseAnnotations(Class<? extends Object> clazz) {
        // Recursion reaches the root class first, so registration runs from the top of the
        // hierarchy down to clazz.
        if (clazz.getSuperclass() != null) {
            parseAnnotations(clazz.getSuperclass());
        }

        Field[] fields = clazz.getDeclaredFields();

        for (Field field : fields) {
            Annotation[] annotations = field.getDeclaredAnnotations();

            for (Annotation annotation : annotations) {
                parseFieldAnnotation(clazz, annotation, field);
            }
        }

        Method[] methods = clazz.getDeclaredMethods();

        for (Method method : methods) {
            Annotation[] annotations = method.getDeclaredAnnotations();

            for (Annotation annotation : annotations) {
                parseMethodAnnotation(clazz, annotation, method);
            }
        }
    }

    /**
     * Tries the descriptor map, then the instance as a sink, then the sink from getSink, and the
     * first non-null result wins. It returns null when none matches.
     */
    public Descriptor resolveIdentifier(Object instance, String identifier) {
        Descriptor descriptor = null;

        // descriptors stays null when no annotated members were registered
        if (descriptors != null) {
            descriptor = descriptors.get(identifier);
        }

        // a kitchen sink instance may resolve the identifier itself
        if (descriptor == null && isSink) {
            // The instance must be of the described KitchenSink class, and it is passed as both
            // receiver and instance.
            descriptor = ((KitchenSink) instance).resolveIdentifier(instance, identifier);
        }

        if (descriptor == null && sinkMethod != null) {
            // Any failure, including a null sink from getSink, is printed and leaves the result
            // null.
            try {
                KitchenSink sink = (KitchenSink) sinkMethod.invoke(instance);
                descriptor = sink.resolveIdentifier(sink, identifier);
            } catch (Exception e) { e.printStackTrace(); }
        }

        return descriptor;
    }

    public boolean isDescendantOfType(IObjectDataType type) {
        // Matches the same type instance, or anywhere in the superClass chain by identity.
        return this == type ? true : superClass == type ? true : superClass != null ? superClass.isDescendantOfType(type) : false;
    }

    /**
     * Objects have no text form, so parsing always throws a VMException.
     */
    public IValue getValue(String stringValue) {
        throw new VMException("Cannot convert string to object");
    }

    public boolean isArray() {
        return false;
    }

    public boolean isPrimitive() {
        return false;
    }

    protected void setSuperClass(IObjectDataType superClass) {
        this.superClass = superClass;
    }

    /**
     * Replaces any existing descriptor registered under the same name.
     */
    protected void addDescriptor(String name, Descriptor property) {
        if (descriptors == null) {
            descriptors = new HashMap<String, Descriptor>();
        }

        descriptors.put(name, property);
    }

}
