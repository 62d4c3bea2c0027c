/*
 * Defines the contract for an iterable collection of VM values that exposes its element type and
 * supports insertion, membership checks, removal and clearing.
 */
package yeti.vm.data;

import yeti.vm.IDataType;
import yeti.vm.IValue;

public interface IList extends Iterable<IValue> {

    int count();
    
    IDataType valueType();
    
    boolean add(IValue value);
    
    boolean contains(IValue value);
    
    boolean remove(IValue value);
    
    void clear();
    
}
