/*
 * Walks a held ArrayList by index from zero; the size is read on every hasNext, so the list's
 * current length decides where iteration ends.
 */
package app.core;

import java.util.ArrayList;
import java.util.Iterator;

public class ArrayIterator<T> implements Iterator<T> {
    private final ArrayList<T> items;
    private int index=0;

    ArrayIterator(ArrayList<T> items){
        this.items=items;
    }

    public boolean hasNext(){
        return index<items.size();
    }

    public T next(){
        return items.get(index++);
    }
}
