/*
 * Tests how MRGSPurchaseItem is built from store purchase JSON and from fromSamsungJSON input, and
 * its own JSON round trip. It also tests how MRGSJson turns nested JSON into MRGSMap and MRGSList.
 * In STORE, developerPayload is itself a JSON string that carries the payload and the user id,
 * which the item unpacks into developerPayload and userId.
 */
package ru.pelraro.mrgservice;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

@RunWith(RobolectricTestRunner.class)
public class PurchaseItemTest {
    private static final String STORE = "{\"productId\":\"gems\",\"price\":\"0.99\",\"type\":\"inapp\",\"title\":\"Gems\","
            + "\"description\":\"100 gems\",\"purchaseToken\":\"tok\",\"price_currency_code\":\"USD\",\"price_amount_micros\":990000,"
            + "\"developerPayload\":\"{\\\"developerPayload\\\":\\\"dp\\\",\\\"userId\\\":\\\"u1\\\"}\"}";

    @Test
    public void createsFromStoreJson() {
        MRGSPurchaseItem item = MRGSPurchaseItem.createWithPurchaseInfo(STORE);
        assertEquals("gems|0.99|inapp|Gems|100 gems|tok|dp|u1", item.sku + "|" + item.price + "|" + item.type + "|" + item.title + "|"
                + item.description + "|" + item.purchaseToken + "|" + item.developerPayload + "|" + item.userId);
        // rawPurchaseInfo keeps the input string unchanged.
        assertEquals(STORE, item.rawPurchaseInfo);
        assertEquals("USD", item.getCurrency());
        // Micros come back as text, so 990000 becomes "990000". When currency and micros are
        // absent the result is an empty string, not null, as the typed case shows.
        assertEquals("990000", item.getPriceMicros());

        MRGSPurchaseItem typed = MRGSPurchaseItem.createWithPurchaseInfoWithType("{\"productId\":\"sub\",\"developerPayload\":\"plain\"}", "subs");
        assertEquals("subs", typed.type);
        // A developerPayload that is not JSON leaves both developerPayload and userId null.
        assertNull(typed.developerPayload);
        assertNull(typed.userId);
        assertEquals("", typed.getCurrency());
        assertEquals("", typed.getPriceMicros());
    }

    @Test
    public void readsSamsungJsonUnderTheCommonKeys() throws JSONException {
        MRGSPurchaseItem item = MRGSPurchaseItem.fromSamsungJSON("{\"mItemId\":\"gems\",\"mItemPriceString\":\"$0.99\",\"mType\":\"item\","
                + "\"mItemName\":\"Gems\",\"mItemDesc\":\"100 gems\"}");
        assertEquals("gems", item.sku);
        // fromSamsungJSON maps mItemPriceString, mType and mItemDesc to the common price, type and
        // description keys of the item's dictionary.
        assertEquals("$0.99", item.dictionary.valueForKey("price"));
        assertEquals("item", item.dictionary.valueForKey("type"));
        assertEquals("100 gems", item.dictionary.valueForKey("description"));
    }

    @Test
    public void survivesToJsonAndBack() throws JSONException {
        MRGSPurchaseItem item = MRGSPurchaseItem.createWithPurchaseInfo(STORE);
        item.transactionId = "tx";
        JSONObject json = item.toJSON();
        assertEquals("u1", json.getString("userId"));
        MRGSPurchaseItem back = MRGSPurchaseItem.fromJSON(json);
        // The round trip drops the dictionary section. The regex removes everything from two
        // spaces plus "dictionary" up to the next semicolon and newline, so the rest of toString
        // must match exactly.
        assertEquals(item.toString().replaceAll("(?s)  dictionary.*?;\n", ""),
                back.toString());
    }

    @Test
    public void jsonConvertsNestedValuesAndRejectsTheOtherKind() {
        MRGSMap map = MRGSJson.mapWithString("{\"a\":[1,{\"b\":null}],\"c\":{\"d\":\"e\"}}");
        assertEquals(1, ((MRGSList) map.objectForKey("a")).get(0));
        assertEquals(true, ((MRGSMap) ((MRGSList) map.objectForKey("a")).get(1)).containsKey("b"));
        assertEquals("e", ((MRGSMap) map.objectForKey("c")).objectForKey("d"));
        // Each parser returns null, without throwing, for the other JSON kind and for invalid
        // text.
        assertNull(MRGSJson.mapWithString("[1]"));
        assertNull(MRGSJson.listWithString("{}"));
        assertNull(MRGSJson.mapWithString("not json"));
    }
}
