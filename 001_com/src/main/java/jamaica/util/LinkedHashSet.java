package jamaica.util;

import java.io.Serializable;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Set;
import java.util.Spliterator;
import java.util.Spliterators;

/**
 * Elements live in hashSet for lookup and in linkedList for insertion order; every add and remove
 * updates both, so each element appears in the list exactly once.
 */
public class LinkedHashSet extends HashSet implements Set,  Cloneable, Serializable {

    //fields
    /**
     * The hash set instance of the linked hash set
     */
    HashSet hashSet;
    /**
     * The linked list instance of the linked hash set
     */
    LinkedList linkedList = new LinkedList();
    
    //constructors
    /**
     * Constructs a set with the specified initial capacity and the specified
     * load factor.
     *
     * @param initialCapacity the initial capacity.
     * @param loadFactor      the load factor.
     */
    public LinkedHashSet(int initialCapacity, float loadFactor) {
        // The inherited HashSet stays empty; all storage goes through the two fields.
        super();
        this.hashSet = new HashSet(initialCapacity, loadFactor);

    }
    /**
     * Constructs a set with the specified initial capacity and a default load factor.
     *
     * @param initialCapacity the initial capacity of the hash set.
     */
    public LinkedHashSet(int initialCapacity) {
        this(initialCapacity,(float) 0.75);
    }
    /**
     * Constructs a new set with a default capacity and load factor.
     */
    public LinkedHashSet() {
        // Defaults are a capacity of 10 and a load factor of 0.75.
        this(10,(float) 0.75);
    }
    /**
     * Constructs a set containing the elements in the specified collection, in
     * the order they are returned by the collection's Iterator.
     *
     * @param c the collection whose elements are to be placed into this set.
     */
    public LinkedHashSet(Collection c) {
        this();
        // Elements are appended in the iterator's order; a repeated element keeps the position of
        // its first occurrence.
        addAll(c);
    }
    //methods
    /**
     * Basic set add operation.
     * @param e the object to be added to this set.
     * @return true if the set did not already contain the object, false if the
     *         set already contained the object.
     */
    public boolean add(Object e) {
        // The list is appended to only when the hash set reports a new element, which keeps
        // duplicates out of the list.
        if(hashSet.add(e)) {
           linkedList.add(e);
           return true;
        }
        return false;
    }
    
    /**
     * @param o the object to be compared to this set.
     * @return true iff the specified object is semantically identical to this
     *         set.
     */
    public boolean equals(Object o) {
        // Ordering is ignored, so this equals any Set holding the same elements.
        return hashSet.equals(o);
    }
    
    /**
     * Basic set contains all operation.
     * @param c the collection of objects.
     * @return true iff every object in the specified collection is contained in
     *         this set.
     */
    public boolean containsAll(Collection c) {
        return hashSet.containsAll(c);
    }
    /**
     * Basic set contains operation.
     * @param o the object being queried.
     * @return if this set contains the query object.
     */
    public boolean contains(Object o) {
        return hashSet.contains(o);
    }
    /**
     * Basic set clear operation.  Removes all of the elements from this set.
     * The set will be empty after this call returns.
     */
    public void clear() {
        hashSet.clear();
        linkedList.clear();
    }
    /**
     * Basic set add all operation.
     * @param c - the collection of objects to be added to this set.
     * @return true if this set changed as a result of the add.
     */
    public boolean addAll(Collection c) {
        // Stays false for an empty collection or one whose elements are all present already.
        boolean success = false;
        Iterator it = c.iterator();
        while (it.hasNext()) {
            Object o = it.next();
            if (add(o)) {
                success = true;
            }
        }
        return success;
    }
    /**
     * Basic set to object array conversion operation.
     * @param a array in which to store the set. If it is not long enough to
     *          store the set, a new array will be created.
     * @return an array of objects containing the elements of the set.
     */
    public Object[] toArray(Object[] a) {
        return linkedList.toArray(a);
    }
    /**
     * Basic set to object array conversion operation.
     *
     * @return an array of objects containing the elements of the set.
     */
    public Object[] toArray() {
        return linkedList.toArray();
    }
    /**
     * Basic set size operation.
     *
     * @return the size of this set.
     */
    public int size() {
        // Counting the list gives the same answer as the hash set while the two hold the same
        // elements.
        return linkedList.size();
    }
    /**
     * Basic set retain operation.
     *
     * @param c - the collection of objects to retain in this set.
     *         Only object in both the collection and the set will be retained.
     * @return true if the set changed as a result of the operation.
     */
    public boolean retainAll(Collection c) {
        if (hashSet.retainAll(c)) {
            return linkedList.retainAll(c);
        }
        return false;
    }
    /**
     * Basic set remove all operation.
     * @param c - the collection of objects to be removed from this set.
     *            All occurrences of the objects in this collection will be removed.
     * @return true if the set was modified as a result of the operation.
     */
    public boolean removeAll(Collection c) {
        if (hashSet.removeAll(c)) {
            return linkedList.removeAll(c);
        }
        return false;
    }
    /**
     * Basic set remove operations.
     * @param o the object to be removed from the set.
     * @return true if the object was presents and was removed.
     */
    public boolean remove(Object o) {
        // The list is searched only after the hash set confirms the element was present; the
        // linear scan finds its single copy.
        if (hashSet.remove(o)) {
            return linkedList.remove(o);
        }
        return false;
    }
    /**
     * Basic set iterator operation.
     * @return an iterator over the elements of the set.
     */
    public Iterator iterator() {
        // Iteration follows insertion order, not hash order.
        final Iterator it = linkedList.iterator();
        return new Iterator() {
            Object last;
            public boolean hasNext() {
                return it.hasNext();
            }
            public Object next() {
                last = it.next();
                return last;
            }
            public void remove() {
                it.remove();
                hashSet.remove(last);
            }
        };
    }
    /**
     * Basic set query, indicates whether the set is empty
     * @return true if the set contains no elements 
     */
    public boolean isEmpty() {
        return hashSet.isEmpty();
    }
    /**
     * @return the hash value of the set, independent of insertion order so
     *         that it agrees with equals
     */
    public int hashCode() {
        return hashSet.hashCode();
    }
    /**
     * @return a copy of this set holding its own storage
     */
    public Object clone() {
        LinkedHashSet copy = (LinkedHashSet) super.clone();
        copy.hashSet = (HashSet) hashSet.clone();
        copy.linkedList = (LinkedList) linkedList.clone();
        return copy;
    }
    /**
     * @return a spliterator over the elements of the set in insertion order
     */
    public Spliterator spliterator() {
        return Spliterators.spliterator(this, Spliterator.DISTINCT | Spliterator.ORDERED);
    }
}
