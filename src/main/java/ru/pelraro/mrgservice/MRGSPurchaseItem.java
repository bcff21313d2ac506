/*
 * Holds one store product or purchase, parsed from store JSON and written back to JSON.
 * createWithPurchaseInfoWithType parses a JSON string into the dictionary map and copies known
 * keys into fields. When developerPayload is itself a JSON object, it unpacks that object's
 * developerPayload and userId. fromSamsungJSON reads differently named keys and writes their
 * values back into the dictionary under the common names, so later dictionary lookups work for
 * either source. toJSON and fromJSON carry only some of the fields.
 */
package ru.pelraro.mrgservice;

import org.json.JSONException;
import org.json.JSONObject;

public class MRGSPurchaseItem {

    public String sku = null;
    public String price = null;

    public String title = null;
    public String type = null;
    public String description = null;
    public MRGSMap dictionary = null;
    public String purchaseToken = null;
    public String transactionId = null;
    /**
     * Stays -1 until a caller sets a result, and toString always prints it.
     */
    public int resultCode = -1;


    public static MRGSPurchaseItem createWithPurchaseInfo(String purchaseInfo) {
        return createWithPurchaseInfoWithType(purchaseInfo, null);
    }
    public static MRGSPurchaseItem createWithPurchaseInfoWithType(String purchaseInfoWithType, String type) {
        MRGSPurchaseItem purchase = new MRGSPurchaseItem();
        // Keeps the raw input string. A non-null type argument overrides the JSON "type" key.
        purchase.rawPurchaseInfo = purchaseInfoWithType;
        purchase.dictionary = MRGSJson.mapWithString(purchaseInfoWithType);
        purchase.sku = (String)purchase.dictionary.valueForKey("productId");
        purchase.price = (String)purchase.dictionary.valueForKey("price");
        if (type != null) {
            purchase.type = type;
        } else {
            purchase.type = (String) purchase.dictionary.valueForKey("type");
        }
        purchase.title = (String)purchase.dictionary.valueForKey("title");
        purchase.description = (String)purchase.dictionary.valueForKey("description");
        purchase.purchaseToken = (String)purchase.dictionary.valueForKey("purchaseToken");
        // The payload value is nested JSON. If it does not parse into a map, developerPayload and
        // userId stay null.
        if (purchase.dictionary.containsKey("developerPayload")) {
            String payloadObject = (String) purchase.dictionary.valueForKey("developerPayload");
            MRGSMap dict = MRGSJson.mapWithString(payloadObject);
            if (dict != null) {
                purchase.developerPayload = (String) dict.objectForKey("developerPayload");
                purchase.userId = (String) dict.objectForKey("userId");
            }
        }

        return purchase;
    }

    static MRGSPurchaseItem fromSamsungJSON(String purchaseInfo) throws JSONException {
        MRGSPurchaseItem purchaseItem = new MRGSPurchaseItem();
        purchaseItem.dictionary = MRGSJson.mapWithString(purchaseInfo);
        purchaseItem.sku = (String)purchaseItem.dictionary.valueForKey("mItemId");
        purchaseItem.price = (String)purchaseItem.dictionary.valueForKey("mItemPriceString");
        purchaseItem.type = (String)purchaseItem.dictionary.valueForKey("mType");
        purchaseItem.title = (String)purchaseItem.dictionary.valueForKey("mItemName");
        purchaseItem.description = (String)purchaseItem.dictionary.valueForKey("mItemDesc");

        // Writes the values back under the common names, so for example mItemId "coins" is also
        // stored as productId "coins". price_currency_code and price_amount_micros are not added
        // here, so getCurrency and getPriceMicros return "" unless the input already had them.
        purchaseItem.dictionary.addObject("productId", purchaseItem.sku);
        purchaseItem.dictionary.addObject("price", purchaseItem.price);
        purchaseItem.dictionary.addObject("type", purchaseItem.type);
        purchaseItem.dictionary.addObject("title", purchaseItem.title);
        purchaseItem.dictionary.addObject("description", purchaseItem.description);

        return purchaseItem;
    }

    /**
     * Returns "" instead of null when there is no dictionary or no key, and otherwise the toString
     * of the stored value.
     */
    public String getCurrency() {
        if (dictionary != null) {
            Object currencyObject = dictionary.get("price_currency_code");
            if (currencyObject != null) {
                return currencyObject.toString();
            }
        }
        return "";
    }
    /**
     * Returns the stored micros value as text, or "" when the dictionary or key is missing.
     */
    public String getPriceMicros() {
        if (dictionary != null) {
            Object object = dictionary.get("price_amount_micros");
            if (object != null) {
                return object.toString();
            }
        }
        return "";
    }

    //
    // Serialization
    //
    public JSONObject toJSON() {
        // JSONObject.put with a null value removes the key, so null fields are left out. The
        // dictionary, rawPurchaseInfo and resultCode are never written.
        try {
            JSONObject result = new JSONObject();
            result.put("sku", sku);
            result.put("price", price);
            result.put("type", type);
            result.put("title", title);
            result.put("description", description);
            result.put("transactionId", transactionId);
            result.put("purchaseToken", purchaseToken);
            result.put("developerPayload", developerPayload);
            result.put("userId", userId);

            return result;
        } catch (JSONException ex) {
            MRGSLog.error("Fail to serialize to JSON MRGSPurchaseItem: " + this.toString());
        }
        return null;
    }

    /**
     * getString throws JSONException for a missing key. So output from toJSON with a null sku,
     * price, type, title, description or transactionId cannot be read back. purchaseToken,
     * developerPayload and userId are written by toJSON but not read here.
     */
    public static MRGSPurchaseItem fromJSON(final JSONObject obj) throws JSONException {
        MRGSPurchaseItem result = new MRGSPurchaseItem();
        result.sku = obj.getString("sku");
        result.price = obj.getString("price");
        result.type = obj.getString("type");
        result.title = obj.getString("title");
        result.description = obj.getString("description");
        result.transactionId = obj.getString("transactionId");

        return result;
    }

    // debug
    public String toString() {
        // Prints only non-null fields, each on its own line, while resultCode is always printed.
        StringBuilder strbuf = new StringBuilder();
        strbuf.append("MRGSPurchaseItem = {");
        if (null != sku) {
            strbuf.append("  sku = ").append(sku).append(";\n");
        }
        if (null != price) {
            strbuf.append("  price = ").append(price).append(";\n");
        }
        if (null != title) {
            strbuf.append("  title = ").append(title).append(";\n");
        }
        if (null != type) {
            strbuf.append("  type = ").append(type).append(";\n");
        }
        if (null != description) {
            strbuf.append("  description = ").append(description).append(";\n");
        }
        if (null != dictionary) {
            strbuf.append("  dictionary = ").append(dictionary.toString()).append(";\n");
        }
        if (null != transactionId) {
            strbuf.append("  transactionId = ").append(transactionId).append(";\n");
        }
        strbuf.append("  resultCode = ").append(resultCode).append(";\n");
        strbuf.append("}\n");
        return strbuf.toString();
    }

    /**
     * rawPurchaseInfo is set only by createWithPurchaseInfoWithType. developerPayload and userId
     * come only from the nested payload JSON.
     */
    public String rawPurchaseInfo = null;
    public String developerPayload = null;
    public String userId = null;
}
