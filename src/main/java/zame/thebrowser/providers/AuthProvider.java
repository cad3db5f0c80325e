/*
 * Runs account calls to the TbApi backend (login, registration, user refresh and a subscription
 * report) on AsyncTask background threads and hands each outcome back on the UI thread. Each
 * static entry method stores its task in a field on TbApplication.self before starting it, and the
 * task's completion callback sets that field back to null, so a non-null field means a task of
 * that kind is still running. Login and registration results go to AuthActivity.self when that
 * activity exists. The update and subscription entry methods start nothing while their field is
 * still set.
 */
package zame.thebrowser.providers;

import android.os.AsyncTask;

import zame.thebrowser.TbApplication;
import zame.thebrowser.activities.AuthActivity;

// ************************************************************************************************
public class AuthProvider
{
	// ********************************************************************************************
	public static final int RESULT_OK = 200;
	public static final int RESULT_USER_BLOCKED = 700;
	public static final int RESULT_USERNAME_REQUIRED = 701;
	public static final int RESULT_PASSWORD_REQUIRED = 702;
	public static final int RESULT_WRONG_USERNAME_OR_PASSWORD = 703;
	public static final int RESULT_INVALID_EMAIL = 704;
	public static final int RESULT_PASSWORDS_DO_NOT_MATCH = 705;
	public static final int RESULT_USERNAME_TAKEN = 706;
	public static final int RESULT_EMAIL_IN_USE = 707;
	public static final int RESULT_REGISTRATION_FAILED = 708;
	public static final int RESULT_INTERNAL_ERROR = -1;

	// ********************************************************************************************
	public static class LoginTask extends AsyncTask<Void, Void, Boolean>
	{
		protected String username;
		protected String password;
		protected IOnComplete onComplete;
		/**
		 * Set in doInBackground and read in onPostExecute; AsyncTask runs onPostExecute on the UI
		 * thread only after doInBackground returns, so the callback sees the stored code.
		 */
		protected int authResult;

		public LoginTask(String username, String password, IOnComplete onComplete)
		{
			this.username = username;
			this.password = password;
			this.onComplete = onComplete;
		}

		@Override
		protected Boolean doInBackground(Void... voids)
		{
			TbApi.HttpStatusCode result = TbApi.authorize(username, password);

			authResult = result.getStatusCode();

			// Always true; the outcome travels in authResult, and onPostExecute ignores the
			// Boolean.
			return true;
		}

		@Override
		protected void onPostExecute(Boolean success)
		{
			// onComplete must be non-null; it receives the raw status code from TbApi.
			onComplete.onComplete(authResult);
		}
	}

	// ********************************************************************************************
	public static class RegistrationTask extends AsyncTask<Void, Void, Boolean>
	{
		protected String username;
		protected String password;
		protected String email;
		protected IOnComplete onComplete;
		protected int authResult;

		public RegistrationTask(String username, String password, String email, IOnComplete onComplete)
		{
			this.username = username;
			this.password = password;
			this.email = email;
			this.onComplete = onComplete;
		}

		@Override
		protected Boolean doInBackground(Void... voids)
		{
			TbApi.HttpStatusCode result = TbApi.register(username, password, email);

			authResult = result.getStatusCode();

			return true;
		}

		@Override
		protected void onPostExecute(Boolean success)
		{
			onComplete.onComplete(authResult);
		}
	}

	// ********************************************************************************************
	public static class UpdateSubscriptionTypeTask extends AsyncTask<Void, Void, Boolean>
	{
		protected IOnComplete onComplete;
		protected int authResult;

		public UpdateSubscriptionTypeTask(IOnComplete onComplete)
		{
			this.onComplete = onComplete;
		}

		@Override
		protected Boolean doInBackground(Void... voids)
		{
			TbApi.HttpStatusCode result = TbApi.updateUser();

			authResult = result.getStatusCode();

			return true;
		}

		@Override
		protected void onPostExecute(Boolean success)
		{
			onComplete.onComplete(authResult);
		}
	}

	// ********************************************************************************************
	public static class SendSubscriptionRequestTask extends AsyncTask<Void, Void, Boolean>
	{
		protected Runnable onComplete;

		public SendSubscriptionRequestTask(Runnable onComplete)
		{
			this.onComplete = onComplete;
		}

		@Override
		protected Boolean doInBackground(Void... voids)
		{
			// The pending day count is re-read on every pass, so days added while the task is
			// retrying are included in the next request.
			while (TbApplication.self.settings.getSubscriptionDaysToServer() > 0) {
				// Sends the uid, the current Unix time in seconds and the pending days as seconds;
				// for example, 3 pending days send 3 * 86400 = 259200.
				TbApi.HttpStatusCode status = TbApi.makeSubscriptionRequest(
					TbApplication.self.settings.getUid(), (int) (System.currentTimeMillis() / 1000L),
					TbApplication.self.settings.getSubscriptionDaysToServer() * 86400);

				// Only status 200 counts as success and clears the pending days. Any other code
				// waits a minute and loops, with no retry limit, so the task can stay in
				// TbApplication and block new requests until the server accepts one.
				if (status.getStatusCode() == 200) {
					TbApplication.self.settings.resetSubscriptionDaysToServer();
					break;
				} else {
					// An interrupt is swallowed, so the loop simply tries again.
					try { Thread.sleep(60000); } catch (Exception e) {}
				}
			}

			return true;
		}

		@Override
		protected void onPostExecute(Boolean success)
		{
			onComplete.run();
		}
	}

	// ********************************************************************************************
	public static void login(String username, String password)
	{
		// The task is stored before execute so its callback can clear the field. No running task
		// is checked for, so a second call replaces the stored reference.
		TbApplication.self.loginTask = new LoginTask(username, password, new IOnComplete() {
			@Override
			public void onComplete(int authResult)
			{
				TbApplication.self.loginTask = null;

				// The activity may be gone when the result arrives; the result is then dropped.
				if (AuthActivity.self != null) {
					AuthActivity.self.onLogin(authResult);
				}
			}
		});

		TbApplication.self.loginTask.execute();
	}

	// ********************************************************************************************
	public static void register(String username, String password, String email)
	{
		TbApplication.self.registrationTask = new RegistrationTask(username, password, email, new IOnComplete() {
			@Override
			public void onComplete(int authResult)
			{
				TbApplication.self.registrationTask = null;

				if (AuthActivity.self != null) {
					AuthActivity.self.onRegister(authResult);
				}
			}
		});

		TbApplication.self.registrationTask.execute();
	}

	// ********************************************************************************************
	public static void updateSubscriptionType()
	{
		// Starts at most one update task; the callback clears the field so a later call can start
		// another.
		if (TbApplication.self.updateSubscriptionTypeTask == null) {
			TbApplication.self.updateSubscriptionTypeTask = new UpdateSubscriptionTypeTask(new IOnComplete() {
				@Override
				public void onComplete(int aResult)
				{
					TbApplication.self.updateSubscriptionTypeTask = null;
				}
			});

			TbApplication.self.updateSubscriptionTypeTask.execute();
		}
	}

	// ********************************************************************************************
	public static void sendSubscriptionRequest()
	{
		// Same single-task guard as the update; a call made while retries continue does nothing.
		if (TbApplication.self.sendSubscriptionRequestTask == null) {
			TbApplication.self.sendSubscriptionRequestTask = new SendSubscriptionRequestTask(new Runnable() {
				public void run()
				{
					TbApplication.self.sendSubscriptionRequestTask = null;
				}
			});

			TbApplication.self.sendSubscriptionRequestTask.execute();
		}
	}

	// ********************************************************************************************
	public interface IOnComplete
	{
		/**
		 * aResult is the HTTP status code from the finished TbApi call.
		 */
		public void onComplete(int aResult);
	}

	// ********************************************************************************************

}
