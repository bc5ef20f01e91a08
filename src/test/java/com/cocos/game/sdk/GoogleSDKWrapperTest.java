/*
 * Robolectric tests of GoogleSDKWrapper's sign-in and billing calls. Each call answers the script
 * by evaluating its format string with a JSON object. PlayStore is driven directly: reset clears
 * it, addProduct lists a product and payNextPurchase lets the next purchase be paid. Before each
 * test the store is reset, the wrapper is signed out and its static billing client is nulled, so
 * no state carries over. Sign-in tests use accounts added to the shadow AccountManager. Billing
 * tests follow a product from query through purchase, acknowledgement and consumption, and check
 * the error texts for calls made out of order or with bad input.
 */
package com.cocos.game.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;

import com.android.billingclient.api.PlayStore;
import com.cocos.game.AppTestBase;

import java.lang.reflect.Field;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;

public class GoogleSDKWrapperTest extends AppTestBase {

    @Before
    public void resetServices() throws Exception {
        PlayStore.reset();
        GoogleSDKWrapper.signOut();
        // The static billing client would outlive the test that connected it.
        Field client = GoogleSDKWrapper.class.getDeclaredField("mBillingClient");
        client.setAccessible(true);
        client.set(null, null);
    }

    /** The JSON the script received through window.<name>(...). */
    private static JSONObject answer(String name) throws Exception {
        String line = awaitScript("window." + name + "(");
        // "window." plus "(" is 8 characters, so the substring skips them and the name and drops
        // the closing parenthesis. For window.onSignIn({...}) it keeps {...}.
        return new JSONObject(line.substring(name.length() + 8, line.length() - 1));
    }

    private void addAccount(String name) {
        // signIn finds the user among the accounts added here, under the account type com.google.
        shadowOf(AccountManager.get(activity)).addAccount(new Account(name, "com.google"));
    }

    @Test
    public void signInAnswersTheDeviceAccountAndSilentSignInFindsItAfterSignOut() throws Exception {
        addAccount("ana@gmail.com");
        GoogleSDKWrapper.signIn("window.onSignIn(%s)");
        JSONObject signedIn = answer("onSignIn");
        assertTrue(signedIn.getBoolean("success"));
        assertFalse(signedIn.getString("idToken").isEmpty());
        JSONObject user = signedIn.getJSONObject("user");
        assertEquals("ana@gmail.com", user.getString("id"));
        // The user's name is the part of the account name before @, and the account gives no
        // picture, so avatarUrl is empty.
        assertEquals("ana", user.getString("name"));
        assertEquals("", user.getString("avatarUrl"));
        assertTrue(GoogleSDKWrapper.isSignedIn());

        // signOut ends the session but keeps the account remembered, so the silent sign-in after
        // it succeeds without user interaction.
        GoogleSDKWrapper.signOut();
        assertFalse(GoogleSDKWrapper.isSignedIn());
        GoogleSDKWrapper.silentSignIn("window.onSilent(%s)");
        assertEquals("ana@gmail.com", answer("onSilent").getJSONObject("user").getString("id"));
        assertTrue(GoogleSDKWrapper.isSignedIn());
    }

    @Test
    public void revokeAccessForgetsTheAccountUntilTheNextInteractiveSignIn() throws Exception {
        addAccount("ana@gmail.com");
        GoogleSDKWrapper.signIn("window.onSignIn(%s)");
        assertTrue(answer("onSignIn").getBoolean("success"));

        // Unlike signOut, revokeAccess makes silentSignIn fail until signIn is called again.
        GoogleSDKWrapper.revokeAccess("window.onRevoke(%s)");
        assertTrue(answer("onRevoke").getBoolean("success"));
        assertFalse(GoogleSDKWrapper.isSignedIn());
        GoogleSDKWrapper.silentSignIn("window.onSilent(%s)");
        assertFalse(answer("onSilent").getBoolean("success"));

        GoogleSDKWrapper.signIn("window.onSignInAgain(%s)");
        assertTrue(answer("onSignInAgain").getBoolean("success"));
        assertTrue(GoogleSDKWrapper.isSignedIn());
    }

    @Test
    public void signInFailsWithoutAccountAndSilentSignInWithoutEarlierSignIn() throws Exception {
        // With no device account, signIn fails with a non-empty error. Adding an account
        // afterwards does not help silentSignIn, which needs an earlier successful signIn.
        GoogleSDKWrapper.signIn("window.onSignIn(%s)");
        JSONObject none = answer("onSignIn");
        assertFalse(none.getBoolean("success"));
        assertFalse(none.getString("error").isEmpty());

        addAccount("ana@gmail.com");
        GoogleSDKWrapper.silentSignIn("window.onSilent(%s)");
        JSONObject silent = answer("onSilent");
        assertFalse(silent.getBoolean("success"));
        assertFalse(silent.has("user"));
        assertFalse(GoogleSDKWrapper.isSignedIn());
    }

    @Test
    public void paidPurchaseIsListedAcknowledgedAndConsumed() throws Exception {
        GoogleSDKWrapper.initBilling("window.onBilling(%s)");
        assertTrue(answer("onBilling").getBoolean("ready"));
        // Prices are given in micros: 1_990_000 micros is 1.99, shown as $1.99 for USD.
        PlayStore.addProduct("gems_100", "inapp", "100 Gems", "A bag of gems", 1_990_000, "USD");
        // Only gems_100 exists in the store, so asking for two ids yields one product.
        GoogleSDKWrapper.queryProducts("{\"productIds\":[\"gems_100\",\"gems_500\"]}", "window.onProducts(%s)");
        JSONArray products = answer("onProducts").getJSONArray("products");
        assertEquals(1, products.length());
        JSONObject gems = products.getJSONObject(0);
        assertEquals("gems_100", gems.getString("productId"));
        assertEquals("100 Gems", gems.getString("title"));
        assertEquals("A bag of gems", gems.getString("description"));
        assertEquals("inapp", gems.getString("type"));
        assertEquals("$1.99", gems.getString("price"));
        assertEquals(1_990_000, gems.getLong("priceMicros"));
        assertEquals("USD", gems.getString("currencyCode"));

        // Without payNextPurchase the purchase ends as "User cancelled", as the next test shows.
        PlayStore.payNextPurchase();
        GoogleSDKWrapper.purchase("{\"productId\":\"gems_100\"}", "window.onPurchase(%s)");
        JSONObject paid = answer("onPurchase");
        assertTrue(paid.getBoolean("success"));
        assertEquals("gems_100", paid.getString("productId"));
        // A fresh purchase is unacknowledged. acknowledgePurchase flips isAcknowledged, which the
        // queryPurchases result below shows under the same token and order id.
        assertFalse(paid.getBoolean("isAcknowledged"));
        String token = paid.getString("purchaseToken");

        GoogleSDKWrapper.acknowledgePurchase(token, "window.onAck(%s)");
        assertTrue(answer("onAck").getBoolean("success"));
        GoogleSDKWrapper.queryPurchases("inapp", "window.onOwned(%s)");
        JSONArray owned = answer("onOwned").getJSONArray("purchases");
        assertEquals(1, owned.length());
        assertEquals(token, owned.getJSONObject(0).getString("purchaseToken"));
        assertEquals(paid.getString("orderId"), owned.getJSONObject(0).getString("orderId"));
        assertTrue(owned.getJSONObject(0).getBoolean("isAcknowledged"));

        // Consuming removes the purchase, so the next inapp query lists none.
        GoogleSDKWrapper.consumePurchase(token, "window.onConsume(%s)");
        assertTrue(answer("onConsume").getBoolean("success"));
        GoogleSDKWrapper.queryPurchases("inapp", "window.onLeft(%s)");
        assertEquals(0, answer("onLeft").getJSONArray("purchases").length());
    }

    @Test
    public void billingRefusesBeforeInitBadParamsUnknownUnpaidAndUnownedTokens() throws Exception {
        // A billing call made before initBilling answers success false with this error.
        GoogleSDKWrapper.queryProducts("{\"productIds\":[]}", "window.onEarly(%s)");
        JSONObject early = answer("onEarly");
        assertFalse(early.getBoolean("success"));
        assertEquals("Billing not initialized", early.getString("error"));

        GoogleSDKWrapper.initBilling("window.onBilling(%s)");
        answer("onBilling");
        GoogleSDKWrapper.queryProducts("{\"productIds\":[\"gems_100\"]}", "window.onEmpty(%s)");
        // Ids the store does not know give an empty product list, not an error.
        assertEquals("window.onEmpty({\"products\":[]})", awaitScript("window.onEmpty("));
        GoogleSDKWrapper.queryProducts("not json", "window.onBad(%s)");
        assertTrue(answer("onBad").getString("error").startsWith("Invalid params: "));

        // purchase looks the product up among those returned by an earlier queryProducts, so ghost
        // fails even after initBilling. The later purchase of gems_100 needs the query made just
        // before it.
        GoogleSDKWrapper.purchase("{\"productId\":\"ghost\"}", "window.onGhost(%s)");
        assertEquals("Product not found: ghost (call queryProducts first)", answer("onGhost").getString("error"));
        PlayStore.addProduct("gems_100", "inapp", "100 Gems", "A bag of gems", 1_990_000, "USD");
        GoogleSDKWrapper.queryProducts("{\"productIds\":[\"gems_100\"]}", "window.onProducts(%s)");
        answer("onProducts");
        GoogleSDKWrapper.purchase("{\"productId\":\"gems_100\"}", "window.onUnpaid(%s)");
        JSONObject unpaid = answer("onUnpaid");
        assertFalse(unpaid.getBoolean("success"));
        assertEquals("User cancelled", unpaid.getString("error"));

        GoogleSDKWrapper.consumePurchase("not-owned", "window.onConsume(%s)");
        // 8 is BillingResponseCode.ITEM_NOT_OWNED, returned for a token that was never bought. The
        // wrapper puts it after "Consume failed: " or "Acknowledge failed: ".
        assertEquals("Consume failed: 8", answer("onConsume").getString("error"));
        GoogleSDKWrapper.acknowledgePurchase("not-owned", "window.onAck(%s)");
        assertEquals("Acknowledge failed: 8", answer("onAck").getString("error"));
        GoogleSDKWrapper.queryPurchases("inapp", "window.onOwned(%s)");
        // The failed consume and acknowledge calls leave no owned purchase behind.
        assertEquals(0, answer("onOwned").getJSONArray("purchases").length());
    }
}
