package com.ralnevan.android.jp;

import com.ralnevan.android.Error;
import com.ralnevan.android.http.ApiResponseHandler;
import com.ralnevan.android.lang.SDKException;
import com.ralnevan.android.utils.ErrorCode;
import com.ralnevan.android.utils.Logger;
import com.ralnevan.android.utils.RemoteApi;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fetches the user's coin balance over JSON-RPC ("bankbalance.get", answered by the stand-in
 * platform server in stubs/). The callback runs where JsonRpcHttpClient delivers, on the looper
 * of the calling (UI) thread, so a balance button may redraw itself in it.
 */
public final class BalanceFactory {

	public static final class Balance {
		public int balance;
		public int limitation;
		/** "enabled" when the user may buy. */
		public String state;

		@Override
		public String toString() {
			return "Balance{balance=" + balance + ", limitation=" + limitation + ", state=" + state + "}";
		}
	}

	public interface OnGetBalanceComplete {
		void onSuccess(Balance balance);

		void onError(Error error);
	}

	/** Who asked, for the log. */
	private final Object owner;

	private BalanceFactory(Object owner) {
		this.owner = owner;
	}

	/**
	 * owner must be non-null, because the response log calls getClass on it.
	 */
	public static BalanceFactory create(Object owner) {
		return new BalanceFactory(owner);
	}

	public void getBalance(final OnGetBalanceComplete callback) {
		try {
			JSONObject params = new JSONObject();
			// "@me" asks for the signed-in user.
			params.put("userId", "@me");
			// getClient throws SDKException before the SDK is set up. That is reported as
			// RALNEVAN_NOT_INITIALIZED.
			RemoteApi.getClient(false).callMethod("bankbalance.get", params, new ApiResponseHandler() {
				@Override
				public void onResponse(JSONObject response) {
					Logger.debug("BalanceFactory", "balance for " + owner.getClass().getSimpleName() + ": " + response);
					// Only "balance" is required. A missing limitation reads as 0, and a missing
					// state as "".
					if (response == null || !response.has("balance")) {
						callback.onError(new Error(ErrorCode.SERVER_UNEXPECTED_RESPONSE, "no balance in the response"));
						return;
					}
					Balance b = new Balance();
					b.balance = response.optInt("balance");
					b.limitation = response.optInt("limitation");
					b.state = response.optString("state", "");
					callback.onSuccess(b);
				}

				@Override
				public void onError(Error error, JSONObject result) {
					callback.onError(error);
				}
			});
		} catch (JSONException e) {
			// This callback and the one below run on the caller's thread, before getBalance
			// returns.
			callback.onError(new Error(ErrorCode.BAD_REQUEST, e));
		} catch (SDKException e) {
			callback.onError(new Error(ErrorCode.RALNEVAN_NOT_INITIALIZED, e));
		}
	}
}
