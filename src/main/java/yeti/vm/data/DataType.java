/*
 * Base for the four primitive types. It keeps a registry of shared instances keyed by type name,
 * plus the integer codes that PrimitiveValue.convertTo switches on. Each subclass reports its own
 * code through getPrimitiveType and parses text through getValue.
 */
package yeti.vm.data;

import java.util.HashMap;

import yeti.vm.IDataType;
import yeti.vm.VMException;

public abstract class DataType implements IDataType {
    
    /**
     * Codes returned by getPrimitiveType. NULL has no registered type here.
     */
    public static final int BOOLEAN = 0;
    public static final int LONG = 1;
    public static final int DOUBLE = 2;
    public static final int STRING = 3;
    public static final int NULL = 4;

    /**
     * The field is initialised before the static block below runs and fills it.
     */
    private static HashMap<String, IDataType> instances =
        new HashMap<String, IDataType>();

    public static final StringDataType TYPE_STRING = new StringDataType();
    public static final BooleanDataType TYPE_BOOLEAN = new BooleanDataType();
    public static final DoubleDataType TYPE_DOUBLE = new DoubleDataType();
    public static final LongDataType TYPE_LONG = new LongDataType();
    
    static {
        instances.put("string", TYPE_STRING);
        instances.put("bool", TYPE_BOOLEAN);
        instances.put("double", TYPE_DOUBLE);
        instances.put("long", TYPE_LONG);
    }

    /**
     * Returns null for unregistered names such as "int".
     */
    public static IDataType getType(String name) {
        return instances.get(name);
    }

    /**
     * Builds a fresh instance through the no-argument constructor instead of returning the
     * registered one. Any failure, such as an abstract class or a missing public constructor,
     * becomes a VMException.
     */
    public static IDataType getType(Class<? extends IDataType> type) {
        IDataType result;
        
        try {
            Class<? extends IDataType> dtClz = type.asSubclass(IDataType.class);
            result = dtClz.newInstance();
        } catch (Throwable e) {
            throw new VMException("Class " + type.getName() + " is not a data type class");
        }
        
        return result;
    }

    public boolean isPrimitive() {
        return true;
    }

    public boolean isArray() {
        return false;
    }

    public abstract int getPrimitiveType();
    
}
