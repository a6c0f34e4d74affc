/*
 * Declares a single-method callback that takes one value of type T.
 */
package com.zallemex.event_bus;

public interface Consumer<T> {
    void accept(T t);
}
