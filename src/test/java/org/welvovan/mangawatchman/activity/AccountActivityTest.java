/*
 * Drives AccountActivity's sign-up and sign-in form against the sync server that
 * AppStart.startStandIns starts, after AppStart.startApp has prepared the device and preferences.
 * Each submit opens a fresh activity, fills the fields, clears earlier toasts and clicks the
 * button. waitUntil then runs the looper and the services until the activity finishes or a toast
 * appears. One test runs the cases in order, because each relies on the account state the one
 * before it left.
 */
package org.welvovan.mangawatchman.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.welvovan.mangawatchman.CloudTestSupport.LOGIN;
import static org.welvovan.mangawatchman.CloudTestSupport.PASS;
import static org.welvovan.mangawatchman.CloudTestSupport.waitUntil;

import android.app.Activity;
import android.widget.CheckBox;
import android.widget.EditText;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.annotation.experimental.LazyApplication.LazyLoad;
import org.robolectric.shadows.ShadowToast;
import org.welvovan.mangawatchman.AppStart;
import org.welvovan.mangawatchman.CloudTestSupport;
import org.welvovan.mangawatchman.full.ApplicationEx;
import org.welvovan.mangawatchman.full.R;

/** Signing up and in to the sync account on the account screen, on the device the start gives, against the sync server stand-in. */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyLoad.ON)
public class AccountActivityTest {
	HttpServer server;
	ApplicationEx app;

	@Before
	public void setUp() throws Exception {
		// A fresh server for each test, stopped in tearDown.
		server = AppStart.startStandIns();
		app = (ApplicationEx) AppStart.startApp();
	}

	@After
	public void tearDown() {
		server.stop(0);
	}

	AccountActivity submit(String login, String pass, boolean signUp) {
		AccountActivity activity = Robolectric.setupActivity(AccountActivity.class);
		((EditText) activity.findViewById(R.id.account_email)).setText(login);
		((EditText) activity.findViewById(R.id.account_pass)).setText(pass);
		((CheckBox) activity.findViewById(R.id.account_is_signup)).setChecked(signUp);
		// Cleared before the click so the waits below react only to a toast from this submission.
		ShadowToast.reset();
		activity.findViewById(R.id.account_signin).performClick();
		return activity;
	}

	@Test
	public void signUpSignInAndAWrongPasswordRefusedWithItsMessage() throws Exception {
		final AccountActivity signUp = submit(LOGIN, PASS, true);
		waitUntil("signed up", signUp::isFinishing);
		// Success closes the screen with RESULT_OK and leaves the client signed in.
		assertEquals(Activity.RESULT_OK, shadowOf(signUp).getResultCode());
		assertTrue(app.mw7sync.isAuth());

		// Forgets the session only on the client; the server keeps the account, so signing up
		// again with the same login is refused.
		app.mw7sync.client.clearAuth();
		submit(LOGIN, PASS, true);
		waitUntil("refused", () -> ShadowToast.getLatestToast() != null);
		assertTrue(ShadowToast.getTextOfLatestToast().contains("already taken"));

		final AccountActivity wrong = submit(LOGIN, "guess", false);
		waitUntil("refused", () -> ShadowToast.getLatestToast() != null);
		assertTrue(ShadowToast.getTextOfLatestToast().contains("Wrong password"));
		// A refused sign-in keeps the screen open and leaves the client signed out.
		assertFalse(wrong.isFinishing());
		assertFalse(app.mw7sync.isAuth());

		final AccountActivity signIn = submit(LOGIN, PASS, false);
		waitUntil("signed in", signIn::isFinishing);
		assertEquals(LOGIN, app.mw7sync.client.login);
		// The client keeps a form of the password other than the typed one.
		assertFalse("the password is sent hashed", PASS.equals(app.mw7sync.client.pass));
	}
}
