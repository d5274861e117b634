/*
 * Opens the alert screen from any caller holding an application context. showAlert posts a task to
 * the main thread that, 300 ms later, starts ScreenAlertActivity with the mode, package name and
 * both messages as extras. Its coroutine context is taken from GlobalScope.
 */
package in.miriren.tvusagelambass.screenalert;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import kotlin.coroutines.CoroutineContext;

import kotlinx.coroutines.CoroutineScope;
import kotlinx.coroutines.GlobalScope;

public final class ScreenAlert implements CoroutineScope {

    private final Context appContext;
    private final GlobalScope delegate = GlobalScope.INSTANCE;

    public ScreenAlert(Context appContext) {
        this.appContext = appContext;
    }

    @Override
    public CoroutineContext getCoroutineContext() {
        return delegate.getCoroutineContext();
    }

    public final void showAlert(
            ScreenAlertActivity.ScreenAlertMode mode,
            String packageName,
            String message,
            String helpMessage
    ) {
        // Bound to the main looper, so the launch runs on the UI thread whichever thread calls
        // showAlert.
        final var handler = new Handler(Looper.getMainLooper());
        handler.postDelayed(new Runnable() {

            @Override
            public final void run() {
                Intent intent = new Intent(appContext, ScreenAlertActivity.class);
                // NEW_TASK is needed to start an activity from a non-activity context, and
                // CLEAR_TASK empties any existing task for it before the new alert starts.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                intent.putExtra("EXTRA_MODE", mode);
                intent.putExtra("EXTRA_PACKAGE_NAME", packageName);
                intent.putExtra("EXTRA_MESSAGE", message);
                intent.putExtra("EXTRA_HELP_MESSAGE", helpMessage);
                appContext.startActivity(intent);
            }
        }, 300);
    }
}
