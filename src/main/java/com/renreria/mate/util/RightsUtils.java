package com.renreria.mate.util;

import android.content.Context;

import com.renreria.cloud.RenreriaCloudClient;
import com.renreria.cloud.authentication.RenreriaUser;
import com.renreria.mate.dialog.MenuData;
import com.renreria.mate.dialog.MenuItemData;

/**
 * Menu items that need a right of the signed-in account.
 */
public class RightsUtils {

    /**
     * Greys out the menu item with the view id when the account's user lacks the right.
     */
    public static void handleUserRights(Context context, MenuData<MenuItemData> menuData, RenreriaUser.Right right, int viewId) {
        RenreriaUser user = RenreriaCloudClient.getInstance(context).getUserManager().getActiveUser();
        for (int i = 0; i < menuData.getItemCount(); i++) {
            MenuItemData item = menuData.getDataAt(i);
            if (item.viewId == viewId) {
                item.disableItem = user != null && !user.hasRight(right);
            }
        }
    }
}
