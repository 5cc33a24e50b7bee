package jp.galvino.billing;

import jp.galvino.billing.util.IabHelper;
import jp.galvino.billing.util.IabResult;
import jp.galvino.billing.util.Purchase;

final class ConsumeFinishedListener implements IabHelper.OnConsumeFinishedListener {
	//消費完了時のリスナー

	private BillingUnityInterface m;

	ConsumeFinishedListener(BillingUnityInterface m) {
		this.m = m;
	}
	
	@Override
	public final void onConsumeFinished(Purchase purchase, IabResult result) {
		m.logDebug("消費終了. Purchase: " + purchase + ", result: " + result);
		//消費完了状況をUnityに通知
		String sku = m.currentSku;
		if(purchase != null) sku = purchase.getSku();

		if (result.isSuccess()) {
			m.sendToUnity(m.consumeSuccessResult, sku);
		} else {
			m.sendToUnity(m.consumeFailedResult, sku);
		}
		// Starting one queued consume per completion keeps at most one consume in flight, and they
		// run in queue order.
		if (m.pendingPurchases.size() > 0) {
			m.consumePurchase((Purchase)m.pendingPurchases.get(0));
			m.pendingPurchases.remove(0);
		}
	}
}
