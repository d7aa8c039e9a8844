package com.fenvoza.gcfone;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import com.fenvoza.library.fonito.Interface;
import com.fenvoza.library.fonito.R;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashSet;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;

// Starts the app (mvn test -Pstart, with the backend stand-in running): Robolectric plays the phone, runs the
// background work and the main looper until the page settles, and prints each URL the WebView loaded and
// the text of each dialog. Not one of the tests.
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    private String lastUrl;
    private final Set<Dialog> dialogs = new HashSet<>();

    // The app's background work (its AsyncTasks) waits here until the main looper is idle, as on a phone
    static final Deque<Runnable> background = new ArrayDeque<>();

    static void hostBackgroundWork() {
        background.clear();
        ShadowPausedAsyncTask.overrideExecutor(background::add);
    }

    // Runs the main looper's due tasks and the background work until neither has any left
    static void settle(Runnable afterEachStep) {
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        while (true) {
            if (!looper.isIdle()) looper.runOneTask();
            else if (!background.isEmpty()) background.poll().run();
            else break;
            afterEachStep.run();
        }
    }

    // Starts the activity as the launcher does; the WebView reports each page it loads to the app's client
    static MainActivity launch(Intent intent, Runnable afterEachStep) {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, intent).create();
        shadowOf(Interface.mWebView).performSuccessfulPageLoadClientCallbacks();
        controller.start().resume().visible();
        afterEachStep.run();
        settle(afterEachStep);
        return controller.get();
    }

    @Test
    public void start() {
        hostBackgroundWork();
        launch(null, this::report);
    }

    private void report() {
        String url = shadowOf(Interface.mWebView).getLastLoadedUrl();
        if (url != null && !url.equals(lastUrl)) System.out.println("URL: " + (lastUrl = url));
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (!dialog.isShowing() || !dialogs.add(dialog)) continue;
            if (dialog instanceof AlertDialog) {
                System.out.println("Dialog: " + shadowOf((AlertDialog) dialog).getMessage());
            } else {
                TextView info = dialog.findViewById(R.id.incomingcall_info);
                System.out.println("Dialog: " + (info != null ? info.getText() : shadowOf(dialog).getTitle()));
            }
        }
    }
}
