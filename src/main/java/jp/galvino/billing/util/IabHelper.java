/*
 * Wraps Google Play's in-app billing service (API 3) for one-time "inapp" items. startSetup binds
 * the service and checks support. After that, inventory queries, purchases and consumes each claim
 * the helper through startAsync, make their service call in a task posted to the main looper, and
 * release the claim before calling their listener. A purchase stays claimed from
 * launchPurchaseFlow until handleActivityResult receives the screen's result, so the host activity
 * must forward its results here. Purchase data is accepted only after its signature checks against
 * the Base64 public key given at construction, and dispose unbinds the service and makes queued
 * tasks return without calling their listeners.
 */
package jp.galvino.billing.util;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;
import android.util.Base64;
import android.util.Log;

import com.android.vending.billing.IInAppBillingService;

import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;

import org.json.JSONException;

/**
 * Google Play のアプリ内課金サービス(API 3)を使うヘルパー。
 * 在庫照会・購入・消費は呼び出し後すぐに戻り、サービス呼び出しとリスナーは後でメインスレッドで走る。
 * 同時に進められるのはそのうち一つだけ。
 */
public class IabHelper {
	/**
	 * Play response codes the helper compares against: 0 is success, and 3 is also what setup
	 * reports when no billing service can be bound.
	 */
	static final int BILLING_RESPONSE_RESULT_OK = 0;
	static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;
	/**
	 * Codes the helper makes itself are negative, so they never collide with Play's own codes, and
	 * IabResult.isSuccess treats every one of them as failure.
	 */
	static final int IABHELPER_REMOTE_EXCEPTION = -1001;
	static final int IABHELPER_BAD_RESPONSE = -1002;
	static final int IABHELPER_VERIFICATION_FAILED = -1003;
	static final int IABHELPER_SEND_INTENT_FAILED = -1004;
	public static final int IABHELPER_USER_CANCELLED = -1005;

	public interface OnIabSetupFinishedListener {
		void onIabSetupFinished(IabResult result);
	}

	public interface QueryInventoryFinishedListener {
		void onQueryInventoryFinished(IabResult result, Inventory inventory);
	}

	public interface OnIabPurchaseFinishedListener {
		void onIabPurchaseFinished(IabResult result, Purchase purchase);
	}

	public interface OnConsumeFinishedListener {
		void onConsumeFinished(Purchase purchase, IabResult result);
	}

	/**
	 * Sent with every service call; ITEM_TYPE limits support checks, queries and purchases to
	 * one-time items.
	 */
	private static final int API_VERSION = 3;
	private static final String ITEM_TYPE = "inapp";

	private final Context context;
	private final String publicKey;
	/**
	 * Because work is posted to the main looper, each async method returns first, and its service
	 * call and listener run later on the main thread.
	 */
	private final Handler handler = new Handler(Looper.getMainLooper());
	private boolean debugLogging = false;
	private String logTag = "IabHelper";

	private IInAppBillingService service;
	private ServiceConnection connection;
	/**
	 * setupDone gates startAsync, disposed stops queued tasks and late connections, and
	 * asyncInProgress allows one operation at a time until the path that ends it clears the flag.
	 */
	private boolean setupDone = false;
	private boolean disposed = false;
	private boolean asyncInProgress = false;

	/** 購入画面の結果を待っている購入(なければ null)とそのリクエストコード */
	private OnIabPurchaseFinishedListener purchaseListener;
	/**
	 * Meaningful only while purchaseListener is non-null; handleActivityResult ignores results
	 * that carry any other code.
	 */
	private int purchaseRequestCode;

	public IabHelper(Context context, String base64PublicKey) {
		// Keeps the application context rather than the caller's, and both binding and unbinding
		// use it.
		this.context = context.getApplicationContext();
		publicKey = base64PublicKey;
	}

	public void enableDebugLogging(boolean enable, String tag) {
		debugLogging = enable;
		logTag = tag;
	}

	private void logDebug(String msg) {
		if (debugLogging) Log.d(logTag, msg);
	}

	/**
	 * 課金サービスに接続し、アプリ内アイテムが使えるか問い合わせる。
	 */
	public void startSetup(final OnIabSetupFinishedListener listener) {
		logDebug("課金サービスに接続");
		Intent intent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
		intent.setPackage("com.android.vending");
		connection = new ServiceConnection() {
			@Override
			public void onServiceConnected(ComponentName name, IBinder binder) {
				// A connection that arrives after dispose is ignored, and the setup listener is
				// never called.
				if (disposed) return;
				service = IInAppBillingService.Stub.asInterface(binder);
				int response;
				try {
					response = service.isBillingSupported(API_VERSION, context.getPackageName(), ITEM_TYPE);
				} catch (RemoteException e) {
					response = IABHELPER_REMOTE_EXCEPTION;
				}
				// Any code other than 0 leaves setupDone false, for example 3 from Play or -1001
				// from a RemoteException; every async method then throws IllegalStateException.
				setupDone = response == BILLING_RESPONSE_RESULT_OK;
				logDebug("セットアップ: " + response);
				listener.onIabSetupFinished(new IabResult(response, setupDone ? "Setup successful" : "Billing not supported"));
			}

			@Override
			public void onServiceDisconnected(ComponentName name) {
				service = null;
			}
		};
		// The bind is tried only if some service answers the intent. If none does, or bindService
		// returns false, the listener is called at once with code 3 before startSetup returns, and
		// no connection is kept to unbind.
		if (context.getPackageManager().queryIntentServices(intent, 0).isEmpty()
				|| !context.bindService(intent, connection, Context.BIND_AUTO_CREATE)) {
			connection = null;
			listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE, "Billing service unavailable"));
		}
	}

	/**
	 * サービスとの接続を切る。以後このヘルパーは使えない。
	 */
	public void dispose() {
		logDebug("解放");
		setupDone = false;
		disposed = true;
		// connection is null when the bind failed or after an earlier dispose, so unbinding
		// happens at most once.
		if (connection != null) context.unbindService(connection);
		connection = null;
		service = null;
		// Dropping the waiting purchase makes any later handleActivityResult return false.
		purchaseListener = null;
	}

	private void startAsync(String operation) {
		// Throws rather than queueing, so callers must wait for the previous listener before
		// starting another operation. The claim is released by the posted task or, for purchases,
		// by handleActivityResult.
		if (!setupDone) throw new IllegalStateException("IAB helper is not set up: can't " + operation);
		if (asyncInProgress) throw new IllegalStateException("Another async operation is in progress: can't " + operation);
		asyncInProgress = true;
		logDebug("開始: " + operation);
	}

	/**
	 * 保有アイテムを照会する。SKU の詳細は取得しない。
	 */
	public void queryInventoryAsync(boolean querySkuDetails, final QueryInventoryFinishedListener listener) {
		startAsync("queryInventory");
		handler.post(() -> {
			// If dispose ran before this task, it returns without calling the listener.
			if (disposed) return;
			Inventory inventory = new Inventory();
			IabResult result;
			try {
				result = queryPurchases(inventory);
			} catch (RemoteException e) {
				result = new IabResult(IABHELPER_REMOTE_EXCEPTION, "Remote exception while querying purchases");
			} catch (JSONException e) {
				result = new IabResult(IABHELPER_BAD_RESPONSE, "Bad purchase data");
			}
			// Released before the listener runs so that the listener itself may start the next
			// operation.
			asyncInProgress = false;
			listener.onQueryInventoryFinished(result, inventory);
		});
	}

	/**
	 * Pages through getPurchases until Play returns no continuation token, adding each purchase
	 * only after its signature verifies. It stops at the first non-OK page or unverifiable entry,
	 * so the inventory may still hold the purchases added before the failure; a JSON error
	 * propagates to the caller.
	 */
	private IabResult queryPurchases(Inventory inventory) throws RemoteException, JSONException {
		String continuationToken = null;
		do {
			Bundle b = service.getPurchases(API_VERSION, context.getPackageName(), ITEM_TYPE, continuationToken);
			int response = b.getInt("RESPONSE_CODE");
			if (response != BILLING_RESPONSE_RESULT_OK) return new IabResult(response, "Error querying purchases");
			ArrayList<String> data = b.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
			ArrayList<String> signatures = b.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
			// Data and signatures are paired by index, so the two lists must be the same length.
			for (int i = 0; i < data.size(); i++) {
				if (!verify(data.get(i), signatures.get(i))) {
					return new IabResult(IABHELPER_VERIFICATION_FAILED, "Signature verification failed: " + data.get(i));
				}
				inventory.addPurchase(new Purchase(data.get(i)));
			}
			continuationToken = b.getString("INAPP_CONTINUATION_TOKEN");
		} while (continuationToken != null);
		return new IabResult(BILLING_RESPONSE_RESULT_OK, "Inventory refreshed");
	}

	/**
	 * 購入画面を開く。結果は handleActivityResult で受け取る。
	 */
	public void launchPurchaseFlow(final Activity activity, final String sku, final int requestCode, final OnIabPurchaseFinishedListener listener) {
		startAsync("launchPurchaseFlow");
		handler.post(() -> {
			if (disposed) return;
			IabResult failure;
			try {
				Bundle b = service.getBuyIntent(API_VERSION, context.getPackageName(), sku, ITEM_TYPE, "");
				int response = b.getInt("RESPONSE_CODE");
				if (response == BILLING_RESPONSE_RESULT_OK) {
					PendingIntent buyIntent = b.getParcelable("BUY_INTENT");
					// Recorded before launching so the result can be matched; the early return
					// below leaves the helper claimed until handleActivityResult runs.
					purchaseListener = listener;
					purchaseRequestCode = requestCode;
					activity.startIntentSenderForResult(buyIntent.getIntentSender(), requestCode, new Intent(), 0, 0, 0);
					return;
				}
				failure = new IabResult(response, "Unable to buy item " + sku);
			} catch (RemoteException e) {
				failure = new IabResult(IABHELPER_REMOTE_EXCEPTION, "Remote exception while starting purchase flow");
			} catch (IntentSender.SendIntentException e) {
				failure = new IabResult(IABHELPER_SEND_INTENT_FAILED, "Failed to send intent");
			}
			// Clears a listener that was set just before a SendIntentException, so a later result
			// with this code is not taken for this purchase.
			purchaseListener = null;
			asyncInProgress = false;
			listener.onIabPurchaseFinished(failure, null);
		});
	}

	/**
	 * 購入画面の結果を処理する。待っている購入のリクエストコードでなければ false。
	 */
	public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
		// Returns false, leaving the result to the caller, when no purchase waits or the code
		// belongs to another request; for example, while a purchase launched with code 5 waits, a
		// result for code 1 is not claimed.
		if (purchaseListener == null || requestCode != purchaseRequestCode) return false;
		OnIabPurchaseFinishedListener listener = purchaseListener;
		purchaseListener = null;
		asyncInProgress = false;
		Purchase purchase = null;
		int response;
		// Any result code other than RESULT_OK, not only RESULT_CANCELED, is reported as a user
		// cancel.
		if (resultCode != Activity.RESULT_OK) {
			response = IABHELPER_USER_CANCELLED;
		} else if (data == null) {
			response = IABHELPER_BAD_RESPONSE;
		} else {
			// A missing RESPONSE_CODE extra counts as success, so the purchase data is then
			// checked.
			response = data.getIntExtra("RESPONSE_CODE", BILLING_RESPONSE_RESULT_OK);
			String json = data.getStringExtra("INAPP_PURCHASE_DATA");
			String signature = data.getStringExtra("INAPP_DATA_SIGNATURE");
			if (response == BILLING_RESPONSE_RESULT_OK) {
				try {
					// A missing JSON or signature makes verify return false, so the result is the
					// verification-failed code rather than an exception.
					if (verify(json, signature)) purchase = new Purchase(json);
					else response = IABHELPER_VERIFICATION_FAILED;
				} catch (JSONException e) {
					response = IABHELPER_BAD_RESPONSE;
				}
			}
		}
		logDebug("購入結果: " + response);
		listener.onIabPurchaseFinished(new IabResult(response, "Purchase result"), purchase);
		return true;
	}

	/**
	 * 購入アイテムを消費する。
	 */
	public void consumeAsync(final Purchase purchase, final OnConsumeFinishedListener listener) {
		startAsync("consume");
		handler.post(() -> {
			if (disposed) return;
			int response;
			try {
				// Play's response code is passed to the listener unchanged, wrapped with the SKU.
				response = service.consumePurchase(API_VERSION, context.getPackageName(), purchase.getToken());
			} catch (RemoteException e) {
				response = IABHELPER_REMOTE_EXCEPTION;
			}
			asyncInProgress = false;
			listener.onConsumeFinished(purchase, new IabResult(response, "Consume " + purchase.getSku()));
		});
	}

	/**
	 * 購入データの署名(SHA1withRSA)をアプリの公開鍵で確かめる。鍵も署名も Base64。
	 */
	private boolean verify(String data, String signature) {
		// Rebuilds the key on every call. Any exception, such as a key or signature that is not
		// valid Base64 or a null argument, is logged and counts as a failed check.
		try {
			Signature s = Signature.getInstance("SHA1withRSA");
			s.initVerify(KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(Base64.decode(publicKey, Base64.DEFAULT))));
			s.update(data.getBytes(StandardCharsets.UTF_8));
			return s.verify(Base64.decode(signature, Base64.DEFAULT));
		} catch (Exception e) {
			logDebug("署名を確認できない: " + e);
			return false;
		}
	}
}
