/*
 * Sends Unity one message for each owned item that is not consumable, then an end marker. Owned
 * consumable items are consumed instead of reported. The first is issued at once and the rest are
 * queued for ConsumeFinishedListener to issue in turn. A failed query sends only the failure
 * message, with no end marker.
 */
package jp.galvino.billing;

import android.util.Log;

import jp.galvino.billing.util.IabHelper;
import jp.galvino.billing.util.IabResult;
import jp.galvino.billing.util.Inventory;
import jp.galvino.billing.util.Purchase;

final class QueryInventoryListener implements IabHelper.QueryInventoryFinishedListener {

	private BillingUnityInterface billing;
	
	QueryInventoryListener(BillingUnityInterface billing) {
		this.billing = billing;
	}

	@Override
	public final void onQueryInventoryFinished(IabResult result, Inventory inventory) {
		
		billing.logDebug("アイテム照会終了");
		if (result.isFailure()) {
			if(billing.debugLogging) Log.w(BillingUnityInterface.logTag,"アイテム照会失敗 " + result );
			billing.sendToUnity(billing.inventoryFailedResult);
			return;
		}

		billing.logDebug("アイテム照会成功");
		
		Boolean firstConsumable = true;
		//保有しているアイテムを送信
		for(Purchase p: inventory.getAllPurchases()) {
			String sku = p.getSku();
			Boolean consumable = false;
        	if(billing.consumableTypes.containsKey(sku)) {
        		consumable = (Boolean)billing.consumableTypes.get(sku);
        	}
        	if(consumable == false) {
        		//消費アイテム以外
	        	billing.sendToUnity(billing.inventorySuccessResult,sku);
	        }
	        else {
	        	billing.logDebug("["+sku+"]を消費する");
	        	// Example: owned consumables A, B and C give consumeAsync(A) now and append B and
	        	// C to pendingPurchases behind anything already queued.
	        	if(firstConsumable == true) {
	        		//最初のアイテムはすぐ消費する
	        		billing.consumePurchase(inventory.getPurchase(sku));
	        		firstConsumable = false;
	        	}
	        	else {
	        		//二番目以降のアイテムは貯めて、消費完了の際に消費する。
	        		billing.pendingPurchases.add(inventory.getPurchase(sku));
	        	}
	        }
		}
		// Sent once the loop has only issued the consumes, so consume results are not guaranteed
		// to come before it.
		billing.sendToUnity(billing.inventoryEndResult,"");
		
	}
}
