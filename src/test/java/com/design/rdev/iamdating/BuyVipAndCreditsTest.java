/*
 * Checks that the store screens reached from the landing screen change a user's VIP flag or credit
 * balance only when the store's purchase callback arrives, not on the button tap. Each test lands
 * a user, opens the purchase screen with the landing button's intent, then calls
 * onProductPurchased itself.
 */
package com.design.rdev.iamdating;

import org.junit.Test;
import org.robolectric.Robolectric;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class BuyVipAndCreditsTest extends LandingTestBase {

    @Test
    public void vipIsGrantedOnlyWhenTheStoreConfirmsThenTheProfileOpens() {
        landOn(true);
        BuyVip buy = Robolectric.buildActivity(BuyVip.class, tap(R.id.btn_get_vip)).setup().get();

        // Tapping subscribe alone must leave the database flag, the cached pref_vip and the
        // next-activity queue untouched.
        buy.findViewById(R.id.btn_subscribe).performClick();
        idle();
        assertEquals(false, read("user_profiles/" + uid + "/vip"));
        assertFalse(prefs(R.string.profile_data).getBoolean("pref_vip", false));
        assertNull(shadowOf(buy).getNextStartedActivity());

        buy.onProductPurchased("7sskalsd.auhf_jdajisdnaksjd", null);
        idle();
        assertEquals(true, read("user_profiles/" + uid + "/vip"));
        assertEquals(true, read("search/" + uid + "/vip"));
        assertTrue(prefs(R.string.profile_data).getBoolean("pref_vip", false));
        assertEquals(UserScreen.class.getName(), shadowOf(buy).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void boughtCreditsAreAddedOnlyWhenTheStoreConfirms() {
        landOn(true);
        BuyCredits buy = Robolectric.buildActivity(BuyCredits.class, tap(R.id.btn_get_credits)).setup().get();

        clickText(buy.getWindow().getDecorView(), R.string.landing_buy250);
        // The balance before the callback is 120, and the tap alone must not change it.
        assertEquals("120", read("user_profiles/" + uid + "/credit_amount"));

        buy.onProductPurchased(BuyCredits.Credits250_PRODUCT_ID, null);
        idle();
        // 120 held plus 250 bought gives 370, which must reach both database copies and the
        // profile_data cache.
        assertEquals("370", read("user_profiles/" + uid + "/credit_amount"));
        assertEquals("370", read("search/" + uid + "/credit_amount"));
        assertEquals("370", prefs(R.string.profile_data).getString("pref_credit_amount", null));
    }
}
