/*
 * Branch permission flags and numeric limits, with a JSON form. The field defaults allow awarding,
 * redeeming and viewing the balance, deny history, and leave both limits at 0.
 */
package com.tellenor.dahab;

import org.json.JSONException;
import org.json.JSONObject;

/** صلاحيات الفرع وحدوده. */
public final class Permissions {
    public boolean canAwardPoints = true, canRedeemOffers = true, canViewBalance = true, canViewHistory = false;
    public long maxInvoiceAmount = 0, dailyPointsCap = 0;

    public static Permissions createDefault() {
        Permissions permissions = new Permissions();
        // Compared with the no-argument constructor, this changes only canViewBalance and the two
        // limits. canViewHistory is already false.
        permissions.canViewBalance = false;
        permissions.canViewHistory = false;
        // حدود ثابتة مع إيقاف الاطلاع على الرصيد والسجل.
        permissions.maxInvoiceAmount = 500_000L;
        permissions.dailyPointsCap = 15_000L;
        return permissions;
    }

    public final JSONObject toJson() throws JSONException {
        // Writes all six fields under keys equal to their names.
        return new JSONObject().put("canAwardPoints", canAwardPoints).put("canRedeemOffers", canRedeemOffers)
                .put("canViewBalance", canViewBalance).put("canViewHistory", canViewHistory)
                .put("maxInvoiceAmount", maxInvoiceAmount).put("dailyPointsCap", dailyPointsCap);
    }
}
