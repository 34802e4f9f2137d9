package com.zennodor.hil;

import android.widget.EditText;

import org.junit.Test;
import org.robolectric.Robolectric;

import static org.junit.Assert.assertEquals;

/**
 * Issue 7: starting the app and signing in.
 */
public class StartAndSignInTest extends AppTestCase {

    @Test
    public void startWithoutTokenOpensLogin() {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        LoginActivity login = nextActivity(splash, LoginActivity.class);
        assertShows(login.getWindow().getDecorView(), "Sign In");
    }

    @Test
    public void signInOpensMainWithTheRoleMenu() {
        MainActivity main = loginAs("kiran@hil.example", "secret123");
        assertShows(main.getWindow().getDecorView(), "Trip Manage");
    }

    @Test
    public void wrongPasswordShowsTheServersMessage() {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) login.findViewById(R.id.et_username)).setText("kiran@hil.example");
        ((EditText) login.findViewById(R.id.et_password)).setText("nope");
        login.findViewById(R.id.btn_login).performClick();
        assertEquals("These credentials do not match our records.", dialogMessage());
    }
}
