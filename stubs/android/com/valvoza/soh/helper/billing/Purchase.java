// Stand-in for the in-app billing helper's purchase record (com.valvoza.soh.helper.billing.Purchase):
// the SKU of an owned item. The stand-in never makes one; only test code does.
package com.valvoza.soh.helper.billing;

public class Purchase {

	private final String sku;

	public Purchase(String sku) {
		this.sku = sku;
	}

	public String getSku() {
		return sku;
	}

	@Override
	public String toString() {
		return "PurchaseInfo: sku " + sku;
	}
}
