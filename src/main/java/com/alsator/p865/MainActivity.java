package com.alsator.p865;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.ActivityCompat;
import android.view.View;
import android.view.ViewTreeObserver;

import com.alsator.p865.controller.Controller;
import com.alsator.p865.model.Model;
import com.alsator.p865.valueObjects.ContainerBase;
import com.alsator.p865.view.BaseView;
import com.alsator.p865.view.MainView;
import com.alsator.p865.view.controls.CustomView;

import java.util.HashMap;

/**
 * The only activity; owns the controller and the base view and forwards lifecycle events to both.
 */
public class MainActivity extends Activity implements ActivityCompat.OnRequestPermissionsResultCallback {

    /**
     * Static reference to application (this activity). Static variable is valid as only one activity can exists inside
     * application, GCM intent service needs the reference to be able to call controller events.
     */
    private static MainActivity _sharedActivity;

    public interface MainActivityResultListener {
        void onActivityResult(int requestCode, int resultCode, Intent data);
        void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults);
    }

    private Controller _controller;
    private BaseView _baseView;
    private boolean _isForeground;
    private MainActivityResultListener _resultListener;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Read by GcmIntentService from a background thread to reach the controller.
        _sharedActivity = this;

        _controller = new Controller();

        loadView();
    }

    @Override
    public void onDestroy() {

        // Unload controller and view
        _controller.dispose();

        if (_baseView != null) {
            _baseView.dispose();
            _baseView = null;
        }

        Model.getInstance().dispose();

        super.onDestroy();
    }

    @Override
    protected void onStart() {
        super.onStart();
        _controller.applicationDidStart();

        // Load base view
        if (_baseView != null && !_baseView.getIsLoaded()) {
            // On the first start _baseView is still null, because it is created only in the first
            // layout callback.
            _baseView.load();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // True only between onResume and onPause; GcmIntentService uses it to choose direct
        // delivery over a notification.
        _isForeground = true;

        // Notify application to change background service
        ((MainApplication)(getApplication())).onMainActivityResumed();

        // Notify controller
        _controller.applicationDidResume();

        // May be skipped on the first resume for the same reason as in onStart.
        if (_baseView != null && !_baseView.getIsVisible()) {
            _baseView.show();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        _isForeground = false;

        // Notify application to change background service
        ((MainApplication)(getApplication())).onMainActivityPaused();

        // Notify controller
        _controller.applicationDidPause();

        if (_baseView != null && _baseView.getIsVisible()) {
            _baseView.hide();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();

        // Notify controller
        _controller.applicationDidStop();

        if (_baseView != null && _baseView.getIsLoaded()) {
            _baseView.unload();
        }
    }

    /**
     * Handle remote push notification. This method can be called in background thread and is responsible for switching to UI thread again.
     *
     * @param userInfo Push notification user info
     */
    public void onDidReceiveRemoteNotification(final HashMap<String, Object> userInfo) {
        // Controller events must run on the UI thread, so the call is posted to the main looper.
        Handler mainHandler = new Handler(this.getMainLooper());
        Runnable myRunnable = new Runnable() {
            @Override
            public void run() {
                _controller.didReceiveRemoteNotification(userInfo);
            }
        };
        mainHandler.post(myRunnable);
    }

    /**
     * Load view into content frame.
     */
    private void loadView() {

        // Placeholder view used only to learn the real screen size; it is replaced by the main
        // view once laid out.
        final View view = new View(this);
        this.setContentView(view);

        // Subscribe layout event to get real screen size
        final ViewTreeObserver viewTreeObserver = view.getViewTreeObserver();
        if (viewTreeObserver.isAlive()) {

            final MainActivity context = this;
            viewTreeObserver.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                // The listener removes itself first, so MainView is created once rather than on
                // every layout pass.
                @Override
                public void onGlobalLayout() {

                    // Unsubscribe myself
                    view.getViewTreeObserver().removeOnGlobalLayoutListener(this);

                    // Screen size is known now
                    BaseView.setScreenSize(new CustomView.Size(view.getWidth(), view.getHeight()));

                    // Load main view
                    _baseView = new MainView((Context) context);
                    _baseView.load();
                    _baseView.show();

                    setContentView(_baseView);
                }
            });
        }
    }

    @Override
    public void onBackPressed() {

        // Get model reference
        Model model = Model.getInstance();

        // Modal dialog is opened
        if (model.getDialog() != null) {
            // Execute close command of modal dialog if any (can be null)
            if (model.getDialog().getCommandClose() != null && model.getDialog().getCommandClose().canExecute(null)) {
                // An open dialog always consumes back, even when it has no close command or cannot
                // close.
                model.getDialog().getCommandClose().execute(null);
            }
            return;
        }

        // The top opened container may handle back; the default behaviour runs only when it has no
        // back command or it cannot execute.
        ContainerBase openedContainer = model.getOpenedContainers().peek();
        if (openedContainer != null && openedContainer.getCommandBack() != null) {
            if (openedContainer.getCommandBack().canExecute(null)) {
                openedContainer.getCommandBack().execute(null);
                return;
            }
        }

        super.onBackPressed();
    }

    public static MainActivity getSharedActivity() {
        return _sharedActivity;
    }

    public boolean getIsForeground() {
        return _isForeground;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (_resultListener != null) {
            _resultListener.onActivityResult(requestCode, resultCode, data);
            // Listener is one-shot for activity results and cleared after the first call;
            // permission results leave it set.
            _resultListener = null;
        }
    }

    public void setActivityResultListener(MainActivityResultListener resultListener) {
        _resultListener = resultListener;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        // Empty permission arrays, as from an interrupted request, are not forwarded.
        if (_resultListener != null && permissions != null && permissions.length > 0) {
            _resultListener.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }
}
