// Stand-in for Google Play's billing service, which is not rebuilt here. It answers unpaid: it keeps
// a ledger of owned purchases (SKU to purchase token), empty unless a test fills it, and signs
// nothing, since it has no key. Play's purchase screen is not rebuilt either: its answer reaches
// the activity from the host.
package com.android.vending.billing;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class InAppBillingService extends IInAppBillingService.Stub {
	public final Map<String, String> owned = new LinkedHashMap<>();
	private final Context context;

	public InAppBillingService(Context context) {
		this.context = context;
	}

	@Override
	public int isBillingSupported(int apiVersion, String packageName, String type) {
		return "inapp".equals(type) ? 0 : 3;
	}

	@Override
	public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
		Bundle b = new Bundle();
		b.putInt("RESPONSE_CODE", owned.containsKey(sku) ? 7 : 0);
		if (!owned.containsKey(sku)) {
			Intent screen = new Intent("com.android.vending.billing.PURCHASE").putExtra("productId", sku);
			b.putParcelable("BUY_INTENT", PendingIntent.getActivity(context, 0, screen, PendingIntent.FLAG_IMMUTABLE));
		}
		return b;
	}

	@Override
	public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
		ArrayList<String> data = new ArrayList<>();
		ArrayList<String> signatures = new ArrayList<>();
		for (Map.Entry<String, String> e : owned.entrySet()) {
			try {
				data.add(new JSONObject().put("packageName", packageName).put("productId", e.getKey())
						.put("purchaseToken", e.getValue()).toString());
			} catch (JSONException x) {
				throw new IllegalStateException(x);
			}
			// Every signature is empty, where Play signs each entry, so IabHelper's verify rejects
			// every owned item here.
			signatures.add("");
		}
		Bundle b = new Bundle();
		b.putInt("RESPONSE_CODE", 0);
		b.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
		b.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
		return b;
	}

	@Override
	public int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
		return owned.values().remove(purchaseToken) ? 0 : 8;
	}
}
