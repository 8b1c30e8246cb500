/*
 * Lifecycle contract for a presenter bound to a view of type V.
 */
package com.alretix.core.presenter;

import android.content.Context;

public interface Presenter<V> {
  void onCreate();

  void onResume();

  void onDestroy();

  void attach(V view);

  Context context();

}
