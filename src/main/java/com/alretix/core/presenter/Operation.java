/*
 * Callbacks reporting an operation's result, completion, error, timeout or connection failure.
 */
package com.alretix.core.presenter;

public interface Operation {

  void onDone(Object object);

  void onComplete();

  void onError(String message);

  void onTimeout();

  void onConnectError();
}
