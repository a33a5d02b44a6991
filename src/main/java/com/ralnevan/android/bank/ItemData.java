package com.ralnevan.android.bank;

import org.json.JSONObject;

/**
 * An item of the app's bank inventory, as bankinventory.get and the items of a bankdebit
 * transaction give it: id, price in coins and name.
 */
public class ItemData {
	private String id;
	private int price;
	private String name;

	/**
	 * Reads the fields that are present; a missing id or name stays null and a missing price 0.
	 */
	public static ItemData createFromJson(JSONObject json) {
		ItemData item = new ItemData();
		// A null JSON gives an item with null id and name and price 0, not null.
		if (json != null) {
			item.id = json.isNull("id") ? null : json.optString("id");
			// A missing or unreadable price reads as 0, the same as a free item.
			item.price = json.optInt("price");
			item.name = json.isNull("name") ? null : json.optString("name");
		}
		return item;
	}

	public String getId() {
		return id;
	}

	public int getPrice() {
		return price;
	}

	public String getName() {
		return name;
	}

	@Override
	public String toString() {
		return "ItemData{id=" + id + ", price=" + price + ", name=" + name + "}";
	}
}
