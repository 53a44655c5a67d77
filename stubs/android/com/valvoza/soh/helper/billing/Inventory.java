// Stand-in for the in-app billing helper's inventory (com.valvoza.soh.helper.billing.Inventory): the
// purchases the user owns, by SKU. Here it is always empty.
package com.valvoza.soh.helper.billing;

import java.util.HashMap;
import java.util.Map;

public class Inventory {

	private final Map<String, Purchase> purchases = new HashMap<String, Purchase>();

	Inventory() {
	}

	/** The purchase of this SKU, or null when it is not owned. */
	public Purchase getPurchase(String sku) {
		return purchases.get(sku);
	}

	void addPurchase(Purchase purchase) {
		purchases.put(purchase.getSku(), purchase);
	}
}
