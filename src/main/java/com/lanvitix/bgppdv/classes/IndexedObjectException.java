/*
 * A checked exception for a reply that fails IndexedObject's format check.
 */
package com.lanvitix.bgppdv.classes;

public class IndexedObjectException extends Exception {
    public IndexedObjectException(String msg) {
        super(msg);
    }
    public IndexedObjectException(){
        super();
    }
}
