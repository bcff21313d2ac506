/*
 * Parses a slider from an MRGSMap. It requires a String id and an MRGSList of campaigns, reads
 * clickInSeconds from any Number, and keeps only the list entries that are maps which
 * MRGSAdvertisingCampaign.fromMRGSMap accepts.
 */
package ru.pelraro.mrgservice.advertising.data;

import java.util.ArrayList;
import java.util.List;

import ru.pelraro.mrgservice.MRGSList;
import ru.pelraro.mrgservice.MRGSMap;
import ru.pelraro.mrgservice.advertising.MRGSAdvertisingCampaign;

/**
 * A roller of campaigns shown page by page; clicks count only after clickInSeconds.
 */
public class MRGSAdvertisingSlider {
    private String id;
    private int clickInSeconds;
    private final List<MRGSAdvertisingCampaign> campaigns = new ArrayList<>();

    /**
     * Null when the map lacks an id or holds no valid campaign; invalid campaigns are left out.
     */
    public static MRGSAdvertisingSlider fromMRGSMap(MRGSMap map) {
        if (map == null || !(map.objectForKey("id") instanceof String) || !(map.objectForKey("campaigns") instanceof MRGSList)) {
            return null;
        }
        MRGSAdvertisingSlider slider = new MRGSAdvertisingSlider();
        slider.id = (String) map.objectForKey("id");
        Object clickInSeconds = map.objectForKey("clickInSeconds");
        // A missing or non-numeric clickInSeconds becomes 0, and a value such as 2.7 is cut to 2
        // by intValue.
        slider.clickInSeconds = clickInSeconds instanceof Number ? ((Number) clickInSeconds).intValue() : 0;
        for (Object object : (MRGSList) map.objectForKey("campaigns")) {
            // Entries that are not maps, or that the campaign parser turns into null, are skipped
            // rather than failing the whole slider.
            MRGSAdvertisingCampaign campaign = object instanceof MRGSMap ? MRGSAdvertisingCampaign.fromMRGSMap((MRGSMap) object) : null;
            if (campaign != null) {
                slider.campaigns.add(campaign);
            }
        }
        return slider.campaigns.isEmpty() ? null : slider;
    }

    public String getId() {
        return id;
    }

    /**
     * The internal list itself is returned, so a caller that changes it changes the slider.
     */
    public List<MRGSAdvertisingCampaign> getCampaigns() {
        return campaigns;
    }

    public int getClickInSeconds() {
        return clickInSeconds;
    }
}
