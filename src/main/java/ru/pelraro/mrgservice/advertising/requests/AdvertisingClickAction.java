/*
 * Builds the request map that reports a click on a campaign, with the action name in the GET
 * parameters and the campaign id in the POST body.
 */
package ru.pelraro.mrgservice.advertising.requests;

import ru.pelraro.mrgservice.MRGSMap;
import ru.pelraro.mrgservice.MRGSRequest;

public class AdvertisingClickAction extends MRGSRequest {
	public static final String ACTION = "iuas_click_campaign";

	private AdvertisingClickAction() {
		super();
		mGet.put("action", ACTION);
	}

	public static MRGSMap createRequest(String campaignId) {
		AdvertisingClickAction request = new AdvertisingClickAction();
		request.mPost.put("campaign_id", campaignId);

		return request.build();
	}
}
