/*
 * Chooses which image or video URL of a campaign to use for the screen and maps it to a cache path
 * of the form cacheDir/<campaign id>/<last URL path segment>. The image is the one with the lowest
 * fit score. The file name helpers feed localPath, which returns null when there is no file name,
 * so callers get null for a campaign without images or video.
 */
package ru.pelraro.mrgservice.advertising;

import android.net.Uri;

import java.io.File;

import ru.pelraro.mrgservice.MRGSDevice;
import ru.pelraro.mrgservice.utils.MRGSPair;

/**
 * Picks a campaign's files and places them at cacheDir/<campaign id>/<the url's file name>.
 */
public class MRGSAdvertisingUtils {

    /**
     * The image whose shape is closest to width x height, then whose width is closest, as
     * (url, md5); null when the campaign has no images.
     */
    public static MRGSPair<String, String> getSuitableImagePath(MRGSAdvertisingCampaign campaign, int width, int height) {
        MRGSAdvertisingCampaign.Image best = null;
        // A height of zero or less falls back to a square target (ratio 1) instead of dividing by
        // zero.
        float ratio = height > 0 ? (float) width / height : 1;
        for (MRGSAdvertisingCampaign.Image image : campaign.getImages()) {
            // The strict < keeps the earlier image on a tie, so list order breaks ties.
            if (best == null || fit(image, ratio, width) < fit(best, ratio, width)) {
                best = image;
            }
        }
        return best != null ? new MRGSPair<>(best.url, best.hash) : null;
    }

    private static float fit(MRGSAdvertisingCampaign.Image image, float ratio, int width) {
        float imageRatio = image.height > 0 ? (float) image.width / image.height : 0;
        // The ratio gap is multiplied by 100000 so that it dominates, and width distance only
        // separates near-equal shapes. Example for a 1080x1920 target (0.5625): a 720x1280 image
        // scores 0 + 360 = 360, while a 1080x1800 image (0.6) scores 0.0375*100000 + 0 = 3750, so
        // the same-shape image wins. An image with height 0 gets ratio 0.
        return Math.abs(imageRatio - ratio) * 100000 + Math.abs(image.width - width);
    }

    public static String getImageFileName(MRGSAdvertisingCampaign campaign, MRGSDevice device) {
        MRGSPair<String, String> image = getSuitableImagePath(campaign, device.getApplicationWidth(), device.getApplicationHeight());
        return image != null ? fileName(image.first) : null;
    }

    public static String getVideoFileName(MRGSAdvertisingCampaign campaign, MRGSDevice device) {
        return campaign.getVideoUrl() != null ? fileName(campaign.getVideoUrl()) : null;
    }

    public static String getImageLocalFilePath(MRGSAdvertisingCampaign campaign, File cacheDir) {
        return localPath(campaign, cacheDir, getImageFileName(campaign, MRGSDevice.instance()));
    }

    public static String getVideoLocalFilePath(MRGSAdvertisingCampaign campaign, File cacheDir) {
        return localPath(campaign, cacheDir, getVideoFileName(campaign, MRGSDevice.instance()));
    }

    public static String getCampaignLocalPath(MRGSAdvertisingCampaign campaign, File cacheDir) {
        return new File(cacheDir, campaign.getId()).getAbsolutePath();
    }

    private static String localPath(MRGSAdvertisingCampaign campaign, File cacheDir, String fileName) {
        return fileName != null ? new File(getCampaignLocalPath(campaign, cacheDir), fileName).getAbsolutePath() : null;
    }

    private static String fileName(String url) {
        return Uri.parse(url).getLastPathSegment();
    }
}
