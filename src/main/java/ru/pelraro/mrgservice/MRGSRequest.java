/*
 * Base for requests: subclasses fill three maps, and build places those same maps, not copies,
 * under the GET, POST and SENDING_PARAMS keys that MRGSTransferManager reads.
 */
package ru.pelraro.mrgservice;

public class MRGSRequest {
    protected MRGSMap mGet = new MRGSMap();
    protected MRGSMap mPost = new MRGSMap();
    protected MRGSMap mSendingParams = new MRGSMap();

    protected MRGSRequest() {
    }

    public MRGSMap build() {
        MRGSMap request = new MRGSMap();
        request.put("GET", mGet);
        request.put("POST", mPost);
        request.put("SENDING_PARAMS", mSendingParams);
        return request;
    }
}
