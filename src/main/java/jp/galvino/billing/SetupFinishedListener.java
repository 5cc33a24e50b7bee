/*
 * Reports the outcome of helper setup to Unity. Only a success goes on to query inventory, and
 * that query's messages follow the support message.
 */
package jp.galvino.billing;

import android.util.Log;

import jp.galvino.billing.util.IabHelper;
import jp.galvino.billing.util.IabResult;

final class SetupFinishedListener implements IabHelper.OnIabSetupFinishedListener {
	
	SetupFinishedListener(BillingUnityInterface billing) {
		this.billing = billing;
	}
	
	private BillingUnityInterface billing;
	
	@Override
	public final void onIabSetupFinished(IabResult result)
	{
		billing.logDebug("セットアップ完了レスポンス");
		if(!result.isSuccess()) {
			if(billing.debugLogging) Log.w(BillingUnityInterface.logTag,"支払いセットアップに失敗 " + result );
			// No inventory query follows a failed setup.
			billing.sendToUnity(billing.supportNotResult);
		}
		else {
			billing.sendToUnity(billing.supportOkResult);
			billing.logDebug("セットアップ成功 ");
            billing.queryInventory();
		}
	}
}
