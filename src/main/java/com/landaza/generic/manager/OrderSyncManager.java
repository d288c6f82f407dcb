/*
 * Downloads the orders that changed since the stored timestamp, 20 per page, starting at page 1.
 * Each page is saved to Realm before the next one is requested. finish records now as the new
 * timestamp only after the last page, so an interrupted run asks again from the old timestamp. Any
 * failed page ends the sync as FAILED, and the pages already saved stay stored.
 */
package com.landaza.generic.manager;

import android.content.Context;

import com.landaza.generic.model.OrderResponse;
import com.landaza.generic.realm.RealmManager;
import com.landaza.generic.service.RestService;
import com.landaza.generic.utils.LoggerUtils;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Syncs the signed-in user's orders, page after page, storing each page as it comes.
 */
public class OrderSyncManager extends BaseSyncManager {
    /**
     * Both the broadcast action and the preference key holding this sync's timestamp.
     */
    public static final String ORDER_SYNC_UPDATE = "OrderSyncUpdate";
    /**
     * Page size sent with each request.
     */
    private static final int ELEMENTS = 20;

    private static OrderSyncManager instance;

    public static synchronized OrderSyncManager getInstance() {
        if (instance == null) {
            instance = new OrderSyncManager();
        }
        return instance;
    }

    @Override
    protected String getAction() {
        return ORDER_SYNC_UPDATE;
    }

    @Override
    protected void fetch(Context context, RestService service, long timestamp, long now) {
        fetchPage(context, service, 1, timestamp, now);
    }

    private void fetchPage(final Context context, final RestService service, final int page, final long timestamp, final long now) {
        service.getOrder(ConnectionManager.getBearerToken(context), ELEMENTS, page, timestamp).enqueue(new Callback<OrderResponse>() {
            @Override
            public void onResponse(Call<OrderResponse> call, Response<OrderResponse> response) {
                LoggerUtils.logCallAndResponse(call, response);
                // A non-2xx status or a missing body fails the whole sync, with no timestamp
                // stored.
                if (!response.isSuccessful() || response.body() == null) {
                    finish(context, false, 0);
                    return;
                }
                if (response.body().getOrders() != null) {
                    RealmManager.saveOrders(response.body().getOrders());
                }
                // The page count comes from each response. With 3 pages the requests are 1, 2 and
                // 3; at page 3, 3 < 3 is false, so the sync finishes. A count of 0 or 1 finishes
                // after page 1.
                if (page < response.body().getPages()) {
                    fetchPage(context, service, page + 1, timestamp, now);
                } else {
                    finish(context, true, now);
                }
            }

            @Override
            public void onFailure(Call<OrderResponse> call, Throwable t) {
                LoggerUtils.logCallAndThrowable(call, t);
                finish(context, false, 0);
            }
        });
    }
}
