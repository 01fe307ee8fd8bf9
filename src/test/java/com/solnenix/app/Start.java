package com.solnenix.app;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import stubs.UpdateOrigins;

/**
 * The start: launches Planora from its launcher intent as Android does, under Robolectric, with
 * the stub origins serving stubs/origins, and prints what the screen shows, first while the
 * startup check runs, then once it has ended. Not part of the test run: see README.md.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    @Test public void start() throws Exception {
        try (UpdateOrigins origins = new UpdateOrigins(new File("stubs/origins"))) {
            Context context = RuntimeEnvironment.getApplication();
            Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
            Class<? extends Activity> type = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
            ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, launch).create();
            MainActivity activity = (MainActivity) controller.get();
            print(activity.findViewById(android.R.id.content));
            controller.start().postCreate(null).resume().visible();
            for (int wait = 0; activity.updater.checking && wait < 400; wait++) Thread.sleep(50);
            shadowOf(getMainLooper()).idle();
            print(activity.findViewById(android.R.id.content));
        }
    }

    static void print(View view) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).length() > 0) System.out.println("| " + ((TextView) view).getText());
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) print(((ViewGroup) view).getChildAt(i));
        if (view.getId() == android.R.id.content) System.out.println();
    }
}
