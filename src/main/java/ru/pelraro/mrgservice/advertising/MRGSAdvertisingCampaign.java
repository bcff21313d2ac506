/*
 * Builds a campaign from a map shaped like MRGSJson output, copying its id, link, type, images
 * and, for video, the video url and hash; getters expose the parsed values.
 */
package ru.pelraro.mrgservice.advertising;

import java.util.ArrayList;
import java.util.List;

import ru.pelraro.mrgservice.MRGSList;
import ru.pelraro.mrgservice.MRGSMap;

/**
 * One campaign as the check answer describes it: its images (one is picked for the screen size),
 * an optional video and the link a click opens.
 */
public class MRGSAdvertisingCampaign {
    public enum ContentType {
        STATIC,
        VIDEO
    }

    /**
     * One image variant as the answer lists it, with its pixel size.
     */
    public static class Image {
        public final String url;
        public final String hash;
        public final int width;
        public final int height;

        Image(String url, String hash, int width, int height) {
            this.url = url;
            this.hash = hash;
            this.width = width;
            this.height = height;
        }
    }

    private String id;
    private ContentType type;
    private String link;
    private String videoUrl;
    private String videoHash;
    private final List<Image> images = new ArrayList<>();

    /**
     * Null when the map lacks an id or images, or a video campaign lacks its video.
     */
    public static MRGSAdvertisingCampaign fromMRGSMap(MRGSMap map) {
        if (map == null || !(map.objectForKey("id") instanceof String) || !(map.objectForKey("images") instanceof MRGSList)) {
            return null;
        }
        MRGSAdvertisingCampaign campaign = new MRGSAdvertisingCampaign();
        campaign.id = (String) map.objectForKey("id");
        campaign.link = (String) map.objectForKey("link");
        // Any type other than video, including a missing one, gives STATIC.
        campaign.type = "video".equals(map.objectForKey("type")) ? ContentType.VIDEO : ContentType.STATIC;
        for (Object object : (MRGSList) map.objectForKey("images")) {
            // Each entry is cast straight to MRGSMap, and width and height to Number; intValue
            // truncates, so 320.7 gives 320.
            MRGSMap image = (MRGSMap) object;
            campaign.images.add(new Image((String) image.objectForKey("url"), (String) image.objectForKey("hash"),
                    ((Number) image.objectForKey("width")).intValue(), ((Number) image.objectForKey("height")).intValue()));
        }
        if (campaign.type == ContentType.VIDEO) {
            // A video campaign without a video map is dropped even when its images are valid.
            MRGSMap video = (MRGSMap) map.objectForKey("video");
            if (video == null) {
                return null;
            }
            campaign.videoUrl = (String) video.objectForKey("url");
            campaign.videoHash = (String) video.objectForKey("hash");
        }
        // An empty images list also gives null, for example id 7 with images [].
        return campaign.images.isEmpty() ? null : campaign;
    }

    public String getId() {
        return id;
    }

    public ContentType getType() {
        return type;
    }

    public String getLink() {
        return link;
    }

    public String getVideoUrl() {
        return videoUrl;
    }

    public String getVideoHash() {
        return videoHash;
    }

    /**
     * Returns the internal list itself, so changes by a caller alter the campaign.
     */
    public List<Image> getImages() {
        return images;
    }
}
