// Stand-in for the store's in-app billing service: there is no store here, so nothing has been
// bought and the app runs unpaid. Only tests add a purchase, through ownedSkus.
package com.android.vending.billing;

import java.util.HashSet;
import java.util.Set;

public final class InAppBillingService {
    public static final Set<String> ownedSkus = new HashSet<>();

    public static boolean isPurchased(String sku) {
        return ownedSkus.contains(sku);
    }
}
