/*
 * Runs debit purchases as chains of JSON-RPC calls and dialogs, each step handing off to the next
 * from its response handler. purchaseItems checks the bank status, loads the item's inventory
 * record, reads the user's balance, asks for confirmation, then creates an authorized debit and
 * loads it back. startPurchase does the same for an existing transaction: it requires state "new"
 * and one item, then updates that transaction to authorized. Each flow keeps its state in one
 * ItemPurchase or TransactionPurchase object, whose constructor builds its handlers with a back
 * reference so every step shares the same item, quantity and caller callback. The other static
 * methods each send one bankdebit.get or bankdebit.update call.
 */
package com.ralnevan.android.jp.debit;

import com.ralnevan.android.AlertDialogManager;
import com.ralnevan.android.Error;
import com.ralnevan.android.bank.Debit;
import com.ralnevan.android.bank.Debit.BillingItem;
import com.ralnevan.android.bank.Debit.OnProcessTransactionComplete;
import com.ralnevan.android.bank.Debit.OnProcessTransactionWithDialogComplete;
import com.ralnevan.android.bank.Debit.Transaction;
import com.ralnevan.android.bank.ItemData;
import com.ralnevan.android.http.ApiResponseHandler;
import com.ralnevan.android.http.JsonRpcHttpClient;
import com.ralnevan.android.jp.BalanceFactory;
import com.ralnevan.android.jp.BalanceFactory.Balance;
import com.ralnevan.android.lang.SDKException;
import com.ralnevan.android.social.common.Service;
import com.ralnevan.android.utils.ErrorCode;
import com.ralnevan.android.utils.Logger;
import com.ralnevan.android.utils.RemoteApi;
import com.ralnevan.android.utils.StringResources;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Entry points for the debit (purchase) API. Each request reports its outcome to the caller's
 * callback exactly once per branch, through onSuccess, onError or onCancel. Local setup failures
 * are mapped before any request is sent: a JSONException becomes BAD_REQUEST and an SDKException
 * becomes RALNEVAN_NOT_INITIALIZED.
 */
public final class DebitRequests {
	/**
	 * Maps the reply of the state-changing bankdebit.update calls (cancel, close, reopen) onto
	 * OnProcessTransactionComplete. A reply body is parsed into a Transaction for onSuccess. A
	 * transport failure becomes NETWORK_UNAVAILABLE wrapping the throwable. A server-side error is
	 * passed through unchanged.
	 */
	protected static final class ProcessTransactionCallback extends ApiResponseHandler {
		protected Debit.OnProcessTransactionComplete callback;
		ProcessTransactionCallback(Debit.OnProcessTransactionComplete callback) {
			super(null);
			this.callback = callback;
		}
		
		@Override
		public final void onResponse(JSONObject response) {
			Logger.debug("JPDebit", "processTransaction - response from server:" + response);
			callback.onSuccess(Transaction.createFromJson(response));
		}

		@Override
		public final void onFailure(Throwable t, String error) {
			Logger.error("JPDebit", "processTransaction - request failure due to not connecting to the server: " + t.getMessage());
			callback.onError(new Error(ErrorCode.NETWORK_UNAVAILABLE, t));
		}

		@Override
		public final void onError(Error error, JSONObject result) {
			Logger.error("JPDebit", "processTransaction - request failure: " + error.getCode() + error.getDescription());
			callback.onError(error);
		}		
	}

	/**
	 * Same mapping as ProcessTransactionCallback, used by getTransaction so its logs name that
	 * call; both purchase flows reach it indirectly when they load a transaction.
	 */
	protected static final class GetTransactionCallback extends ApiResponseHandler {
		protected Debit.OnProcessTransactionComplete callback;
		GetTransactionCallback(Debit.OnProcessTransactionComplete callback) {
			super(null);
			this.callback = callback;
		}
		
		@Override
		public final void onResponse(JSONObject response) {
			Logger.debug("JPDebit", "getTransaction - response from server:" + response);
			callback.onSuccess(Transaction.createFromJson(response));
		}

		@Override
		public final void onFailure(Throwable t, String error) {
			Logger.error("JPDebit", "getTransaction - request failure due to not connecting to the server: " + t.getMessage());
			callback.onError(new Error(ErrorCode.NETWORK_UNAVAILABLE, t));
		}

		@Override
		public final void onError(Error error, JSONObject result) {
			Logger.error("JPDebit", "getTransaction - request failure: " + error.getCode() + error.getDescription());
			callback.onError(error);
		}		
	}	

	/**
	 * One-button alert with no listener, so closing it reports nothing; the balance callbacks send
	 * their 409 error to the caller right after showing it. If the dialog manager throws
	 * SDKException, only a warning is logged and the error is still sent.
	 */
	protected static final void showBalanceStateWarning() {
		String title = StringResources.getString("購入制限");
		String msg = StringResources.getString("購入制限のため購入する事ができません");
		String button_close = StringResources.getString("閉じる");
		try {
			AlertDialogManager.getInstance().showAlert(title, msg, button_close, null);
		}
		catch (SDKException e) {
			Logger.warn("JPDebit", "could not execute showBalanceStateWarning()", e);
		}
	}

	/**
	 * Two-button confirm dialog whose buttons go to the given listener; the body is two resource
	 * strings joined, the currency label followed by the shortfall message. Both balance callbacks
	 * pass their bank-UI listener here and then return without calling the caller.
	 */
	protected static final void showNotEnoughBalanceWarning(final AlertDialogManager.DialogListener listener) {
		String title = StringResources.getString("購入");
		String body = StringResources.getString("モバコイン");
		body += StringResources.getString("が足りないため購入する事ができません");
		String button_payment = StringResources.getString("購入ページへ");
		String button_close = StringResources.getString("閉じる");
		try {
			AlertDialogManager.getInstance().showConfirmDialog(title, body, button_payment, button_close, listener);
		}
		catch (SDKException e) {
			Logger.warn("JPDebit", "could not execute showNotEnoughBalanceWarning()", e);			
		}
	}
	
	/**
	 * Shared base for the handlers of the bankstatus.get request that starts both purchase flows;
	 * subclasses supply onResponse and route errors to their own purchase object.
	 */
	protected static abstract class BankStatusCallbackBase extends ApiResponseHandler {
		BankStatusCallbackBase() {
			super(null);
		}

		/**
		 * Treats a null response, a missing "enabled" key or a value that cannot be read as a
		 * boolean as disabled. For example, {"enabled":true} gives true, while {} or
		 * {"enabled":"maybe"} gives false. Any of the false cases ends the flow with the
		 * sales-stopped alert instead of an exception.
		 */
		protected static boolean isEnabled(JSONObject response) {
			boolean enabled = false;
			if (response != null && response.has("enabled")) {
				try {
					enabled = response.getBoolean("enabled");
				}
				catch (JSONException e) {
					Logger.warn("JPDebit", "cannot fetch \"enabled\" value as boolean value.", e);
				}
			}
			return enabled;
		}

		/**
		 * Shown only when the status is disabled; the alert has no listener, so the caller learns
		 * of the stop only through the 503 error sent next.
		 */
		protected static void showSalesStoppedWarning() {
			String title = StringResources.getString("販売停止");
			String msg = StringResources.getString("現在このゲームではアイテム販売を停止しております");
			String button_close = StringResources.getString("閉じる");		
			try {
				AlertDialogManager.getInstance().showAlert(title, msg, button_close, null);
			}
			catch (SDKException e) {
				Logger.warn("JPDebit", "Ralnevan is not initialized.", e);
			}
		}
	}
	
	/**
	 * State for one purchaseItems call; a new instance is made per call, so separate purchases
	 * never share item, quantity or comment. Control runs InventoryCallback, then
	 * ItemDataCallback, then ItemBalanceCallback, then a dialog listener, then
	 * CreateTransactionRequest, then ForwardingTransactionCallback. Each handler ends the flow by
	 * calling this object's callback.
	 */
	public static final class ItemPurchase {
		protected OnProcessTransactionWithDialogComplete callback;
		protected InventoryCallback inventoryCallback;
		protected ItemDataCallback itemDataCallback;
		protected ItemBalanceCallback balanceCallback;
		protected CreateTransactionListener confirmListener;
		protected ItemBankUiDialogListener dialogListener;
		protected CreateTransactionRequest createRequest;
		protected ForwardingTransactionCallback transactionCallback;
		
		/**
		 * Starts as the caller's BillingItem; ItemDataCallback replaces it with one built from the
		 * server's inventory data, so the price and name used later come from the server.
		 */
		protected BillingItem item;
		/**
		 * Copied from the caller's item before the inventory request, because the replacement item
		 * built from the reply gets its quantity only from this field.
		 */
		protected int quantity;
		/**
		 * Sent as-is in the created transaction. With org.json, a null comment removes the key, so
		 * the field is then absent from the request.
		 */
		protected String comment;
		
		ItemPurchase(OnProcessTransactionWithDialogComplete callback) {
			// Handlers are built eagerly and once, so the dialog listeners and request handlers
			// passed out later are always these same instances.
			this.callback = callback;
			
			this.inventoryCallback = new InventoryCallback(this);
			this.itemDataCallback = new ItemDataCallback(this);
			this.balanceCallback = new ItemBalanceCallback(this);
			this.confirmListener = new CreateTransactionListener(this);
			this.dialogListener = new ItemBankUiDialogListener(this);
			this.createRequest = new CreateTransactionRequest(this);
			this.transactionCallback = new ForwardingTransactionCallback(this);
		}
		
		public final OnProcessTransactionWithDialogComplete getCallback() {
			return callback;
		}

		public final InventoryCallback getInventoryCallback() {
			return inventoryCallback;
		}

		public final ItemDataCallback getItemCallback() {
			return itemDataCallback;
		}

		public final ItemBalanceCallback getBalanceCallback() {
			return balanceCallback;
		}

		public final CreateTransactionListener getConfirmListener() {
			return confirmListener;
		}

		public final ItemBankUiDialogListener getDialogListener() {
			return dialogListener;
		}

		public final ForwardingTransactionCallback getTransactionCallback() {
			return transactionCallback;
		}

		public final BillingItem getItem() {
			return item;
		}

		public final void setItem(BillingItem item) {
			this.item = item;
		}

		public final int getQuantity() {
			return quantity;
		}

		public final void setQuantity(int quantity) {
			this.quantity = quantity;
		}

		public final void setComment(String comment) {
			this.comment = comment;
		}
		
		/**
		 * Runs only after the user confirms. Builds
		 * {"transaction":{"items":[{"item":{"id":…},"quantity":…}],"comment":…,"state":"authorized"}}
		 * and calls bankdebit.create. Only the item id and quantity are sent, not the price. The
		 * reply goes to createRequest, which loads the new transaction by id.
		 */
		protected final void createTransaction() {
			try {
				JsonRpcHttpClient client = RemoteApi.getClient(false);
				JSONObject itemObject = new JSONObject();
				itemObject.put("id", item.getItem().getId());
				JSONObject bi = new JSONObject();
				bi.put("item", itemObject);
				// item here is the rebuilt BillingItem, carrying the quantity saved in
				// InventoryCallback.
				bi.put("quantity", item.getQuantity());
				JSONArray items = new JSONArray();
				items.put(bi);
				JSONObject transaction = new JSONObject();
				transaction.put("items", items);
				transaction.put("comment", comment);
				transaction.put("state", "authorized");
				JSONObject params = new JSONObject();
				params.put("transaction", transaction);
				client.callMethod("bankdebit.create", params, createRequest);
			} catch (JSONException e) {
				callback.onError(new Error(ErrorCode.BAD_REQUEST, e));
			} catch (SDKException e) {
				callback.onError(new Error(ErrorCode.RALNEVAN_NOT_INITIALIZED, e));
			}
		}
		
		/**
		 * First handler of the item flow, for the bankstatus.get reply. Its onError forwards to
		 * the caller's callback, which lets onResponse report local validation and setup failures
		 * by calling onError itself.
		 */
		public static final class InventoryCallback extends BankStatusCallbackBase {
			protected ItemPurchase purchase;

			InventoryCallback(ItemPurchase purchase) {
				this.purchase = purchase;
			}
			
			/**
			 * On success this validates the caller's item and then asks the inventory for id, price,
			 * image URL and name. The balance check later relies on that server price.
			 */
			@Override
			public final void onResponse(JSONObject response) {
				Logger.debug("JPDebit", "getBankStatus - response from server:" + response);
				boolean enabled = isEnabled(response);
				
				if (enabled) {
					BillingItem bi = purchase.getItem();
					// Invalid input is routed through onError with a null result, so it
					// reaches the caller as onError with COMMON_APIMETHOD_INVALID_ARGUMENT.
					if (bi == null) {
						onError(new Error(ErrorCode.COMMON_APIMETHOD_INVALID_ARGUMENT, new IllegalArgumentException("BillingItem is null.")), null);
						return;
					}
					if (bi.getItem() == null) {
						onError(new Error(ErrorCode.COMMON_APIMETHOD_INVALID_ARGUMENT, new IllegalArgumentException("BillingItem.ItemData is null.")), null);
						return;
					}

					try {
						JsonRpcHttpClient client = RemoteApi.getClient(false);
						JSONObject param = new JSONObject();
						param.put("itemId", bi.getItem().getId());
						JSONArray fields = new JSONArray();
						// Only these four fields are needed: id for the later create request,
						// price for the balance check, and name for the confirmation text.
						fields.put("id").put("price").put("imageUrl").put("name");
						param.put("fields", fields);
						// Saved before the call because ItemDataCallback replaces the item and
						// rebuilds it with this value. The quantity is not range-checked: zero
						// passes through, giving a total of 0 in the balance check.
						purchase.setQuantity(bi.getQuantity());
						client.callMethod("bankinventory.get", param, purchase.getItemCallback());
					} catch (JSONException e) {
						onError(new Error(ErrorCode.BAD_REQUEST, e), null);
					} catch (SDKException e) {
						onError(new Error(ErrorCode.RALNEVAN_NOT_INITIALIZED, e), null);
					}
				}
				else {
					// A disabled or unreadable status sends no further request: the alert is shown
					// and the flow ends with error 503.
					showSalesStoppedWarning();
					purchase.getCallback().onError(new Error(503, "service unavailable"));
				}
			}

			@Override
			public final void onFailure(Throwable t, String error) {
				Logger.error("JPDebit", "getBankStatus - request failure due to not connecting to the server: " + t.getMessage());
				purchase.getCallback().onError(new Error(ErrorCode.NETWORK_UNAVAILABLE, t));
			}

			@Override
			public final void onError(Error error, JSONObject result) {
				Logger.error("JPDebit", "getBankStatus - request failure: " + error.getCode() + error.getDescription());
				purchase.getCallback().onError(error);
			}
			
		} //Class InventoryCallback
		
		/**
		 * Second step: turns the inventory reply into a fresh BillingItem carrying the saved
		 * quantity, stores it on the purchase, then requests the balance with the result going to
		 * ItemBalanceCallback.
		 */
		public static final class ItemDataCallback extends ApiResponseHandler {
			protected ItemPurchase purchase;
			
			ItemDataCallback(ItemPurchase purchase) {
				super(null);
				this.purchase = purchase;
			}

			@Override
			public final void onResponse(JSONObject response) {
				Logger.debug("JPDebit", "getItem - response from server:" + response);
				BillingItem bi = new BillingItem();
				bi.setItem(ItemData.createFromJson(response));
				bi.setQuantity(purchase.getQuantity());
				purchase.setItem(bi);
				BalanceFactory.create(this).getBalance(purchase.getBalanceCallback());
			}
	
			@Override
			public final void onFailure(Throwable t, String error) {
				Logger.error("JPDebit", "getItem - request failure due to not connecting to the server: " + t.getMessage());
				purchase.getCallback().onError(new Error(ErrorCode.NETWORK_UNAVAILABLE, t));
			}
	
			@Override
			public final void onError(Error error, JSONObject result) {
				Logger.error("JPDebit", "getItem - request failure: " + error.getCode() + error.getDescription());
				purchase.getCallback().onError(error);
			}
		} //Class ItemDataCallback
		
		/**
		 * Third step: depending on the balance, the flow ends with a restriction error, shows the
		 * not-enough-balance dialog, or shows the purchase confirmation.
		 */
		public static final class ItemBalanceCallback implements BalanceFactory.OnGetBalanceComplete {
			protected ItemPurchase purchase;
			
			public ItemBalanceCallback(ItemPurchase purchase) {
				this.purchase = purchase;
			}
			
			@Override
			public final void onSuccess(Balance balance) {
				// Any state other than exactly "enabled" (case-sensitive) shows the restriction
				// alert and ends with error 409, before any price is compared.
				if (!balance.state.equals("enabled")) {
					showBalanceStateWarning();
					purchase.getCallback().onError(new Error(409, "User's balance is restricted"));
					return;
				}
				
				BillingItem bi = purchase.getItem();
				int itemPrice = bi.getItem().getPrice();
				int quantity = bi.getQuantity();
				// Price and quantity come from the server-built item and the saved quantity. For
				// example, price 120 and quantity 3 give 360. A balance of 300 is refused below,
				// while a balance of exactly 360 proceeds, since only a strictly smaller balance
				// is refused.
				int totalPriceOfAllItems = itemPrice * quantity;
				int balanceCoins = balance.balance;

				if (balanceCoins < totalPriceOfAllItems) {
					ItemBankUiDialogListener listener = purchase.getDialogListener();
					// The caller receives onCancel once, from the warning's close button or when
					// the bank UI opened from it is closed.
					showNotEnoughBalanceWarning(listener);
					return;
				}
				
				String title = StringResources.getString("アイテム購入確認");
				String body = StringResources.getString("モバコイン");
				// Arguments fill the item name, quantity, total, currency label, current balance
				// and label again. With the numbers above this is (name, 3, 360, label, 500,
				// label). The balance shown is the amount before the debit.
				String info = String.format(StringResources.getString("「%1$s」%2$d個を%3$d %4$sで購入します。\n現在の残高：%5$d %6$s"),
										bi.getItem().getName(), quantity, totalPriceOfAllItems, body, balanceCoins, body);
				String button_purchase = StringResources.getString("購入");
				String button_cancel = StringResources.getString("キャンセル");
				try {
					AlertDialogManager.getInstance().showConfirmDialog(title, info, button_purchase, button_cancel, purchase.getConfirmListener());
				}
				catch (SDKException e) {
					Logger.warn("JPDebit", "could not show ItemPurchaseConfirmation dialog.", e);
					// If the confirmation cannot be shown, this counts as the user cancelling: the
					// caller gets onCancel and no transaction is created.
					purchase.getConfirmListener().onCancel();
				}
			}
			
			@Override
			public final void onError(Error error) {
				purchase.getCallback().onError(error);
			}
		} //Class ItemBalanceCallback

		/**
		 * Buttons of the purchase confirmation. Confirm calls createTransaction, so no debit
		 * exists on the server until this button is pressed; cancel reports onCancel and sends
		 * nothing.
		 */
		public static final class CreateTransactionListener implements AlertDialogManager.DialogListener {
			protected ItemPurchase purchase;
			public CreateTransactionListener(ItemPurchase purchase) {
				this.purchase = purchase;
			}

			@Override
			public final void onConfirm() {
				purchase.createTransaction();
			}			

			@Override
			public final void onCancel() {
				purchase.getCallback().onCancel();
			}
		} //Class CreateTransactionListener

		/**
		 * Buttons of the not-enough-balance dialog. Confirm opens the bank UI, whose close
		 * (dialogComplete) reports onCancel; cancel reports onCancel.
		 */
		public static final class ItemBankUiDialogListener implements AlertDialogManager.DialogListener {
			/**
			 * Built once per purchase; its onDismiss reports onCancel. After clearDialogComplete
			 * runs, later confirms pass null to Service.showBankUi.
			 */
			protected Service.OnDialogComplete dialogComplete;
			protected ItemPurchase purchase;

			public ItemBankUiDialogListener(final ItemPurchase purchase) {
				this.purchase = purchase;
				this.dialogComplete = new Service.OnDialogComplete() {
					@Override
					public void onDismiss() {
						purchase.getCallback().onCancel();
					}
				};
			}

			public final void clearDialogComplete() {
				dialogComplete = null;
			}

			@Override
			public final void onConfirm() {
				Service.showBankUi(dialogComplete);
			}
			
			@Override
			public final void onCancel() {
				purchase.getCallback().onCancel();
			}
		} //Class ItemBankUiDialogListener

		/**
		 * Fourth step: reads the new transaction's id from the "result" field of the
		 * bankdebit.create reply and then loads that transaction. This way the caller's onSuccess
		 * receives the full Transaction rather than just the id.
		 */
		public static final class CreateTransactionRequest extends ApiResponseHandler {
			protected ItemPurchase purchase;

			CreateTransactionRequest(ItemPurchase purchase) {
				super(null);
				this.purchase = purchase;
			}
			
			@Override
			public final void onResponse(JSONObject response) {
				Logger.debug("JPDebit", "executeCreateTransaction - response from server:" + response);
				String id;
				try {
					// A reply whose "result" cannot be read as a string ends the flow with
					// SERVER_UNEXPECTED_RESPONSE and no follow-up request.
					id = response.getString("result");
				} catch (JSONException e) {
					Logger.error("JPDebit", "executeCreateTransaction - request failure due to not connecting to the server: " + e.getMessage());
					purchase.getCallback().onError(new Error(ErrorCode.SERVER_UNEXPECTED_RESPONSE, e));
					return;
				}
				// getTransaction wraps the forwarding callback in a new GetTransactionCallback, so
				// a failure of this second request reaches the caller too.
				getTransaction(id, purchase.getTransactionCallback());
			}
	
			@Override
			public final void onFailure(Throwable t, String error) {
				Logger.error("JPDebit", "executeCreateTransaction - request failure due to not connecting to the server: " + t.getMessage());
				purchase.getCallback().onError(new Error(ErrorCode.NETWORK_UNAVAILABLE, t));
			}
	
			@Override
			public final void onError(Error error, JSONObject result) {
				Logger.error("JPDebit", "executeCreateTransaction - request failure: " + error.getCode() + error.getDescription());
				purchase.getCallback().onError(error);
			}
		} //Class CreateTransactionRequest
		
		/**
		 * Last step of the item flow: passes the loaded Transaction or the error straight to the
		 * caller's callback.
		 */
		public static final class ForwardingTransactionCallback implements OnProcessTransactionComplete {
			protected ItemPurchase purchase;
			
			ForwardingTransactionCallback(ItemPurchase purchase) {
				this.purchase = purchase;
			}

			@Override
			public final void onSuccess(Transaction result) {
				Logger.debug("JPDebit", "getTransaction - response from server:" + result);
				purchase.getCallback().onSuccess(result);
			}

			@Override
			public final void onError(Error error) {
				Logger.error("JPDebit", "getTransaction - request failure: " + error.getCode() + error.getDescription());
				purchase.getCallback().onError(error);
			}
		} //Class ForwardingTransactionCallback
	} //Class ItemPurchase
	
	/**
	 * State for one startPurchase call on a transaction that already exists: its id, and once
	 * loaded its single item. Control runs BankStatusCallback, then NewTransactionCallback, then
	 * TransactionBalanceCallback, then a dialog listener, then ContinueTransactionCallback.
	 */
	public static final class TransactionPurchase {
		protected OnProcessTransactionWithDialogComplete callback;
		protected BankStatusCallback bankStatusCallback;
		protected NewTransactionCallback transactionCallback;
		protected TransactionBalanceCallback balanceCallback;
		protected ContinueTransactionListener confirmListener;
		protected BankUiDialogListener dialogListener;
		protected ContinueTransactionCallback continueCallback;
		
		/**
		 * Set before the first request and used twice: to load the transaction and to update it to
		 * authorized.
		 */
		protected String transactionId;
		/**
		 * Taken from the loaded transaction, so the price and quantity checked against the balance
		 * are the transaction's own, not caller input.
		 */
		protected BillingItem item;
		
		TransactionPurchase(OnProcessTransactionWithDialogComplete callback) {
			this.callback = callback;
			
			this.bankStatusCallback = new BankStatusCallback(this);
			this.transactionCallback = new NewTransactionCallback(this);
			this.balanceCallback = new TransactionBalanceCallback(this);
			this.confirmListener = new ContinueTransactionListener(this);
			this.dialogListener = new BankUiDialogListener(this);
			this.continueCallback = new ContinueTransactionCallback(this);
		}

		public final OnProcessTransactionWithDialogComplete getCallback() {
			return callback;
		}
		
		public final BankStatusCallback getBankStatusCallback() {
			return bankStatusCallback;
		}

		public final TransactionBalanceCallback getBalanceCallback() {
			return balanceCallback;
		}

		public final ContinueTransactionListener getConfirmListener() {
			return confirmListener;
		}

		public final BankUiDialogListener getDialogListener() {
			return dialogListener;
		}

		public final NewTransactionCallback getTransactionCallback() {
			return transactionCallback;
		}

		public final String getTransactionId() {
			return transactionId;
		}

		public final void setTransactionId(String transactionId) {
			this.transactionId = transactionId;
		}

		public final BillingItem getItem() {
			return item;
		}

		public final void setItem(BillingItem item) {
			this.item = item;
		}
		
		/**
		 * Runs only after the user confirms. Sends bankdebit.update with
		 * {"transactionId":id,"transaction":{"state":"authorized"}}, moving the existing
		 * transaction forward instead of creating a new one. The reply goes to continueCallback.
		 */
		protected final void continueTransaction() {
			try {
				JsonRpcHttpClient client = RemoteApi.getClient(false);
				JSONObject params = new JSONObject();
				params.put("transactionId", transactionId);
				JSONObject tx = new JSONObject();
				tx.put("state", "authorized");
				params.put("transaction", tx);
				client.callMethod("bankdebit.update", params, continueCallback);
			} catch (JSONException e) {
				callback.onError(new Error(ErrorCode.BAD_REQUEST, e));
			} catch (SDKException e) {
				callback.onError(new Error(ErrorCode.RALNEVAN_NOT_INITIALIZED, e));
			}			
		}

		/**
		 * First handler of the transaction flow. An enabled status loads the transaction; a
		 * disabled one shows the alert and ends with 503, as in the item flow.
		 */
		public static final class BankStatusCallback extends BankStatusCallbackBase {
			protected TransactionPurchase purchase;

			BankStatusCallback(TransactionPurchase purchase) {
				this.purchase = purchase;
			}
			
			@Override
			public final void onResponse(JSONObject response) {
				Logger.debug("JPDebit", "getBankStatus - response from server:" + response);
				boolean enabled = isEnabled(response);
				
				if (enabled) {
					// The stored id is passed unchecked; NewTransactionCallback validates the
					// transaction that comes back.
					DebitRequests.getTransaction(purchase.getTransactionId(), purchase.getTransactionCallback());
				} else {
					showSalesStoppedWarning();
					purchase.getCallback().onError(new Error(503, "service unavailable"));
				}
			}

			@Override
			public final void onFailure(Throwable t, String error) {
				Logger.error("JPDebit", "getBankStatus - request failure due to not connecting to the server: " + t.getMessage());
				purchase.getCallback().onError(new Error(ErrorCode.NETWORK_UNAVAILABLE, t));
			}

			@Override
			public final void onError(Error error, JSONObject result) {
				Logger.error("JPDebit", "getBankStatus - request failure: " + error.getCode() + error.getDescription());
				purchase.getCallback().onError(error);
			}
		}
		
		/**
		 * Validates the loaded transaction before any balance check, then stores its single item
		 * for the later steps.
		 */
		public static final class NewTransactionCallback implements OnProcessTransactionComplete {
			protected TransactionPurchase purchase;
			
			NewTransactionCallback(TransactionPurchase purchase) {
				this.purchase = purchase;
			}

			@Override
			public final void onSuccess(Transaction result) {
				Logger.debug("JPDebit", "getTransaction - response from server:" + result);
				String state = result.getState();
				// Only state "new" continues. For example, a transaction already "authorized" ends
				// with 409 naming that state, so this flow never confirms it a second time.
				if (!state.equals("new")) {
					purchase.getCallback().onError(new Error(409, "Transaction State should be \"new\" and was " + result.getState()));
					return;
				}
				
				// Exactly one item is required; zero items or two items end with 400 before the
				// balance is read.
				if (result.getItems().size() != 1) {
					purchase.getCallback().onError(new Error(400, "Invalid Transaction. only one item can be bought per transaction"));
					return;
				}

				purchase.setItem(result.getItems().get(0));
				BalanceFactory.create(this).getBalance(purchase.getBalanceCallback());
			}

			@Override
			public final void onError(Error error) {
				Logger.error("JPDebit", "getTransaction - request failure: " + error.getCode() + error.getDescription());
				purchase.getCallback().onError(error);
			}
		} //Class NewTransactionCallback

		/**
		 * Same three-way decision as ItemBalanceCallback, but a confirm leads to
		 * ContinueTransactionListener and the update of the existing transaction.
		 */
		public static final class TransactionBalanceCallback implements BalanceFactory.OnGetBalanceComplete {
			protected TransactionPurchase purchase;
			
			public TransactionBalanceCallback(TransactionPurchase purchase) {
				this.purchase = purchase;
			}
			
			@Override
			public final void onSuccess(Balance balance) {
				if (!balance.state.equals("enabled")) {
					showBalanceStateWarning();
					purchase.getCallback().onError(new Error(409, "User's balance is restricted"));
					return;
				}
				
				BillingItem bi = purchase.getItem();
				int itemPrice = bi.getItem().getPrice();
				int quantity = bi.getQuantity();
				// For example, a transaction item priced 50 with quantity 4 gives 200; a balance
				// of 199 opens the not-enough-balance dialog, while 200 or more shows the
				// confirmation.
				int totalPriceOfAllItems = itemPrice * quantity;
				int balanceCoins = balance.balance;

				if (balanceCoins < totalPriceOfAllItems) {
					BankUiDialogListener listener = purchase.getDialogListener();
					// As in the item flow, onCancel is sent once, when the warning or the bank UI
					// closes.
					showNotEnoughBalanceWarning(listener);
					return;
				}
				
				String title = StringResources.getString("アイテム購入確認");
				String body = StringResources.getString("モバコイン");
				String info = String.format(StringResources.getString("「%1$s」%2$d個を%3$d %4$sで購入します。\n現在の残高：%5$d %6$s"),
										bi.getItem().getName(), quantity, totalPriceOfAllItems, body, balanceCoins, body);
				String button_purchase = StringResources.getString("購入");
				String button_cancel = StringResources.getString("キャンセル");
				try {
					AlertDialogManager.getInstance().showConfirmDialog(title, info, button_purchase, button_cancel, purchase.getConfirmListener());
				}
				catch (SDKException e) {
					Logger.warn("JPDebit", "could not show ItemPurchaseConfirmation dialog.", e);
					// As in the item flow, failing to show the confirmation counts as a cancel. No
					// update is sent, so the transaction keeps its "new" state.
					purchase.getConfirmListener().onCancel();
				}
			}
			
			@Override
			public final void onError(Error error) {
				purchase.getCallback().onError(error);
			}
		} //Class TransactionBalanceCallback

		/**
		 * Buttons of the confirmation. Confirm sends the authorize update; cancel only reports
		 * onCancel and sends no request, so the transaction stays as loaded.
		 */
		public static final class ContinueTransactionListener implements AlertDialogManager.DialogListener {
			protected TransactionPurchase purchase;
			public ContinueTransactionListener(TransactionPurchase purchase) {
				this.purchase = purchase;
			}

			@Override
			public final void onConfirm() {
				purchase.continueTransaction();
			}			
			
			@Override
			public final void onCancel() {
				purchase.getCallback().onCancel();
			}
		} //Class ContinueTransactionListener

		/**
		 * Buttons of the not-enough-balance dialog in the transaction flow. Confirm opens the bank
		 * UI, whose dismissal reports onCancel; cancel reports onCancel directly. No update is
		 * sent in either case.
		 */
		public static final class BankUiDialogListener implements AlertDialogManager.DialogListener {
			protected Service.OnDialogComplete dialogComplete;
			protected TransactionPurchase purchase;

			public BankUiDialogListener(final TransactionPurchase purchase) {
				this.purchase = purchase;
				this.dialogComplete = new Service.OnDialogComplete() {
					@Override
					public void onDismiss() {
						purchase.getCallback().onCancel();
					}
				};
			}

			public final void clearDialogComplete() {
				dialogComplete = null;
			}

			@Override
			public final void onConfirm() {
				Service.showBankUi(dialogComplete);
			}
			
			@Override
			public final void onCancel() {
				purchase.getCallback().onCancel();
			}
		}

		/**
		 * Last step of the transaction flow: the bankdebit.update reply itself is parsed as the
		 * updated Transaction. Unlike the item flow, no extra get request follows.
		 */
		public static final class ContinueTransactionCallback extends ApiResponseHandler {
			protected TransactionPurchase purchase;

			ContinueTransactionCallback(TransactionPurchase purchase) {
				super(null);
				this.purchase = purchase;
			}
			
			@Override
			public final void onResponse(JSONObject response) {
				Logger.debug("JPDebit", "executeContinueTransaction - response from server:" + response);
				purchase.getCallback().onSuccess(Transaction.createFromJson(response));
			}
	
			@Override
			public final void onFailure(Throwable t, String error) {
				Logger.error("JPDebit", "executeContinueTransaction - request failure due to not connecting to the server: " + t.getMessage());
				purchase.getCallback().onError(new Error(ErrorCode.NETWORK_UNAVAILABLE, t));
			}
	
			@Override
			public final void onError(Error error, JSONObject result) {
				Logger.error("JPDebit", "executeContinueTransaction - request failure: " + error.getCode() + error.getDescription());
				purchase.getCallback().onError(error);
			}
		} //Class ContinueTransactionCallback
	} //Class TransactionPurchase

	public static final void purchaseItems(ArrayList<BillingItem> items, String comment, OnProcessTransactionWithDialogComplete callback) {
		if (items == null || items.size() != 1) {
			callback.onError(new Error(400, "Invalid Parameter. size of BillingItems must be 1 for now."));
			return;
		}
		
		try {
			JsonRpcHttpClient client = RemoteApi.getClient(false);
			BillingItem item = items.get(0);
			
			JSONObject bankStatus = new JSONObject();
			bankStatus.put("appId", "@app");
			// A fresh ItemPurchase per call keeps this flow's item, quantity and comment apart
			// from any other purchase in progress.
			ItemPurchase ip = new ItemPurchase(callback);
			ip.setComment(comment);
			ip.setItem(item);
			client.callMethod("bankstatus.get", bankStatus, ip.getInventoryCallback());
		} catch (JSONException e) {
			callback.onError(new Error(ErrorCode.BAD_REQUEST, e));
		} catch (SDKException e) {
			callback.onError(new Error(ErrorCode.RALNEVAN_NOT_INITIALIZED, e));
		}
	}

	/**
	 * Loads one transaction with bankdebit.get. The params carry the id plus a transaction object
	 * with state "open". Results arrive through a new GetTransactionCallback. Both purchase flows
	 * also use this method.
	 */
	public static final void getTransaction(String transactionId, OnProcessTransactionComplete callback) {
		try {
			JsonRpcHttpClient client = RemoteApi.getClient(false);
			JSONObject params = new JSONObject();
			// A null id is not rejected; org.json drops a null value, so the request is then sent
			// without transactionId.
			params.put("transactionId", transactionId);
			JSONObject tx = new JSONObject();
			tx.put("state", "open");
			params.put("transaction", tx);
			client.callMethod("bankdebit.get", params, new GetTransactionCallback(callback));
		} catch (JSONException e) {
			callback.onError(new Error(ErrorCode.BAD_REQUEST, e));
		} catch (SDKException e) {
			callback.onError(new Error(ErrorCode.RALNEVAN_NOT_INITIALIZED, e));
		}
	}
	
	/**
	 * Sends bankdebit.update with state "canceled"; the reply is parsed as the updated
	 * Transaction.
	 */
	public static final void cancelTransaction(String transactionId, OnProcessTransactionComplete callback) {
		try {
			JsonRpcHttpClient client = RemoteApi.getClient(false);
			JSONObject params = new JSONObject();
			params.put("transactionId", transactionId);
			JSONObject tx = new JSONObject();
			tx.put("state", "canceled");
			params.put("transaction", tx);
			client.callMethod("bankdebit.update", params, new ProcessTransactionCallback(callback));
		} catch (JSONException e) {
			callback.onError(new Error(ErrorCode.BAD_REQUEST, e));
		} catch (SDKException e) {
			callback.onError(new Error(ErrorCode.RALNEVAN_NOT_INITIALIZED, e));
		}
	}
	
	public static final void startPurchase(String transactionId, OnProcessTransactionWithDialogComplete callback) {
		try {
			JsonRpcHttpClient client = RemoteApi.getClient(false);
			TransactionPurchase tp = new TransactionPurchase(callback);
			tp.setTransactionId(transactionId);
			JSONObject bankStatus = new JSONObject();
			bankStatus.put("appId", "@app");
			client.callMethod("bankstatus.get", bankStatus, tp.getBankStatusCallback());
		} catch (JSONException e) {
			callback.onError(new Error(ErrorCode.BAD_REQUEST, e));
		} catch (SDKException e) {
			callback.onError(new Error(ErrorCode.RALNEVAN_NOT_INITIALIZED, e));
		}
	}
	
	/**
	 * Sends bankdebit.update with state "closed"; the reply and errors are mapped by
	 * ProcessTransactionCallback.
	 */
	public static final void closeTransaction(String transactionId, OnProcessTransactionComplete callback) {
		try {
			JsonRpcHttpClient client = RemoteApi.getClient(false);
			JSONObject params = new JSONObject();
			params.put("transactionId", transactionId);
			JSONObject tx = new JSONObject();
			tx.put("state", "closed");
			params.put("transaction", tx);
			client.callMethod("bankdebit.update", params, new ProcessTransactionCallback(callback));
		} catch (JSONException e) {
			callback.onError(new Error(ErrorCode.BAD_REQUEST, e));
		} catch (SDKException e) {
			callback.onError(new Error(ErrorCode.RALNEVAN_NOT_INITIALIZED, e));
		}
	}
	
	/**
	 * Sends bankdebit.update with state "open", the same state value getTransaction sends with its
	 * get request.
	 */
	public static final void reopenTransaction(String transactionId, OnProcessTransactionComplete callback) {
		try {
			JsonRpcHttpClient client = RemoteApi.getClient(false);
			JSONObject params = new JSONObject();
			params.put("transactionId", transactionId);
			JSONObject tx = new JSONObject();
			tx.put("state", "open");
			params.put("transaction", tx);
			client.callMethod("bankdebit.update", params, new ProcessTransactionCallback(callback));
		} catch (JSONException e) {
			callback.onError(new Error(ErrorCode.BAD_REQUEST, e));
		} catch (SDKException e) {
			callback.onError(new Error(ErrorCode.RALNEVAN_NOT_INITIALIZED, e));
		}
	}
}
