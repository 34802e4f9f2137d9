package com.zennodor.hil;

import android.app.Activity;
import android.content.Intent;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.Shadows;

/**
 * The README's start command (`mvn -B -q test -Dtest=AppStart`): brings up the backend
 * replacement, opens the launcher activity under Robolectric, follows it to the screen it reaches
 * and prints that screen with what it shows.
 */
public class AppStart extends AppTestCase {

    @Test
    public void start() throws ClassNotFoundException {
        Activity screen = Robolectric.buildActivity(SplashActivity.class).setup().get();
        System.out.println("Started " + screen.getClass().getSimpleName() + ": " + texts(screen.getWindow().getDecorView()));
        final Activity splash = screen;
        waitUntil("the splash checks", () -> Shadows.shadowOf(splash).peekNextStartedActivity() != null);
        Intent next = Shadows.shadowOf(splash).getNextStartedActivity();
        Class<? extends Activity> cls = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
        screen = Robolectric.buildActivity(cls, next).setup().get();
        System.out.println("Reached " + screen.getClass().getSimpleName() + ": " + texts(screen.getWindow().getDecorView()));
    }
}
