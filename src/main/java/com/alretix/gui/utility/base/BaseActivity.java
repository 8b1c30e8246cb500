/*
 * Abstract activity base that inflates the subclass layout, locks portrait orientation and holds a
 * binder to SinchService for the activity's lifetime. onCreate binds to the service. The system
 * then calls onServiceConnected, which caches the binder and fires the subclass hook. Until that
 * callback arrives, and again after a disconnect, getSinchServiceInterface returns null.
 * Subclasses supply getLayoutId and may override setActivityOrientation and the two no-argument
 * service hooks.
 */
package com.alretix.gui.utility.base;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.IBinder;
import android.view.WindowManager;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDelegate;

import com.alretix.service.SinchService;

public abstract class BaseActivity
        extends AppCompatActivity
        implements ServiceConnection {

    static {
        // Runs once when the class loads, before any subclass instance exists, so every subclass
        // can inflate vector drawables referenced from resources.
        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);
    }

    /**
     * Binder cast in onServiceConnected; null before the connection callback and after a
     * disconnect.
     */
    private SinchService.SinchServiceInterface mSinchServiceInterface;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(getLayoutId());

        // Bound through the application context and unbound in onDestroy; BIND_AUTO_CREATE
        // creates the service if needed.
        getApplicationContext().bindService(new Intent(this, SinchService.class), this, BIND_AUTO_CREATE);
        // Runs after setContentView; subclasses override setActivityOrientation to change or drop
        // the portrait lock.
        setActivityOrientation();
    }

    @Override
    protected void onDestroy() {
        // Must use the same context and connection as the bind in onCreate, because unbindService
        // throws IllegalArgumentException for a connection that is not bound.
        getApplicationContext().unbindService(this);
        super.onDestroy();
    }

    @Override
    public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
        // Only SinchService connections are handled; for any other component the callback does
        // nothing.
        if (SinchService.class.getName().equals(componentName.getClassName())) {
            mSinchServiceInterface = (SinchService.SinchServiceInterface) iBinder;
            onServiceConnected();
        }
    }

    @Override
    public void onServiceDisconnected(ComponentName componentName) {
        if (SinchService.class.getName().equals(componentName.getClassName())) {
            mSinchServiceInterface = null;
            onServiceDisconnected();
        }
    }

    protected void onServiceConnected() {
    }

    protected void onServiceDisconnected() {
    }

    protected abstract int getLayoutId();

    protected void setActivityOrientation() {
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    }

    /**
     * Shows the window over the lock screen, ignores cheek presses and keeps the display on; the
     * flags stay set until cleared.
     */
    protected void keepScreenOn() {
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                | WindowManager.LayoutParams.FLAG_IGNORE_CHEEK_PRESSES
                | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    protected void bindActivity(Activity activity) {

    }

    /**
     * Returns null until the service connects; callers should check for null or act from
     * onServiceConnected.
     */
    protected SinchService.SinchServiceInterface getSinchServiceInterface() {
        return mSinchServiceInterface;
    }

    /**
     * message is a string resource id; the toast uses the application context so it is not tied to
     * this activity.
     */
    protected void showToast(int message) {
        Toast.makeText(getApplicationContext(), message, Toast.LENGTH_LONG).show();
    }

    protected void unlockedScreen() {
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                | WindowManager.LayoutParams.FLAG_IGNORE_CHEEK_PRESSES
                | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }
}
