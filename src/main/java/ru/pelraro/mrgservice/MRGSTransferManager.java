/*
 * Sends queued request maps one at a time on a single daemon thread. Each map's GET section
 * becomes the query string and its POST section a JSON body posted to the server URL. For
 * advertising check actions, the parsed answer goes on the main thread to the advert registered
 * under the id in SENDING_PARAMS. The queue, URL and advert registry are static and shared by all
 * callers.
 */
package ru.pelraro.mrgservice;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;

import ru.pelraro.mrgservice.advertising.MRGSAdvertImpl;
import ru.pelraro.mrgservice.advertising.requests.AdvertisingCheckRequest;
import ru.pelraro.mrgservice.advertising.requests.AdvertisingTestChecktRequest;

public class MRGSTransferManager {
    private static final LinkedBlockingQueue<MRGSMap> sQueue = new LinkedBlockingQueue<MRGSMap>();
    /**
     * Volatile so the sending thread sees a URL changed by a later start.
     */
    private static volatile String sServerUrl;
    private static Thread sThread;

    // Requests queued before start() wait for it.
    public static void addToSendingBuffer(MRGSMap request) {
        if (request == null) {
            MRGSLog.error("MRGSTransferManager: null request ignored");
            return;
        }
        sQueue.add(request);
    }

    // The first call starts the sending thread; later calls only change the url.
    static synchronized void start(String serverUrl) {
        // Set even when the thread already runs, so requests not yet sent go to the new URL.
        sServerUrl = serverUrl;
        if (sThread != null) {
            return;
        }
        sThread = new Thread(new Runnable() {
            @Override
            public void run() {
                sendLoop();
            }
        }, "MRGSTransferManager");
        // A daemon thread does not keep the JVM running while it waits on the queue.
        sThread.setDaemon(true);
        sThread.start();
    }

    private static void sendLoop() {
        while (true) {
            MRGSMap request;
            try {
                request = sQueue.take();
            } catch (InterruptedException e) {
                return;
            }
            try {
                send(request);
            } catch (Throwable e) {
                MRGSLog.error("MRGSTransferManager can not send request", e);
            }
        }
    }

    private static void send(MRGSMap request) throws UnsupportedEncodingException {
        MRGSMap get = asMap(request.get("GET"));
        MRGSMap post = asMap(request.get("POST"));

        // For server URL S and GET {action=a}, the URL becomes S?action=a; an empty GET leaves a
        // trailing question mark.
        MRGSRestClient client = new MRGSRestClient(sServerUrl + "?" + queryString(get));
        client.setBody(MRGSJson.stringWithMap(post));
        client.Execute(MRGSRestClient.RequestMethod.POST, false);

        // A failed request leaves the response null, which gives a null answer that onAnswer
        // ignores.
        MRGSMap answer = MRGSJson.mapWithString(client.getResponse());
        onAnswer(request, answer);
    }

    /**
     * registerAdvert's int keys box to Integer, so a lookup matches only when SENDING_PARAMS holds
     * an Integer with the same value.
     */
    private static final Map<Object, MRGSAdvertImpl> sAdverts = new ConcurrentHashMap<Object, MRGSAdvertImpl>();

    public static void registerAdvert(int id, MRGSAdvertImpl advert) {
        sAdverts.put(id, advert);
    }

    // The answer to a check goes, on the UI thread, to the advert whose id the request sent.
    private static void onAnswer(MRGSMap request, final MRGSMap answer) {
        Object action = asMap(request.get("GET")).get("action");
        if (answer == null || !(AdvertisingCheckRequest.ACTION.equals(action) || AdvertisingTestChecktRequest.ACTION.equals(action))) {
            return;
        }
        final MRGSAdvertImpl advert = sAdverts.get(asMap(request.get("SENDING_PARAMS")).get(AdvertisingCheckRequest.ADVERTISING_ID));
        if (advert != null) {
            MRGSThreadUtil.invokeInUiThread(new Runnable() {
                @Override
                public void run() {
                    // A roller key in the answer selects the roller map with true; otherwise the
                    // campaign map goes with false.
                    boolean roller = answer.containsKey("roller");
                    advert.processContentCheck((MRGSMap) answer.get(roller ? "roller" : "campaign"), roller);
                }
            });
        }
    }

    private static String queryString(MRGSMap params) throws UnsupportedEncodingException {
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<Object, Object> entry : params.entrySet()) {
            if (sb.length() > 0) {
                sb.append('&');
            }
            // URLEncoder encodes UTF-8 bytes and turns spaces into +, so a b becomes a+b; a null
            // value becomes the text null.
            sb.append(URLEncoder.encode(String.valueOf(entry.getKey()), "UTF-8"));
            sb.append('=');
            sb.append(URLEncoder.encode(String.valueOf(entry.getValue()), "UTF-8"));
        }
        return sb.toString();
    }

    private static MRGSMap asMap(Object value) {
        return value instanceof MRGSMap ? (MRGSMap) value : new MRGSMap();
    }
}
