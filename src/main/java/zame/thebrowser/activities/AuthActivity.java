/*
 * Lets the user log in or register, on two pages of a ViewFlipper: child 0 for login and child 1
 * for registration. Each action checks the trimmed fields locally, shows a cancellable progress
 * dialog and hands off to AuthProvider. Results come back through onLogin or onRegister, which map
 * result codes to field errors or a banner and, on success, route through finishOrSubscribe. The
 * static self field exposes the live instance. In onCreate, the pending tasks held on
 * TbApplication decide whether the action buttons start disabled, so a request survives the
 * activity being recreated.
 */
package zame.thebrowser.activities;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.util.Patterns;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import zame.thebrowser.R;
import zame.thebrowser.TbApplication;
import zame.thebrowser.providers.AuthProvider;

public class AuthActivity extends Activity {
	private static final int REQUEST_CODE_SUBSCRIBE = 1;

	/**
	 * Set to the newest instance in onCreate and cleared in onDestroy only when it still points at
	 * that instance, so destroying an older copy after a newer one is created leaves the newer
	 * reference in place. volatile makes the write visible to other threads reading it.
	 */
	public static volatile AuthActivity self;

	protected InputMethodManager imm;
	protected ProgressDialog progressDialog;

	protected Animation flipPrevInAnimation;
	protected Animation flipPrevOutAnimation;
	protected Animation flipNextInAnimation;
	protected Animation flipNextOutAnimation;

	protected ViewFlipper viewFlipper;

	protected TextView loginError;
	protected EditText loginUsername;
	protected EditText loginPassword;
	protected Button loginAction;
	protected Button loginForgotPassword;
	protected Button flipToRegisterView;

	protected TextView registerError;
	protected EditText registerUsername;
	protected EditText registerEmail;
	protected EditText registerPassword;
	protected EditText registerPasswordRepeat;
	protected Button registerAction;
	protected Button flipToLoginView;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.auth);

		imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);

		viewFlipper = (ViewFlipper)findViewById(R.id.viewFlipper);

		loginError = (TextView)findViewById(R.id.loginError);
		loginUsername = (EditText)findViewById(R.id.loginUsername);
		loginPassword = (EditText)findViewById(R.id.loginPassword);
		loginAction = (Button)findViewById(R.id.loginAction);
		loginForgotPassword = (Button)findViewById(R.id.loginForgotPassword);
		flipToRegisterView = (Button)findViewById(R.id.flipToRegisterView);

		registerError = (TextView)findViewById(R.id.registerError);
		registerUsername = (EditText)findViewById(R.id.registerUsername);
		registerEmail = (EditText)findViewById(R.id.registerEmail);
		registerPassword = (EditText)findViewById(R.id.registerPassword);
		registerPasswordRepeat = (EditText)findViewById(R.id.registerPasswordRepeat);
		registerAction = (Button)findViewById(R.id.registerAction);
		flipToLoginView = (Button)findViewById(R.id.flipToLoginView);

		flipPrevInAnimation = AnimationUtils.loadAnimation(this, R.anim.flip_prev_in);
		flipPrevOutAnimation = AnimationUtils.loadAnimation(this, R.anim.flip_prev_out);
		flipNextInAnimation = AnimationUtils.loadAnimation(this, R.anim.flip_next_in);
		flipNextOutAnimation = AnimationUtils.loadAnimation(this, R.anim.flip_next_out);

		loginAction.setOnClickListener(
			new View.OnClickListener() {
				public void onClick(View view) {
					loginAction();
				}
			});

		// Captured for the anonymous listener, where this would mean the listener rather than the
		// activity.
		final Activity activity = this;

		loginForgotPassword.setOnClickListener(
			new View.OnClickListener() {
				public void onClick(View view) {
					Intent intent = new Intent(Intent.ACTION_SEND);
					intent.setType("plain/text");
					intent.putExtra(Intent.EXTRA_EMAIL, new String[] { activity.getString(R.string.forgot_to) });
					intent.putExtra(Intent.EXTRA_SUBJECT, activity.getString(R.string.forgot_subject));
					// The version name goes into the mail body with the OS release and codename;
					// if the package lookup fails, Unknown is used so the mail can still be sent.
					String appVersion;
					try {
						appVersion = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
					} catch (Exception ex) {
						Log.e("TheBrowser", "Exception", ex);
						appVersion = "Unknown";
					}
					intent.putExtra(Intent.EXTRA_TEXT, String.format(activity.getString(R.string.forgot_text), Build.VERSION.RELEASE, Build.VERSION.CODENAME, appVersion));
					// Starting the chooser can fail when no app handles the send intent; the
					// failure becomes a toast shown through the application context.
					try {
						activity.startActivity(Intent.createChooser(intent, activity.getString(R.string.send_email_using)));
					} catch (Exception ex) {
						Log.e("TheBrowser", "Exception", ex);
						Toast.makeText(TbApplication.self, activity.getString(R.string.email_error), Toast.LENGTH_LONG).show();
					}
				}
			});

		flipToRegisterView.setOnClickListener(
			new View.OnClickListener() {
				public void onClick(View view) {
					// Child 1 is the registration page; the next animations slide forward here,
					// while the login flip uses the previous pair to slide back.
					viewFlipper.setInAnimation(flipNextInAnimation);
					viewFlipper.setOutAnimation(flipNextOutAnimation);
					viewFlipper.setDisplayedChild(1);
				}
			});

		registerAction.setOnClickListener(
			new View.OnClickListener() {
				public void onClick(View view) {
					registerAction();
				}
			});

		flipToLoginView.setOnClickListener(
			new View.OnClickListener() {
				public void onClick(View view) {
					viewFlipper.setInAnimation(flipPrevInAnimation);
					viewFlipper.setOutAnimation(flipPrevOutAnimation);
					viewFlipper.setDisplayedChild(0);
				}
			});

		// A login or registration started by an earlier instance may still be running; its button
		// stays disabled until onLogin or onRegister runs and re-enables it.
		if (TbApplication.self.loginTask != null) { loginAction.setEnabled(false); }
		if (TbApplication.self.registrationTask != null) { registerAction.setEnabled(false); }

		AuthActivity.self = this;
	}

	protected void loginAction() {
		// Both fields are trimmed, so a password of only spaces counts as empty and surrounding
		// spaces are never sent.
		String username = String.valueOf(loginUsername.getText()).trim();
		String password = String.valueOf(loginPassword.getText()).trim();

		boolean hasErrors = false;

		if (username.length() == 0) {
			loginUsername.setError(getString(R.string.username_required));
			hasErrors = true;
		} else {
			loginUsername.setError(null);
		}

		if (password.length() == 0) {
			loginPassword.setError(getString(R.string.password_required));
			hasErrors = true;
		} else {
			loginPassword.setError(null);
		}

		// Errors from an earlier server reply are hidden before each attempt; field errors were
		// just reset above.
		loginError.setVisibility(View.GONE);

		if (!hasErrors) {
			loginAction.requestFocus();
			imm.hideSoftInputFromWindow(loginAction.getWindowToken(), 0);

			// Indeterminate and cancellable. Cancelling only closes the dialog, not the request,
			// so the button is kept disabled while TbApplication still holds a login task, and the
			// null reference stops onLogin from dismissing it again.
			progressDialog = ProgressDialog.show(
				this, "", getString(R.string.logging), true, true,
				new DialogInterface.OnCancelListener() {
					public void onCancel(DialogInterface dialogInterface) {
						if (TbApplication.self.loginTask != null) { loginAction.setEnabled(false); }
						progressDialog = null;
					}
				});

			AuthProvider.login(username, password);
		}
	}

	/**
	 * Re-enables the button and closes any dialog whatever the result, then maps the code: known
	 * failures mark the matching field or show the banner, and success records a tracking event
	 * before finishOrSubscribe.
	 */
	public void onLogin(int result) {
		loginAction.setEnabled(true);
		if (progressDialog != null) { progressDialog.dismiss(); progressDialog = null; }
		switch (result) {
			case AuthProvider.RESULT_OK: {
				TbApplication.trackEvent("TheBrowser", "Login", "", 0);
				finishOrSubscribe();
				break;
			}
			case AuthProvider.RESULT_USER_BLOCKED: {
				loginUsername.setError(getString(R.string.user_blocked));
				break;
			}
			case AuthProvider.RESULT_USERNAME_REQUIRED: {
				loginUsername.setError(getString(R.string.username_required));
				break;
			}
			case AuthProvider.RESULT_PASSWORD_REQUIRED: {
				loginPassword.setError(getString(R.string.password_required));
				break;
			}
			case AuthProvider.RESULT_WRONG_USERNAME_OR_PASSWORD: {
				loginError.setText(getString(R.string.wrong_username_or_password));
				loginError.setVisibility(View.VISIBLE);
				break;
			}
			default: {
				// Unmatched positive codes are shown with their number; for example, a result of
				// 500 is formatted into the unexpected-error text. Zero or negative codes not
				// matched above are treated as no connection.
				if (result > 0) {
					loginError.setText(String.format(getString(R.string.unexpected_error), result));
				} else {
					loginError.setText(getString(R.string.no_connection));
				}
				loginError.setVisibility(View.VISIBLE);
			}
		}
	}

	/**
	 * Returns false both for a non-matching address and when matching throws, so a failure is
	 * reported as an invalid email.
	 */
	protected boolean validateEmail(String email) {
		boolean result = false;
		try {
			result = Patterns.EMAIL_ADDRESS.matcher(email).matches();
		} catch (Exception ex) {
			Log.e("TheBrowser", "Exception", ex);
		}
		return result;
	}

	protected void registerAction() {
		String username = String.valueOf(registerUsername.getText()).trim();
		String email = String.valueOf(registerEmail.getText()).trim();
		String password = String.valueOf(registerPassword.getText()).trim();
		String passwordRepeat = String.valueOf(registerPasswordRepeat.getText()).trim();

		boolean hasErrors = false;

		if (username.length() == 0) {
			registerUsername.setError(getString(R.string.username_required));
			hasErrors = true;
		} else {
			registerUsername.setError(null);
		}

		if (email.length() == 0) {
			registerEmail.setError(getString(R.string.email_required));
			hasErrors = true;
		} else if (!validateEmail(email)) {
			registerEmail.setError(getString(R.string.invalid_email));
			hasErrors = true;
		} else {
			registerEmail.setError(null);
		}

		if (password.length() == 0) {
			registerPassword.setError(getString(R.string.password_required));
			hasErrors = true;
		} else {
			registerPassword.setError(null);
		}

		// A mismatch is reported only when the first password is non-empty: with the password
		// empty and the repeat set to abc, only the password field shows an error. The comparison
		// is made after trimming, so ' abc ' and 'abc' match.
		if (passwordRepeat.length() == 0) {
			registerPasswordRepeat.setError(getString(R.string.password_repeat_required));
			hasErrors = true;
		} else if (password.length() != 0 && !password.equals(passwordRepeat)) {
			registerPasswordRepeat.setError(getString(R.string.passwords_dont_match));
			hasErrors = true;
		} else {
			registerPasswordRepeat.setError(null);
		}

		registerError.setVisibility(View.GONE);

		if (!hasErrors) {
			registerAction.requestFocus();
			imm.hideSoftInputFromWindow(registerAction.getWindowToken(), 0);

			// Same cancel handling as login, keyed on the registration task.
			progressDialog = ProgressDialog.show(
				this, "", getString(R.string.registering), true, true,
				new DialogInterface.OnCancelListener() {
					public void onCancel(DialogInterface dialogInterface) {
						if (TbApplication.self.registrationTask != null) { registerAction.setEnabled(false); }
						progressDialog = null;
					}
				});

			AuthProvider.register(username, password, email);
		}
	}

	/**
	 * Mirrors onLogin, but every unmatched code, including zero or negative ones, shows the
	 * unexpected-error text with its number.
	 */
	public void onRegister(int result) {
		registerAction.setEnabled(true);
		if (progressDialog != null) { progressDialog.dismiss(); progressDialog = null; }
		switch (result) {
			case AuthProvider.RESULT_OK: {
				TbApplication.trackEvent("TheBrowser", "Register", "", 0);
				finishOrSubscribe();
				break;
			}
			case AuthProvider.RESULT_EMAIL_IN_USE: {
				registerEmail.setError(getString(R.string.email_in_use));
				break;
			}
			case AuthProvider.RESULT_USERNAME_TAKEN: {
				registerUsername.setError(getString(R.string.username_taken));
				break;
			}
			case AuthProvider.RESULT_REGISTRATION_FAILED: {
				registerError.setText(getString(R.string.registration_failed));
				registerError.setVisibility(View.VISIBLE);
				break;
			}
			case AuthProvider.RESULT_PASSWORDS_DO_NOT_MATCH: {
				registerPasswordRepeat.setError(getString(R.string.passwords_dont_match));
				break;
			}
			case AuthProvider.RESULT_INVALID_EMAIL: {
				registerEmail.setError(getString(R.string.invalid_email));
				break;
			}
			case AuthProvider.RESULT_PASSWORD_REQUIRED: {
				registerPassword.setError(getString(R.string.password_required));
				break;
			}
			case AuthProvider.RESULT_USERNAME_REQUIRED: {
				registerUsername.setError(getString(R.string.username_required));
				break;
			}
			default: {
				registerError.setText(String.format(getString(R.string.unexpected_error), result));
				registerError.setVisibility(View.VISIBLE);
				break;
			}
		}
	}

	/**
	 * Subscription types below 2 open SubscriptionActivity for a result; otherwise the screen just
	 * closes. Either way this activity ends, since onActivityResult finishes on the subscription
	 * request.
	 */
	protected void finishOrSubscribe() {
		if (TbApplication.self.settings.getSubscriptionType() < 2) {
			Intent intent = new Intent(this, SubscriptionActivity.class);
			startActivityForResult(intent, REQUEST_CODE_SUBSCRIBE);
		} else {
			finish();
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Dismissing here keeps a dialog from outliving its window when the activity is destroyed
		// mid-request.
		if (progressDialog != null) { progressDialog.dismiss(); progressDialog = null; }
		if (AuthActivity.self == this) { AuthActivity.self = null; }
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		// The result code is ignored: returning from the subscription screen closes this one
		// whether or not the user subscribed.
		switch (requestCode) {
			case REQUEST_CODE_SUBSCRIBE:
				finish();
				break;
		}
	}

}
