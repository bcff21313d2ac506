/*
 * Builds the request map that reports a shown campaign: the private constructor sets the action,
 * and createRequest adds the campaign id to the POST parameters.
 */
package ru.pelraro.mrgservice.advertising.requests;

import ru.pelraro.mrgservice.MRGSMap;
import ru.pelraro.mrgservice.MRGSRequest;

public class AdvertisingCompleteRequest extends MRGSRequest {
	public static final String ACTION = "iuas_show_campaign";

	private AdvertisingCompleteRequest() {
		super();
		mGet.put("action", ACTION);
	}

	public static MRGSMap createRequest(String campaignId) {

		AdvertisingCompleteRequest request = new AdvertisingCompleteRequest();
		request.mPost.put("campaign_id", campaignId);

		return request.build();
	}
}
