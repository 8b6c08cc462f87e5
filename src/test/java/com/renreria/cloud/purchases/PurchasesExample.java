package com.renreria.cloud.purchases;

import android.app.Application;
import android.content.Intent;

import com.renreria.cloud.RenreriaCloudClient;

import org.robolectric.RuntimeEnvironment;

/**
 * Example of the purchases library: opens its subscription screen, PurchaseActivity, which lists
 * the store's products through BillingManager (the store stand-in answers unpaid). In an action
 * file, after {@code example com.renreria.cloud.AccountsExample EMAIL PASSWORD} has signed in:
 * {@code example com.renreria.cloud.purchases.PurchasesExample}, then {@code screen} and
 * {@code click Subscribe}.
 */
public final class PurchasesExample {

    public static void main(String[] args) {
        Application app = RuntimeEnvironment.getApplication();
        System.out.println("[example] signed in: "
                + RenreriaCloudClient.getInstance(app).getUserManager().hasActiveUser());
        app.startActivity(new Intent(app, PurchaseActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    }
}
