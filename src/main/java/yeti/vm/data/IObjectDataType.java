/*
 * Object types answer inheritance checks and map an identifier, for a given instance, to a
 * Descriptor.
 */
package yeti.vm.data;

import yeti.vm.IDataType;

public interface IObjectDataType extends IDataType {

    boolean isDescendantOfType(IObjectDataType type);
    
    Descriptor resolveIdentifier(Object instance, String identifier);
    
}
