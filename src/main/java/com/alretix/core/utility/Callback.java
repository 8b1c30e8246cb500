package com.alretix.core.utility;

/**
 * One-method result hand-off used across the app: the work reports its value through done.
 */
public interface Callback<T> {

    void done(T value);
}
