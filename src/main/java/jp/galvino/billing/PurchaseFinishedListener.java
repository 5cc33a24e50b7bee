/*
 * Turns a finished purchase flow into a Unity message. Failures are split into user-cancelled,
 * already-owned and other failures. A success is reported directly, unless its sku was registered
 * as consumable; then it is consumed at once, and the consume listener reports the result instead
 * of this one.
 */
package jp.galvino.billing;

import android.util.Log;

import jp.galvino.billing.util.IabHelper;
import jp.galvino.billing.util.IabResult;
import jp.galvino.billing.util.Purchase;

final class PurchaseFinishedListener implements IabHelper.OnIabPurchaseFinishedListener {
    private BillingUnityInterface billing;
    
    PurchaseFinishedListener(BillingUnityInterface billing) {
    	this.billing = billing;
    }
    
    @Override
    public final void onIabPurchaseFinished(IabResult result, Purchase purchase) {
        billing.logDebug("購入完了: " + result + ", purchase: " + purchase );
        // Falls back to the sku saved by purchase() when no Purchase is passed.
        String sku = billing.currentSku;
		if(purchase != null) sku = purchase.getSku();
        if (result.isFailure()) {
        	if(billing.debugLogging) Log.w(BillingUnityInterface.logTag,"購入エラー: " + result );
        	if(result.getResponse() == IabHelper.IABHELPER_USER_CANCELLED) {
        		//キャンセル
        		billing.sendToUnity(billing.purchaseCanceledResult,sku);
        	}
        	else
        	if(result.getResponse() == 7) {
        		//already owned
        		//最後の購入待ちをキャンセル
        		billing.helper.handleActivityResult(0, 0, null);
        		billing.logDebug("↑ already owned 戻ってきて、asyncが戻らないのでこちらから解除する。");
        		billing.sendToUnity(billing.purchaseAlreadyOwnedResult,sku);
        	}
        	else {
	        	billing.sendToUnity(billing.purchaseFailedResult,sku);
        	}
            return;
        }
        else {
        	billing.logDebug("購入成功");
        	// Skus never passed to addItemType count as not consumable.
        	Boolean consumable = false;
        	if(billing.consumableTypes.containsKey(sku)) {
        		consumable = (Boolean)billing.consumableTypes.get(sku);
        	}
        	if(consumable == false) {
	        	billing.sendToUnity(billing.purchaseSuccessResult,sku);
	        }
	        else {
	        	 billing.logDebug("[" + purchase.getSku() + "]を消費する");
	        	 billing.consumePurchase(purchase);
	        }
        }
        	
    }
}
