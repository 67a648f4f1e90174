/*
 * A callback that takes one argument of type T and returns nothing.
 */
package com.belvara.tajniludzie;

interface RunnableWithArg<T> {
    void run(T arg);
}
