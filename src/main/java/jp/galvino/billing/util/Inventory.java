/*
 * Maps each SKU to its purchase in insertion order; a later purchase with the same SKU replaces
 * the earlier one but keeps its position, and getAllPurchases returns a fresh copy.
 */
package jp.galvino.billing.util;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * 保有している購入アイテム(Google Play の返した順)。
 */
public class Inventory {
	private final Map<String, Purchase> purchases = new LinkedHashMap<>();

	public List<Purchase> getAllPurchases() {
		return new ArrayList<>(purchases.values());
	}

	public Purchase getPurchase(String sku) {
		return purchases.get(sku);
	}

	public void addPurchase(Purchase p) {
		purchases.put(p.getSku(), p);
	}
}
