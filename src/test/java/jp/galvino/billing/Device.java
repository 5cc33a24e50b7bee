/*
 * Prepares Robolectric's device for the tests and the example: it makes an in-process billing
 * service answer the bind intent, adds Google accounts, launches the game's activity, and reads
 * the messages sent to the game from the UnityPlayer log tag.
 */
package jp.galvino.billing;

import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.os.Looper;

import com.android.vending.billing.InAppBillingService;

import java.util.ArrayList;
import java.util.List;

import jp.galvino.ag06.AG06_Activity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

/** The host's part on Robolectric's device, shared by the example and the tests. */
final class Device {
	static final String KEY = "PLACEHOLDER-NOT-A-KEY";

	/** Installs the Play billing stand-in, as Play is on a phone. */
	static InAppBillingService installPlay() {
		Application app = RuntimeEnvironment.getApplication();
		Intent bind = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
		ResolveInfo info = new ResolveInfo();
		info.serviceInfo = new ServiceInfo();
		info.serviceInfo.packageName = "com.android.vending";
		info.serviceInfo.name = InAppBillingService.class.getName();
		// Without this resolve entry, queryIntentServices finds nothing and IabHelper reports
		// billing unavailable without binding.
		shadowOf(app.getPackageManager()).addResolveInfoForIntent(bind, info);
		InAppBillingService play = new InAppBillingService(app);
		// Binding the intent yields the service object itself, which the Stub's asInterface casts
		// back. Each call makes a new service with an empty ledger, which later binds then get.
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind,
				new ComponentName(info.serviceInfo.packageName, info.serviceInfo.name), play);
		return play;
	}

	static void addGoogleAccounts(String... names) {
		for (String name : names) {
			shadowOf(AccountManager.get(RuntimeEnvironment.getApplication())).addAccount(new Account(name, "com.google"));
		}
	}

	/** Android launches the game's activity; its onCreate makes currentInstance. */
	static AG06_Activity launch() {
		return Robolectric.buildActivity(AG06_Activity.class).setup().get();
	}

	/** Runs what waits on the main thread. */
	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Runs what waits on the main thread, then gives the messages the game has received since the last call. */
	static List<String> received() {
		idle();
		List<String> messages = new ArrayList<>();
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("UnityPlayer")) {
			// Each line reads "UnitySendMessage <object> <method> <message>", and splitting into
			// at most four parts keeps spaces inside the message; for example, "UnitySendMessage
			// Shop NativeBillingCallResult GET_ACCOUNT:" gives "GET_ACCOUNT:".
			messages.add(item.msg.split(" ", 4)[3]);
		}
		// Clears every tag, not only UnityPlayer, so debug logs must be read before the next call.
		ShadowLog.clear();
		return messages;
	}
}
