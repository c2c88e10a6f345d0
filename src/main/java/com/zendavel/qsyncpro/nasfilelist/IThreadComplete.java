/*
 * Single completion callback that carries an untyped parameter.
 */
package com.zendavel.qsyncpro.nasfilelist;

public interface IThreadComplete
{
    void onCompleted(Object param);
}
