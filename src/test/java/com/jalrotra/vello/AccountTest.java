/*
 * Drives the app's sign-up and login screens against the stub server through the AppTestBase
 * helpers: each test makes accounts with direct server calls, then clicks and types in the UI and
 * checks toasts, screen names and saved preferences. Validation errors must leave the
 * authenticating overlay hidden, server replies are awaited with waitFor because they arrive on
 * other threads, and assertSignedIn proves a session by replaying its token in a getmyfeed call.
 */
package com.jalrotra.vello;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.jalrotra.vello.ui.BaseActivity;
import com.jalrotra.vello.util.networking.response.EmailLoginRequestResponse;
import com.jalrotra.vello.util.networking.response.UserGreetsResponse;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;

public class AccountTest extends AppTestBase {

	@Test
	public void signUpThroughTheRegisterPanel() {
		String taken = newAccount("Taken").username;
		// The server's own refusal text for a taken e-mail is fetched first, so the later toast is
		// compared to it instead of a hardcoded message.
		String refusal = call("signuprequest", EmailLoginRequestResponse.class, "0", "X", taken, "", "x").statusmsg;
		// A nanoTime suffix keeps this address apart from every other one the shared stub server
		// has seen during the run.
		String email = "new" + System.nanoTime() + "@example.com";
		click(R.id.start);
		click(R.id.auth_connect_view_register_email);
		assertEquals(View.VISIBLE, find(R.id.auth_signup_view).getVisibility());
		type(R.id.auth_signup_view_email_field, email);
		type(R.id.auth_signup_view_password_field, PASSWORD);
		click(R.id.auth_signup_view_submit_button);
		// E-mail and password are filled but the name is empty, so validation stops on the name
		// before any request is made.
		assertEquals("Name is required.", ShadowToast.getTextOfLatestToast());
		assertEquals(errorColor(), ((TextView) find(R.id.auth_signup_view_name_info)).getCurrentTextColor());
		assertNoCall();

		type(R.id.auth_signup_view_name_field, "Ann");
		// The name stays valid and only the e-mail switches to the taken one, so this submit
		// reaches the server and is refused.
		type(R.id.auth_signup_view_email_field, taken);
		click(R.id.auth_signup_view_submit_button);
		waitFor(() -> refusal.equals(ShadowToast.getTextOfLatestToast()));
		assertTrue(activity.isCurrentScreen("AuthenticationFragment"));

		type(R.id.auth_signup_view_email_field, email);
		click(R.id.auth_signup_view_submit_button);
		waitFor(() -> activity.isCurrentScreen("UserVellosFragment"));
		assertSignedIn(email);
	}

	@Test
	public void logInThroughTheLoginPanel() {
		String email = newAccount("Lee").username;
		click(R.id.start);
		click(R.id.auth_connect_view_login_button);
		// Both fields are empty here and the e-mail is reported first; the hint colour is checked
		// because an empty EditText shows only its hint.
		click(R.id.auth_login_view_submit_button);
		assertEquals("Email is required.", ShadowToast.getTextOfLatestToast());
		assertEquals(errorColor(), ((EditText) find(R.id.auth_login_view_email_field)).getCurrentHintTextColor());
		type(R.id.auth_login_view_email_field, email);
		click(R.id.auth_login_view_submit_button);
		assertEquals("Password is required.", ShadowToast.getTextOfLatestToast());
		assertEquals(errorColor(), ((EditText) find(R.id.auth_login_view_password_field)).getCurrentHintTextColor());
		assertNoCall();

		type(R.id.auth_login_view_password_field, "wrong");
		click(R.id.auth_login_view_submit_button);
		// A wrong password does reach the server, so the failure toast only appears after waitFor
		// has pumped the main looper.
		waitFor(() -> "Login failed.".equals(ShadowToast.getTextOfLatestToast()));
		assertTrue(activity.isCurrentScreen("AuthenticationFragment"));
		type(R.id.auth_login_view_password_field, PASSWORD);
		click(R.id.auth_login_view_submit_button);
		waitFor(() -> activity.isCurrentScreen("UserVellosFragment"));
		assertSignedIn(email);
	}

	@Test
	public void logInByTheEmailScreenFromTheDrawer() {
		String email = newAccount("Eve").username;
		logIn(email);
		click(R.id.img_menu);
		assertTrue(drawerOpen());
		click(R.id.layout_menu_logout);
		assertFalse(drawerOpen());
		openEmailLogin(); // shows the e-mail of the account last signed in
		assertEquals(email, ((EditText) find(R.id.email_login_email)).getText().toString());
		click(R.id.txt_forgot_password);
		assertEquals(View.VISIBLE, find(R.id.layout_forgot_password).getVisibility());
		click(R.id.img_close);
		assertEquals(View.GONE, find(R.id.layout_forgot_password).getVisibility());

		// The e-mail is prefilled but the password is empty; this screen answers with the generic
		// missing-fields toast rather than naming a field.
		click(R.id.email_login_login);
		assertEquals("Please fill in missing fields.", ShadowToast.getTextOfLatestToast());
		assertNoCall();
		type(R.id.email_login_password, "wrong");
		click(R.id.email_login_login);
		waitFor(() -> "Login failed.".equals(ShadowToast.getTextOfLatestToast()));
		// After a failed attempt the authenticating overlay is hidden again, so the user can
		// retry.
		assertEquals(View.GONE, find(R.id.layout_authenticating).getVisibility());
		type(R.id.email_login_password, PASSWORD);
		click(R.id.email_login_login);
		waitFor(() -> activity.isCurrentScreen("UserVellosFragment"));
		assertSignedIn(email);
	}

	@Test
	public void offlineAttemptsMakeNoCall() {
		String email = newAccount("Off").username;
		// A null active network makes every later submit, on all three entry points, toast instead
		// of calling the server.
		shadowOf((ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		click(R.id.start);
		click(R.id.auth_connect_view_login_button);
		type(R.id.auth_login_view_email_field, email);
		type(R.id.auth_login_view_password_field, PASSWORD);
		click(R.id.auth_login_view_submit_button);
		// The toast count is cumulative, 1, 2 and 3 after the three entry points, so a missed or a
		// doubled toast fails the check.
		assertOffline(1);
		// Minimizing returns to the connect panel, from which the register route is tried.
		click(R.id.auth_login_view_minimize_button);
		click(R.id.auth_connect_view_register_email);
		type(R.id.auth_signup_view_name_field, "Off");
		type(R.id.auth_signup_view_email_field, "off" + System.nanoTime() + "@example.com");
		type(R.id.auth_signup_view_password_field, PASSWORD);
		click(R.id.auth_signup_view_submit_button);
		assertOffline(2);
		openEmailLogin();
		type(R.id.email_login_email, email);
		type(R.id.email_login_password, PASSWORD);
		click(R.id.email_login_login);
		assertOffline(3);
		assertFalse(BaseActivity.loggedIn);
	}

	@Test
	public void sessionOutlivesARestartUntilLogOut() {
		String email = newAccount("Sam").username;
		logIn(email);
		// restart builds a fresh activity but keeps the shared preferences, so the saved token
		// alone must revive the session.
		restart();
		assertTrue(BaseActivity.loggedIn);
		click(R.id.start);
		assertTrue(activity.isCurrentScreen("UserVellosFragment"));

		click(R.id.img_menu);
		assertTrue(drawerOpen());
		click(R.id.layout_menu_logout);
		assertFalse(drawerOpen());
		assertFalse(BaseActivity.loggedIn);
		// Logout empties the token but keeps the username, which the e-mail login screen later
		// prefills.
		assertEquals("", saved("access_token"));
		assertEquals(email, saved("username"));
		assertTrue(activity.isCurrentScreen("AuthenticationFragment"));
		assertTrue(activity.onOptionsItemSelected(new RoboMenuItem(android.R.id.home)));
		assertTrue(drawerOpen());
		assertEquals("Home", ((android.widget.ListView) find(R.id.left_drawer)).getAdapter().getItem(0));
		assertEquals(View.VISIBLE, find(R.id.layout_menu_login).getVisibility());

		restart();
		// With the token emptied, the second restart finds no session, and start shows the connect
		// panel.
		assertFalse(BaseActivity.loggedIn);
		click(R.id.start);
		assertEquals(View.VISIBLE, find(R.id.auth_connect_view).getVisibility());
		assertTrue(activity.isCurrentScreen("AuthenticationFragment"));
	}

	/** A new start of the app: a new launcher activity over the same saved preferences. */
	private void restart() {
		// Only activity is replaced; controller still refers to the activity built in startApp.
		activity = Robolectric.buildActivity(BaseActivity.class).setup().get();
		settle();
	}

	private void openEmailLogin() {
		// Reaches the e-mail login screen through the drawer's login entry; in this file it is
		// called only with no session.
		assertTrue(activity.onOptionsItemSelected(new RoboMenuItem(android.R.id.home)));
		assertTrue(drawerOpen());
		click(R.id.layout_menu_login);
		assertTrue(activity.isCurrentScreen("EmailLoginFragment"));
	}

	private String saved(String key) {
		// The preferences file the app writes; mode 0 is MODE_PRIVATE, and null marks an absent
		// key.
		return activity.getSharedPreferences("com.jalrotra.app", 0).getString(key, null);
	}

	private int errorColor() {
		return activity.getResources().getColor(R.color.errorcolor);
	}

	/** The spinner shows only while a request runs. */
	private void assertNoCall() {
		assertEquals(View.GONE, find(R.id.layout_authenticating).getVisibility());
	}

	private void assertOffline(int toasts) {
		assertEquals(toasts, ShadowToast.shownToastCount());
		assertEquals("No internet connection.", ShadowToast.getTextOfLatestToast());
		assertNoCall();
	}

	/** The session is saved and its token is one the server takes. */
	private void assertSignedIn(String email) {
		assertTrue(BaseActivity.loggedIn);
		assertEquals(email, saved("username"));
		// The password must never be persisted, only the username and token.
		assertEquals(null, saved("password"));
		assertEquals(saved("access_token"), JalroTra.getAccessToken());
		// A real call with the stored token shows the server accepts it, beyond its merely being
		// saved.
		assertEquals("100", call("getmyfeed", UserGreetsResponse.class, JalroTra.getAccessToken(), "[]").status);
	}
}
