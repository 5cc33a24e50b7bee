package jp.galvino.billing;

import android.util.Log;

import jp.galvino.billing.util.IabHelper;
import jp.galvino.billing.util.IabResult;
import jp.galvino.billing.util.Purchase;

final class PurchaseFinishedListener implements IabHelper.OnIabPurchaseFinishedListener {
    private BillingUnityInterface m;
    
    PurchaseFinishedListener(BillingUnityInterface m) {
    	this.m = m;
    }
    
    @Override
    public final void onIabPurchaseFinished(IabResult result, Purchase purchase) {
        m.logDebug("購入完了: " + result + ", purchase: " + purchase );
        // Prefers the SKU of the returned Purchase. Without one, it uses the SKU saved when the
        // purchase flow was issued.
        String sku = m.currentSku;
		if(purchase != null) sku = purchase.getSku();
        // Each failure sends exactly one token carrying the SKU, then returns.
        if (result.isFailure()) {
        	if(m.debugLogging) Log.w(BillingUnityInterface.logTag,"購入エラー: " + result );
        	if(result.getResponse() == -1005) {
        		//キャンセル
        		m.sendToUnity(m.purchaseCanceledResult,sku);
        	}
        	else
        	if(result.getResponse() == 7) {
        		//already owned
        		//最後の購入待ちをキャンセル
        		m.helper.handleActivityResult(0, 0, null);
        		m.logDebug("↑ already owned 戻ってきて、asyncが戻らないのでこちらから解除する。");
        		m.sendToUnity(m.purchaseAlreadyOwnedResult,sku);
        	}
        	else {
	        	m.sendToUnity(m.purchaseFailedResult,sku);
        	}
            return;
        }
        else {
        	m.logDebug("購入成功");
        	Boolean consumable = false;
        	// A consumable purchase gets no purchase-success token. Unity learns of it only from
        	// the consume result.
        	if(m.consumableTypes.containsKey(sku)) {
        		consumable = (Boolean)m.consumableTypes.get(sku);
        	}
        	if(consumable == false) {
	        	m.sendToUnity(m.purchaseSuccessResult,sku);
	        }
	        else {
	        	 // This branch dereferences purchase, so a successful result must carry a
	        	 // Purchase.
	        	 m.logDebug("[" + purchase.getSku() + "]を消費する");
	        	 m.consumePurchase(purchase);
	        }
        }
        	
    }
}
