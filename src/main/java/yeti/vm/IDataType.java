/*
 * Describes a value's type, including whether it is an array or primitive.
 */
package yeti.vm;

public interface IDataType {

    IValue getValue(String name);

    boolean isArray();

    boolean isPrimitive();
}
