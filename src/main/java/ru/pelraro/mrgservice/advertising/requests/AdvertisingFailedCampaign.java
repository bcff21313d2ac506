package ru.pelraro.mrgservice.advertising.requests;

import ru.pelraro.mrgservice.MRGSRequest;

public class AdvertisingFailedCampaign extends MRGSRequest {
	public static final String ACTION = "iuas_failed_campaign";

	private AdvertisingFailedCampaign() {
		super();
		mGet.put("action", ACTION);
	}

	/**
	 * Starts a failure report for the campaign (or slider) ID with a description; setStatus adds
	 * the status and build makes the request.
	 */
	public static AdvertisingFailedCampaign createRequest(String campaignId, String description) {
		AdvertisingFailedCampaign request = new AdvertisingFailedCampaign();
		request.mPost.put("campaign_id", campaignId);
		request.mPost.put("description", description);

		return request;
	}

	public AdvertisingFailedCampaign setStatus(String status) {
		mPost.put("status", status);
		return this;
	}
}
