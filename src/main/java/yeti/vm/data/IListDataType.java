package yeti.vm.data;

import yeti.vm.IDataType;

/**
 * Type of a list. A null value type means the elements are kept as they are.
 */
public interface IListDataType extends IObjectDataType {

    IDataType getValueType();

}
