package ru.pelraro.mrgservice.advertising.requests;

import ru.pelraro.mrgservice.MRGSMap;
import ru.pelraro.mrgservice.MRGSRequest;

/**
 * A request to the backend that checks the available campaigns.
 */
public class AdvertisingCheckRequest extends MRGSRequest {
	public static final String ACTION = "iuas_check_campaign";

	private static final String ONLY_VIDEO = "forcevideo";
	public static final String ADVERTISING_ID = "advertisingid";
	private static final String SLIDER_REQUEST = "roller_supported";

	/** Builder that sets up the parameters of the check request. */
	public static class Builder {
		/**
		 * -1 means no ID; any value of 0 or more is sent.
		 */
		private int advertId = -1;
		private boolean onlyVideo;
		private boolean slider;

		/**
		 * Restricts the check to video campaigns.
		 *
		 * @param val Enable or disable the video-only check.
		 */
		public Builder checkOnlyVideo(boolean val){
			onlyVideo = val;
			return this;
		}

		/**
		 * Adds an ad ID to the request.
		 *
		 * @param val ID of the ad.
		 */
		public Builder addAdvertisingId(int val) {
			advertId = val;
			return this;
		}

		/** Marks the request as supporting the slider. */
		public Builder enableSlider(boolean val){
			slider = val;
			return this;
		}

		/** Creates a request with preset parameters. */
		public MRGSMap build(){
			// The slider flag goes to the constructor, which is where it is written into the POST
			// body.
			AdvertisingCheckRequest request = new AdvertisingCheckRequest(slider);

			if(onlyVideo){
				// Flags are sent as 1 and omitted entirely when false.
				request.mPost.put(ONLY_VIDEO, 1);
			}

			if(advertId >= 0){
				// The ID goes into the sending params, not the POST body.
				request.mSendingParams.put(ADVERTISING_ID, advertId);
			}

			return request.build();
		}
	}

	private AdvertisingCheckRequest(boolean slider){
		super();
		mGet.put("action", ACTION);
		if(slider) {
			mPost.put(SLIDER_REQUEST, 1);
		}
	}
}
