/*
 * A runtime value with its type, truth value and availability flags.
 */
package yeti.vm;

public interface IValue {

    boolean booleanValue();

    IDataType getType();

    boolean isAvailable();

    boolean isList();

    boolean isNull();
}
