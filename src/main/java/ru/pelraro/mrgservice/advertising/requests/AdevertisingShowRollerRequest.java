package ru.pelraro.mrgservice.advertising.requests;

import ru.pelraro.mrgservice.MRGSMap;
import ru.pelraro.mrgservice.MRGSRequest;

public class AdevertisingShowRollerRequest extends MRGSRequest {
	public static final String ACTION = "iuas_show_roller";

	private AdevertisingShowRollerRequest() {
		super();
		mGet.put("action", ACTION);
	}

	/**
	 * Builds a report that the slider began showing, posting its ID as "roller_id".
	 */
	public static MRGSMap createRequest(String rollerId) {
		AdevertisingShowRollerRequest request = new AdevertisingShowRollerRequest();
		request.mPost.put("roller_id", rollerId);

		return request.build();
	}
}
