/*
 * Adds index-based reading, insertion and removal to IList. ArrayValue implements it.
 */
package yeti.vm.data;

import yeti.vm.IValue;

public interface IOrderedList extends IList {
    
    IValue valueAtIndex (int index);
    
    void add(int index, IValue value);
    
    IValue remove(int index);
    
}
