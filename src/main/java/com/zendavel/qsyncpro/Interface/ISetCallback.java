package com.zendavel.qsyncpro.Interface;

/**
 * Told of each element put into a collection, e.g. a queue that starts work on its first entry.
 */
public interface ISetCallback<E> {

    void onInsert(E item);
}
