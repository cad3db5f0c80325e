package zame.thebrowser.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Build;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import appstore.AppStore;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import zame.thebrowser.AppTestCase;
import zame.thebrowser.R;
import zame.thebrowser.TbApplication;
import zame.thebrowser.providers.TbApi;

/**
 * Tests AuthActivity's login and registration forms, the forgotten-password mail and the
 * subscription flow against the users of AppTestCase.data(). Forms are filled through their
 * EditTexts and submitted by a click, and each submit waits until the matching TbApplication task
 * field clears, so assertions see the finished result. Field checks are read from EditText errors
 * and server answers from the error TextViews, and the account state is checked through
 * TbApplication.self.settings. The last tests cover MainActivity asking for login and then
 * subscription before showing saved items, and store purchases being reported to the server at
 * once or at the next start.
 */
public class AuthActivityTest extends AppTestCase {

	protected static void type(AuthActivity activity, int id, String text) {
		((EditText)activity.findViewById(id)).setText(text);
	}

	protected static CharSequence error(AuthActivity activity, int id) {
		return ((EditText)activity.findViewById(id)).getError();
	}

	protected static String message(AuthActivity activity, int id) {
		TextView view = activity.findViewById(id);
		// Answers null for a hidden view, so only a shown message is compared.
		return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
	}

	protected void logIn(AuthActivity activity, String username, String password) {
		type(activity, R.id.loginUsername, username);
		type(activity, R.id.loginPassword, password);
		activity.findViewById(R.id.loginAction).performClick();
		// The wait ends when loginTask is cleared, after its result has reached the form.
		waitFor(() -> TbApplication.self.loginTask == null);
	}

	protected void register(AuthActivity activity, String username, String email, String password, String repeat) {
		type(activity, R.id.registerUsername, username);
		type(activity, R.id.registerEmail, email);
		type(activity, R.id.registerPassword, password);
		type(activity, R.id.registerPasswordRepeat, repeat);
		activity.findViewById(R.id.registerAction).performClick();
		waitFor(() -> TbApplication.self.registrationTask == null);
	}

	@Test
	public void logInChecksTheFieldsAndKeepsTheAccount() {
		AuthActivity activity = Robolectric.buildActivity(AuthActivity.class).setup().get();
		// A password of one space is reported as missing, like the empty username.
		logIn(activity, "", " ");
		assertEquals("Username is required", error(activity, R.id.loginUsername));
		assertEquals("Password is required", error(activity, R.id.loginPassword));

		// A wrong password gets a message for the whole form, while a blocked user gets an error
		// on the username field; neither stores a token.
		logIn(activity, "reader", "wrong");
		assertEquals("Wrong username or password", message(activity, R.id.loginError));
		logIn(activity, "blocked", "secret");
		assertEquals("This user is blocked", error(activity, R.id.loginUsername));
		assertNull(TbApplication.self.settings.getAuthToken());

		logIn(activity, "reader", "secret");
		assertNotNull(TbApplication.self.settings.getAuthToken());
		// The server answers uid 1 for reader, the first of data()'s users, and subscription type
		// 0 since there is none yet; login then moves on to SubscriptionActivity.
		assertEquals(1, TbApplication.self.settings.getUid());
		assertEquals(0, TbApplication.self.settings.getSubscriptionType());
		assertEquals(SubscriptionActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

		// With the server stopped, fetch fails and the form shows the no-connection message.
		server.stop();
		logIn(activity, "reader", "secret");
		assertEquals("No connection to the server. Please check your network and try again.", message(activity, R.id.loginError));
	}

	@Test
	public void registerChecksTheFieldsThenLogsTheNewUserIn() {
		AuthActivity activity = Robolectric.buildActivity(AuthActivity.class).setup().get();
		// Registration uses its own fields, shown after flipping to the register view.
		activity.findViewById(R.id.flipToRegisterView).performClick();
		register(activity, "", "", "", "");
		assertEquals("Username is required", error(activity, R.id.registerUsername));
		assertEquals("Email is required", error(activity, R.id.registerEmail));
		assertEquals("Password is required", error(activity, R.id.registerPassword));
		assertEquals("Please repeat the password", error(activity, R.id.registerPasswordRepeat));
		// Local checks: the email format and the repeated password are checked before anything is
		// sent.
		register(activity, "new", "not-an-email", "pw", "other");
		assertEquals("Invalid email", error(activity, R.id.registerEmail));
		assertEquals("Passwords don't match", error(activity, R.id.registerPasswordRepeat));

		// Server-side checks: each clash is reported on its own field, and no auth is stored.
		register(activity, "reader", "new@example.com", "pw", "pw");
		assertEquals("This username is taken", error(activity, R.id.registerUsername));
		register(activity, "new", "reader@example.com", "pw", "pw");
		assertEquals("This email is already in use", error(activity, R.id.registerEmail));
		assertNull(TbApplication.self.settings.getAuthToken());

		register(activity, "new", "new@example.com", "pw", "pw");
		// The new user gets uid 3, after the two users of data(); logging in with the same name
		// and password afterwards answers 200, so the account was kept on the server.
		assertEquals(3, TbApplication.self.settings.getUid());
		assertEquals(SubscriptionActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
		assertEquals(200, TbApi.authorize("new", "pw").getStatusCode());
	}

	@Test
	public void forgotPasswordWritesToSupport() {
		AuthActivity activity = Robolectric.buildActivity(AuthActivity.class).setup().get();
		activity.findViewById(R.id.loginForgotPassword).performClick();
		// The mail intent arrives wrapped in a chooser, under EXTRA_INTENT.
		Intent email = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("support@thebrowser.com", email.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
		assertEquals("The Browser: forgotten password", email.getStringExtra(Intent.EXTRA_SUBJECT));
		// The mail text ends with the platform release, its codename and the app's version.
		assertTrue(email.getStringExtra(Intent.EXTRA_TEXT).endsWith("Android " + Build.VERSION.RELEASE + " (" + Build.VERSION.CODENAME + "), The Browser 1.0"));
	}

	@Test
	public void paidJobsAskForLoginThenSubscription() {
		// Without login, the saved view opens AuthActivity for a result with request code 2
		// instead of switching.
		MainActivity main = startMain();
		shadowOf(main).clickMenuItem(R.id.saved);
		ShadowActivity.IntentForResult login = shadowOf(main).getNextStartedActivityForResult();
		assertEquals(AuthActivity.class.getName(), login.intent.getComponent().getClassName());
		assertEquals(2, login.requestCode);

		// Logs in through the API directly; after the result MainActivity still shows its first
		// view, and saved now asks for a subscription with the same request code.
		TbApi.authorize("reader", "secret");
		shadowOf(main).receiveResult(login.intent, 0, null);
		assertEquals(0, ((android.widget.ViewFlipper)main.findViewById(R.id.viewFlipper)).getDisplayedChild());
		shadowOf(main).clickMenuItem(R.id.saved);
		ShadowActivity.IntentForResult subscribe = shadowOf(main).getNextStartedActivityForResult();
		assertEquals(SubscriptionActivity.class.getName(), subscribe.intent.getComponent().getClassName());
		assertEquals(2, subscribe.requestCode);

		// Once subscribed, the same result lets the saved section open.
		logInSubscribed();
		shadowOf(main).receiveResult(subscribe.intent, 0, null);
		assertEquals("SAVED", ((TextView)main.findViewById(R.id.sectionName)).getText().toString());
	}

	@Test
	public void subscriptionFromTheStoreIsReportedToTheServer() {
		TbApi.authorize("reader", "secret");
		SubscriptionActivity activity = Robolectric.buildActivity(SubscriptionActivity.class).setup().get();
		// With no bought days in the store, the press reports that nothing was bought and the type
		// stays 0.
		activity.findViewById(R.id.subscribe).performClick();
		assertEquals("The subscription was not bought.", ((TextView)activity.findViewById(R.id.status)).getText().toString());
		assertEquals(0, TbApplication.self.settings.getSubscriptionType());

		// the report waits until the days are seen to be kept
		PausedExecutorService background = new PausedExecutorService();
		// Background tasks are held so the pending days can be checked before the report to the
		// server runs.
		ShadowPausedAsyncTask.overrideExecutor(background);
		// The bought days are set only around the click; finally clears them so other tests see no
		// purchase.
		AppStore.setBoughtDays(30);
		try {
			activity.findViewById(R.id.subscribe).performClick();
		} finally {
			AppStore.setBoughtDays(0);
		}
		// The purchase is kept locally at once: the activity finishes, the type becomes 2 and 30
		// days wait to be sent.
		assertTrue(activity.isFinishing());
		assertEquals(2, TbApplication.self.settings.getSubscriptionType());
		assertEquals(30, TbApplication.self.settings.getSubscriptionDaysToServer());
		// Running the held tasks sends the report; the executor is restored before waiting so
		// later tasks run normally.
		background.runAll();
		ShadowPausedAsyncTask.overrideExecutor(null);
		waitFor(() -> TbApplication.self.sendSubscriptionRequestTask == null);
		assertEquals(0, TbApplication.self.settings.getSubscriptionDaysToServer());

		// the server's type is kept at MainActivity's start
		TbApplication.self.settings.setSubscriptionType(0);
		Robolectric.buildActivity(MainActivity.class).setup();
		waitFor(() -> TbApplication.self.updateSubscriptionTypeTask == null);
		assertEquals(2, TbApplication.self.settings.getSubscriptionType());
	}

	@Test
	public void pendingSubscriptionDaysAreSentWhenTheAppStarts() {
		TbApi.authorize("reader", "secret");
		// Days are queued without sending; calling onCreate again behaves as an app start, which
		// sends them.
		TbApplication.self.settings.addSubscriptionDaysToServer(1, 2);
		TbApplication.self.onCreate();
		waitFor(() -> TbApplication.self.sendSubscriptionRequestTask == null);
		assertEquals(0, TbApplication.self.settings.getSubscriptionDaysToServer());
		TbApplication.self.settings.setSubscriptionType(0);
		TbApi.updateUser();
		// The server's type after updateUser is 2, so the queued report reached it.
		assertEquals(2, TbApplication.self.settings.getSubscriptionType());
	}
}
