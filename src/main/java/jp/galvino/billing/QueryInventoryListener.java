package jp.galvino.billing;

import android.util.Log;

import jp.galvino.billing.util.IabHelper;
import jp.galvino.billing.util.IabResult;
import jp.galvino.billing.util.Inventory;
import jp.galvino.billing.util.Purchase;

final class QueryInventoryListener implements IabHelper.QueryInventoryFinishedListener {

	private BillingUnityInterface m;
	
	QueryInventoryListener(BillingUnityInterface m) {
		this.m = m;
	}

	@Override
	public final void onQueryInventoryFinished(IabResult result, Inventory inventory) {
		
		m.logDebug("アイテム照会終了");
		// On failure only the failure token is sent, with no argument, and no END token follows.
		if (result.isFailure()) {
			if(m.debugLogging) Log.w(BillingUnityInterface.logTag,"アイテム照会失敗 " + result );
			m.sendToUnity(m.inventoryFailedResult);
			return;
		}

		m.logDebug("アイテム照会成功");
		
		// Consumables are consumed one at a time. The first starts now; the rest wait in
		// pendingPurchases for ConsumeFinishedListener. SKUs never passed to addItemType count as
		// non-consumable.
		Boolean firstConsumable = true;
		//保有しているアイテムを送信
		for(Purchase p: inventory.getAllPurchases()) {
			String sku = p.getSku();
			Boolean consumable = false;
        	if(m.consumableTypes.containsKey(sku)) {
        		consumable = (Boolean)m.consumableTypes.get(sku);
        	}
        	if(consumable == false) {
        		//消費アイテム以外
	        	m.sendToUnity(m.inventorySuccessResult,sku);
	        }
	        else {
	        	m.logDebug("["+sku+"]を消費する");
	        	if(firstConsumable == true) {
	        		//最初のアイテムはすぐ消費する
	        		m.consumePurchase(inventory.getPurchase(sku));
	        		firstConsumable = false;
	        	}
	        	else {
	        		//二番目以降のアイテムは貯めて、消費完了の際に消費する。
	        		m.pendingPurchases.add(inventory.getPurchase(sku));
	        	}
	        }
		}
		// Sent once every owned item has been handled. Consumes started here may finish after it.
		m.sendToUnity(m.inventoryEndResult,"");
		
	}
}
