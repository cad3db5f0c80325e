// Stand-in for the app store that sells The Browser's subscription. No store runs here: every purchase
// answers not bought (0 days), unless a test's own call to setBoughtDays says what the store sold.
package appstore;

public class AppStore {

	protected static int boughtDays = 0;

	/**
	 * For tests only: the days of subscription that the next purchases answer
	 */
	public static void setBoughtDays(int days) {
		boughtDays = days;
	}

	/**
	 * Asks the store for the subscription; answers the days bought, 0 when it was not bought
	 */
	public static int purchaseSubscription() {
		return boughtDays;
	}
}
