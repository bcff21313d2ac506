package ru.pelraro.mrgservice.advertising.requests;

import ru.pelraro.mrgservice.MRGSMap;

/**
 * A check request that asks the backend for one campaign by its ID.
 */
public class AdvertisingTestChecktRequest {
	public static final String ACTION = "iuas_test_check_campaign";

	/** Builder with the check's parameters plus the forced campaign ID. */
	public static class Builder {
		private final AdvertisingCheckRequest.Builder check = new AdvertisingCheckRequest.Builder();
		private int campaignId;

		public Builder checkOnlyVideo(boolean val) {
			check.checkOnlyVideo(val);
			return this;
		}

		public Builder addAdvertisingId(int val) {
			check.addAdvertisingId(val);
			return this;
		}

		public Builder enableSlider(boolean val) {
			check.enableSlider(val);
			return this;
		}

		public Builder setCampaignId(int val) {
			campaignId = val;
			return this;
		}

		/** The check request with this action and the campaign ID posted as "campaign_id". */
		public MRGSMap build() {
			MRGSMap request = check.build();
			((MRGSMap) request.get("GET")).put("action", ACTION);
			((MRGSMap) request.get("POST")).put("campaign_id", campaignId);
			return request;
		}
	}
}
