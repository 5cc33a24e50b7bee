/*
 * Reports each finished consume to Unity with its sku, then issues the next queued one, so queued
 * purchases are consumed one at a time in queue order.
 */
package jp.galvino.billing;

import jp.galvino.billing.util.IabHelper;
import jp.galvino.billing.util.IabResult;
import jp.galvino.billing.util.Purchase;

final class ConsumeFinishedListener implements IabHelper.OnConsumeFinishedListener {
	//消費完了時のリスナー

	private BillingUnityInterface billing;

	ConsumeFinishedListener(BillingUnityInterface billing) {
		this.billing = billing;
	}
	
	@Override
	public final void onConsumeFinished(Purchase purchase, IabResult result) {
		billing.logDebug("消費終了. Purchase: " + purchase + ", result: " + result);
		//消費完了状況をUnityに通知
		String sku = billing.currentSku;
		if(purchase != null) sku = purchase.getSku();

		if (result.isSuccess()) {
			billing.sendToUnity(billing.consumeSuccessResult, sku);
		} else {
			billing.sendToUnity(billing.consumeFailedResult, sku);
		}
		if (billing.pendingPurchases.size() > 0) {
			// Read, issued, then removed: with [A, B], if issuing A throws it is reinserted to
			// give [A, A, B], and remove(0) leaves [A, B].
			billing.consumePurchase((Purchase)billing.pendingPurchases.get(0));
			billing.pendingPurchases.remove(0);
		}
	}
}
