/*
 * Parses the purchase JSON once, keeping the raw text for toString plus productId and
 * purchaseToken. A missing field becomes an empty string through optString, while text that is not
 * a JSON object throws JSONException.
 */
package jp.galvino.billing.util;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 購入情報。Google Play が返す購入データ(JSON)から作る。署名は作る前に IabHelper が確かめる。
 */
public class Purchase {
	private final String json;
	private final String sku;
	private final String token;

	public Purchase(String json) throws JSONException {
		JSONObject o = new JSONObject(json);
		this.json = json;
		sku = o.optString("productId");
		token = o.optString("purchaseToken");
	}

	public String getSku() {
		return sku;
	}

	String getToken() {
		return token;
	}

	@Override
	public String toString() {
		return "Purchase: " + json;
	}
}
