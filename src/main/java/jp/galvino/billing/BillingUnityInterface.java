/*
 * Bridges Unity and an in-app billing helper. Unity calls the public methods of the one static
 * instance, and every result goes back as a text message to a named Unity object. startSetup
 * builds the helper, and the setup listener queries inventory once setup succeeds. Purchases and
 * consumes are issued with listener objects that read and change this instance's fields:
 * currentSku for the item in flight, pendingPurchases for queued consumes, and consumableTypes to
 * decide what gets consumed. Outgoing messages are posted to a Handler bound to the thread that
 * called init.
 */
package jp.galvino.billing;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import jp.galvino.billing.util.IabHelper;
import jp.galvino.billing.util.Purchase;

public class BillingUnityInterface {

	/**
	 * Posts rather than sends at once, so delivery happens later on the handler's thread; args
	 * become the comma-joined payload after the message type.
	 */
	void sendToUnity(String messageType, String... args) {
		mainHandler.post(new UnityCallback(this,args,messageType));
	}
	
	/**
	 * Null until setSenderUnityName runs; UnityCallback reads it only when a posted message is
	 * delivered.
	 */
	String unityObject;

	/**
	 * Default message-type prefixes; setupResponse replaces every one of them, including the two
	 * private ones below.
	 */
	String supportNotResult = "SUPPORT_NOT";
	String supportOkResult = "SUPPORT_OK";
	String inventoryFailedResult = "FAILED_INVENTORY";
	String inventorySuccessResult = "SUCCESS_INVENTORY";
	String inventoryEndResult = "END_INVENTORY";
	String purchaseFailedResult = "PURCHASE_FAILED";
	String purchaseSuccessResult = "PURCHASE_SUCCESS";
	String purchaseCanceledResult = "RESULT_PURCHASE_USER_CANCELED";
	String purchaseAlreadyOwnedResult = "RESULT_PURCHASE_ALREADY_OWNED";
	String consumeSuccessResult = "CONSUME_SUCCESS";
	String consumeFailedResult = "CONSUME_FAILED";
	private String asyncFailedResult = "ASYNC_OPERATION_FAILED";
	private String getAccountResult = "GET_ACCOUNT";

	/**
	 * Each call replaces currentInstance with a fresh object whose helper, queue and settings
	 * start empty.
	 */
	public static void init(Context c, Activity a) {
		currentInstance = new BillingUnityInterface(c, a);
	}

	public static BillingUnityInterface currentInstance;
	

	/**
	 * IABライブラリヘルパー
	 */
	IabHelper helper;
	
	/**
	 * Unityから指定されたsku->消費アイテムであることの辞書
	 * 
	 */
	Map consumableTypes = new HashMap();
	
	/**
	 * 消費待ちの購入アイテムリスト
	 */
	ArrayList pendingPurchases = new ArrayList();	
	
	/**
	 * 購入・消費処理中アイテムID \n
	 * 処理の発行時に保存し、発行時エラーの場合は元に戻す。 \n
	 */
	String currentSku = "";
	
	/**
	 * デバッグ出力するかどうか
	 */
	boolean debugLogging = false;
	
	/**
	 * ログをするときのタグ
	 */
	static String logTag = "Unity";
	
	private Context context;

	/**
	 * コンストラクタ
	 */
	private BillingUnityInterface(Context c, Activity a) {
		context = c;
		activity = a;
	}

	/**
	 * One listener of each kind per instance, reused for every setup, query, purchase and consume.
	 */
	private IabHelper.QueryInventoryFinishedListener inventoryListener = new QueryInventoryListener(this);
	private IabHelper.OnIabPurchaseFinishedListener purchaseListener = new PurchaseFinishedListener(this);
	private IabHelper.OnConsumeFinishedListener consumeListener = new ConsumeFinishedListener(this);
	
	/**
	 * new Handler() binds to the Looper of the constructing thread, so init must run on a thread
	 * that has one.
	 */
	private Handler mainHandler = new Handler();
	
	private Activity activity;


	/**
	 * アクティビティの結果をヘルパーに渡す。
	 */
	public final Boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
		// Without a helper (before startSetup or after dispose), the result counts as unhandled
		// and the activity passes it to its superclass.
		if (this.helper != null) {
			return	this.helper.handleActivityResult(requestCode, resultCode, data);
		}
		return false;
	}
	
	final void queryInventory() {
		try {
			// Any exception while issuing, including a null helper, is reported to Unity as an
			// async failure and does not propagate.
			helper.queryInventoryAsync(false,inventoryListener);
		}
		catch(Exception e) {
			logDebug("インベントリ問い合わせ発行時エラー" + e.toString());
			sendToUnity(asyncFailedResult, "");
		}
	}

	public final void logDebug(String msg) {
		if(debugLogging) Log.d(logTag,msg);
	}


	/**
	 * currentSku is set before issuing so the listener can name the item when it gets no Purchase.
	 * It is restored if issuing throws, and p goes back to the head of pendingPurchases, to be consumed
	 * when the next consume finishes.
	 */
	final void consumePurchase(Purchase p) {
		String bkup = currentSku;
		//IABを消費する。
		try {
			currentSku = p.getSku();
			helper.consumeAsync(p, consumeListener);
		}
		catch(Exception e) {
			//例外が出た場合はUnityに非同期処理の失敗を通知する
			logDebug("消費発行時エラー" + e.toString());
			currentSku = bkup;		
			pendingPurchases.add(0, p);
			sendToUnity(asyncFailedResult, "");
		}
	}

	/**
	 * 消費可能アイテムを設定する。 \n
	 * (既に登録されているSKUは無視される)
	 * 
	 * @param sku アイテムのSKU
	 * @param consumable 消費可能ならtrue
	 */
	public void addItemType(String sku, boolean consumable) {
		// The first registration wins: a later call for the same sku is ignored, even if its flag
		// differs.
		if(consumableTypes.containsKey(sku) == false) {
			consumableTypes.put(sku,consumable);
		}
	}

	/**
	 * ヘルパーを解放する。
	 */
	public void dispose() {
		try {
			if (this.helper != null) {
				//Helper!=nullの場合は開放
				this.helper.dispose();
			}
		} catch (Exception e) {
			//例外が出た場合はUnityに非同期処理の失敗を通知する
			logDebug("Dispose 発行時エラー" + e.toString());
			sendToUnity(asyncFailedResult, "");
		}
		// Cleared even when dispose threw, so the next startSetup always builds a new helper.
		helper = null;

	}
	
	public void getAccount() {
		 // Only accounts of type com.google are sent, by name; with none, the payload after the
		 // type is empty.
		 Account[] accounts = AccountManager.get(activity)
				 .getAccountsByType("com.google");
		 String[] results = new String[accounts.length];
		 for(int i = 0; i < accounts.length; i++) {
			 results[i] =  accounts[i].name;
		 }
		 sendToUnity(getAccountResult, results);
	}

	/**
	 * 購入する。
	 * @param sku アイテムを選択する
	 */
	public void purchase(String sku) {
		//IABを購入する。
		String bkup = currentSku;
		try {
			// Set before launching so the purchase listener can name the item when it gets no
			// Purchase; restored below if launching throws.
			currentSku = sku;
			helper.launchPurchaseFlow(activity, sku, 10001, purchaseListener);
		} catch (Exception e) {
			logDebug("購入発行時エラー" + e.toString());
			currentSku = bkup;
			sendToUnity(asyncFailedResult, "");
		}
	}

	/**
	 * 送信先を設定する
	 * @param name Unity上のGameObject名
	 * @param debugLog デバッグログ出力するなら　true
	 * @param tag デバッグログタグ
	 */
	public void setSenderUnityName(String name, boolean debugLog, String tag) {
		// Must run before any message is delivered, since delivery targets whatever unityObject
		// holds at that moment.
		unityObject = name;
		debugLogging = debugLog;
		// logTag is static, so this also changes the tag the listeners use for their warnings.
		logTag = tag;
	}

	/**
	 * 結果に対する返信文字列を設定する。
	 */
	public void setupResponse( String supportNot, String supportOk, String inventoryFail, String inventorySuccess, String inventoryEnd, String purchaseFail, String purchaseSuccess, String purchaseCanceled, String purchaseAlreadyOwned, String consumeSuccess, String consumeFailed, String asyncFailed, String getAccount) {
		// Arguments map one-to-one onto the prefixes in this order; passing them in another order
		// swaps message types with no error.
		supportNotResult = supportNot;
		supportOkResult = supportOk;
		inventoryFailedResult = inventoryFail;
		inventorySuccessResult = inventorySuccess;
		inventoryEndResult = inventoryEnd;
		purchaseFailedResult = purchaseFail;
		purchaseSuccessResult = purchaseSuccess;
		purchaseCanceledResult = purchaseCanceled;
		purchaseAlreadyOwnedResult = purchaseAlreadyOwned;
		consumeSuccessResult = consumeSuccess;
		consumeFailedResult = consumeFailed;
		asyncFailedResult = asyncFailed;
		getAccountResult = getAccount;
	}

	/**
	 * 初期化して、支払いのセットアップを開始する。 <br>
	 * セットアップ成功後、インベントリを照会する。
	 * @param base64PublicKey アプリの公開鍵
	 */
	public void startSetup(String base64PublicKey) {
		
		// A previous helper is disposed first, so a repeated setup always starts from a fresh
		// helper.
		if(helper != null) {
			//開放する
			dispose();
		}
		//helper作成
		helper = new IabHelper(context, base64PublicKey);
		helper.enableDebugLogging(debugLogging,logTag);
		// This string is built even when logging is off, so a key shorter than ten characters
		// throws from substring here, before the try below.
		logDebug("startSetup(" + unityObject + ", " + base64PublicKey.substring(0,10)+ "..., " + debugLogging + ", " + logTag + ")");
		logDebug("セットアップ開始");
		try {
			// The outcome arrives in SetupFinishedListener, which queries inventory only on
			// success.
			helper.startSetup(new SetupFinishedListener(this));
		}
		catch(Exception e) {
			//例外が出た場合はUnityに非同期処理の失敗を通知する
			logDebug("セットアップ発行時エラー" + e.toString());
			sendToUnity(asyncFailedResult, "");
		}

	}

}
