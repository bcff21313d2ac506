package ru.pelraro.mrgservice.advertising.requests;

import ru.pelraro.mrgservice.MRGSMap;
import ru.pelraro.mrgservice.MRGSRequest;

public class AdvertisingUncompletedRequest extends MRGSRequest {
	public static final String ACTION = "iuas_uncompleted_campaign";

	private AdvertisingUncompletedRequest() {
		super();
		mGet.put("action", ACTION);
	}

	/**
	 * Builds a report of a campaign whose show began and never completed, posting the campaign ID as "campaign_id".
	 */
	public static MRGSMap createRequest(String campaignId) {
		AdvertisingUncompletedRequest request = new AdvertisingUncompletedRequest();
		request.mPost.put("campaign_id", campaignId);

		return request.build();
	}
}
