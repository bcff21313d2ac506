package ru.pelraro.mrgservice.advertising.requests;

import ru.pelraro.mrgservice.MRGSMap;
import ru.pelraro.mrgservice.MRGSRequest;

public class AdvertisingBeginRequest extends MRGSRequest {
	public static final String ACTION = "iuas_begin_campaign";

	private AdvertisingBeginRequest() {
		super();
		mGet.put("action", ACTION);
	}

	/**
	 * Builds a report that the campaign began showing, posting the campaign ID as "campaign_id".
	 */
	public static MRGSMap createRequest(String campaignId) {
		AdvertisingBeginRequest request = new AdvertisingBeginRequest();
		request.mPost.put("campaign_id", campaignId);

		return request.build();
	}
}
