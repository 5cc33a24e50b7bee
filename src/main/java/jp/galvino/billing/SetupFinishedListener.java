package jp.galvino.billing;

import android.util.Log;

import jp.galvino.billing.util.IabHelper;
import jp.galvino.billing.util.IabResult;

final class SetupFinishedListener implements IabHelper.OnIabSetupFinishedListener {
	
	SetupFinishedListener(BillingUnityInterface m) {
		this.m = m;
	}
	
	private BillingUnityInterface m;
	
	@Override
	public final void onIabSetupFinished(IabResult result)
	{
		m.logDebug("セットアップ完了レスポンス");
		// Inventory is queried only after a successful setup. On failure Unity gets the
		// not-supported token and nothing follows.
		if(!result.isSuccess()) {
			if(m.debugLogging) Log.w(BillingUnityInterface.logTag,"支払いセットアップに失敗 " + result );
			m.sendToUnity(m.supportNotResult);
		}
		else {
			m.sendToUnity(m.supportOkResult);
			m.logDebug("セットアップ成功 ");
            m.queryInventory();
		}
	}
}
