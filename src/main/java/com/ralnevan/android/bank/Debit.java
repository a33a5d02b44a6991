package com.ralnevan.android.bank;

import com.ralnevan.android.Error;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The types of the coin debit (item purchase) API that jp.debit.DebitRequests runs: the item
 * lines, the server's transaction and the callbacks.
 */
public final class Debit {

	/**
	 * One line of a purchase: an item and how many of it.
	 */
	public static class BillingItem {
		private ItemData item;
		private int quantity;

		public ItemData getItem() {
			return item;
		}

		public void setItem(ItemData item) {
			this.item = item;
		}

		public int getQuantity() {
			return quantity;
		}

		public void setQuantity(int quantity) {
			this.quantity = quantity;
		}

		@Override
		public String toString() {
			return "BillingItem{item=" + item + ", quantity=" + quantity + "}";
		}
	}

	/**
	 * A bankdebit transaction as the server returns it:
	 * {id, state, comment, items:[{item:{id, price, name}, quantity}]}.
	 */
	public static class Transaction {
		private String id;
		private String state;
		private String comment;
		/**
		 * Starts empty and is never reassigned, so getItems never returns null.
		 */
		private List<BillingItem> items = new ArrayList<BillingItem>();

		public static Transaction createFromJson(JSONObject json) {
			Transaction transaction = new Transaction();
			// A null JSON gives an empty transaction, with null fields and no items, rather than
			// null.
			if (json == null) {
				return transaction;
			}
			// isNull is true for both a missing key and JSON null, so either leaves the field
			// null.
			transaction.id = json.isNull("id") ? null : json.optString("id");
			transaction.state = json.isNull("state") ? null : json.optString("state");
			transaction.comment = json.isNull("comment") ? null : json.optString("comment");
			JSONArray items = json.optJSONArray("items");
			if (items != null) {
				for (int i = 0; i < items.length(); i++) {
					JSONObject line = items.optJSONObject(i);
					// Entries that are not objects are skipped, so the items may be fewer than the
					// JSON array.
					if (line == null) {
						continue;
					}
					BillingItem bi = new BillingItem();
					bi.setItem(ItemData.createFromJson(line.optJSONObject("item")));
					// A missing quantity reads as 0.
					bi.setQuantity(line.optInt("quantity"));
					transaction.items.add(bi);
				}
			}
			return transaction;
		}

		public String getState() {
			return state;
		}

		/**
		 * Returns the live list, so changes made by the caller show in this transaction.
		 */
		public List<BillingItem> getItems() {
			return items;
		}

		@Override
		public String toString() {
			return "Transaction{id=" + id + ", state=" + state + ", comment=" + comment + ", items=" + items + "}";
		}
	}

	public interface OnProcessTransactionComplete {
		void onSuccess(Transaction transaction);

		void onError(Error error);
	}

	public interface OnProcessTransactionWithDialogComplete {
		void onSuccess(Transaction transaction);

		void onError(Error error);

		void onCancel();
	}

	private Debit() {
	}
}
