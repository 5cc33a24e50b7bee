/*
 * Walks through one session in order: the service and an account are installed before launch,
 * items are registered, setup runs, remove_ads is bought and its screen cancelled, the account is
 * read, and the helper is disposed. Each Device.idle runs the posted main-thread work so that a
 * step's messages print before the next step begins; nothing is asserted.
 */
package jp.galvino.billing;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;

import jp.galvino.ag06.AG06_Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/**
 * The start: Android (Robolectric) launches the game's activity, and this plays a game script's
 * part. Run it with the README's start command; it prints every message the game receives.
 */
@RunWith(RobolectricTestRunner.class)
public class GameExample {
	@Test
	public void playsTheGame() {
		ShadowLog.stream = System.out;
		Device.installPlay();
		Device.addGoogleAccounts("player@example.com");
		AG06_Activity activity = Device.launch();
		BillingUnityInterface billing = BillingUnityInterface.currentInstance;
		billing.setSenderUnityName("BillingManager", true, "Billing");
		billing.addItemType("coins_100", true);
		billing.addItemType("remove_ads", false);
		billing.startSetup(Device.KEY);
		Device.idle();
		billing.purchase("remove_ads");
		Device.idle();
		// No purchase screen is shown, so its result is sent with the request code the purchase
		// flow used.
		int requestCode = shadowOf(activity).getLastIntentSenderRequest().requestCode;
		shadowOf(activity).callOnActivityResult(requestCode, Activity.RESULT_CANCELED, null);
		Device.idle();
		billing.getAccount();
		Device.idle();
		billing.dispose();
		Device.idle();
	}
}
