/*
 * Downloads each advertising campaign's image and optional video into its own subfolder of a cache
 * directory and reports each outcome to a delegate. loadContent sets the shared _contentLoaded
 * flag to true, then loadCampaign either reports an already cached campaign, rejects a path that
 * leaves the cache, or starts a LoadingTask. Each task downloads its files, checks their MD5
 * hashes, removes itself from _tasks and can clear _contentLoaded. isContentAvailable is true only
 * when no task is pending and nothing has failed since the last loadContent, while exists and
 * removeContent work on the same cached files.
 */
package ru.pelraro.mrgservice.advertising;

import android.os.AsyncTask;
import android.support.annotation.NonNull;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeMap;

import ru.pelraro.mrgservice.MRGS;
import ru.pelraro.mrgservice.MRGSDevice;
import ru.pelraro.mrgservice.MRGSLog;
import ru.pelraro.mrgservice.advertising.data.MRGSAdvertisingSlider;
import ru.pelraro.mrgservice.utils.MRGSPair;
import ru.pelraro.mrgservice.utils.MRGSStreamUtils;

public class MRGSAdvertisingLoader {

    interface MRGSAdvertisingLoadingDelegate {
        void onContentLoaded();
        void onContentLoadingFailed(LoadingStatus errorCode);
    }

    /**
     * One download: link is appended to SERVER_HOST, data is the destination file, and hash is the
     * MD5 that the downloaded file must match.
     */
    static class Job {
        final String link;
        final File data;
        final String hash;

        Job(String link, File data, String hash) {
            this.link = link;
            this.data = data;
            this.hash = hash;
        }
    }

    class LoadingTask extends AsyncTask<Void, Void, LoadingStatus> {
        private final String _campaignId;
        private final List<Job> _data;

        LoadingTask(String id, List<Job> data) {
            _data = data;
            _campaignId = id;
        }

        /**
         * Runs off the main thread and handles jobs in list order; the first download error or
         * hash mismatch returns at once, so a broken image means the video is never fetched, and
         * an empty job list returns OK.
         */
        @Override
        protected LoadingStatus doInBackground(Void... params) {

            LoadingStatus status = LoadingStatus.OK;

            for (Job entry : _data) {
                status = downloadFile(entry.link, entry.data);
                if (status != LoadingStatus.OK) {
                    return status;
                }

                // A file with the wrong hash stays on disk, but exists() hashes the file again and
                // so never treats it as cached.
                String fileHash = MRGS.md5File(entry.data.getAbsolutePath());
                if (!fileHash.equals(entry.hash)) {
                    return LoadingStatus.BROKEN_FILE;
                }
            }
            return status;
        }

        /**
         * The output stream is opened before connecting, so the file is created or truncated even
         * when the server then answers with another status; FileNotFoundException maps to
         * STORAGE_ERROR and any other IOException to NO_CONNECTION.
         */
        @NonNull
        private LoadingStatus downloadFile(String link, File file) {
            try {
                MRGSLog.vp("MRGSAdvertising saving content from url: " + link + " at path " + file.getAbsolutePath());
                OutputStream os = new BufferedOutputStream(new FileOutputStream(file));
                URL url = new URL(SERVER_HOST + link);
                HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                // Only status 200 counts as success; every other response code gives
                // INVALID_REQUEST.
                if (connection.getResponseCode() == 200) {
                    InputStream in = connection.getInputStream();
                    MRGSStreamUtils.copy(in, os);
                    os.flush();
                    os.close();
                    in.close();
                    MRGSLog.vp("MRGSAdvertising saved content from url: " + url + " at path " + file.getAbsolutePath());
                    return LoadingStatus.OK;
                } else {
                    os.close();
                    return LoadingStatus.INVALID_REQUEST;
                }
            } catch (FileNotFoundException e) {
                e.printStackTrace();
                return LoadingStatus.STORAGE_ERROR;

            } catch (IOException e) {
                e.printStackTrace();
                return LoadingStatus.NO_CONNECTION;
            }
        }

        /**
         * Runs on the main thread; the campaign id is removed from _tasks before the delegate is
         * called, so a delegate that checks isContentAvailable no longer sees this campaign as
         * pending, and a slider of three campaigns produces three callbacks.
         */
        @Override
        protected void onPostExecute(LoadingStatus status) {

            // One failed campaign keeps the whole load from counting as available.
            _contentLoaded &= status.equals(LoadingStatus.OK);
            _tasks.remove(_campaignId);

            if (status.equals(LoadingStatus.OK))
                _delegate.onContentLoaded();
            else
                _delegate.onContentLoadingFailed(status);
        }
    }

    enum LoadingStatus {
        OK,
        INCORRECT_PARAMS,
        STORAGE_ERROR,
        NO_CONNECTION,
        INVALID_REQUEST,
        SERVER_ERROR,
        BROKEN_FILE
    }

    /**
     * Job links are relative to this host, so a link "a/b.png" is fetched from SERVER_HOST +
     * "a/b.png".
     */
    static final String SERVER_HOST = "http://ads-content.example/";
    /**
     * Set to true by each loadContent call and cleared afterwards only by failures or
     * removeContent.
     */
    private boolean _contentLoaded;
    private MRGSAdvertisingLoadingDelegate _delegate;
    /**
     * Pending tasks keyed by campaign id; loading the same id twice replaces the entry, and
     * whichever task finishes first removes the key.
     */
    private TreeMap<String, LoadingTask> _tasks = new TreeMap<>();

    MRGSAdvertisingLoader(MRGSAdvertisingLoadingDelegate delegate) {
        _delegate = delegate;
    }

    /**
     * Campaigns are handled one by one, so one call can produce both successes and failures; an
     * empty campaign list leaves the flag true and sends no callback.
     */
    void loadContent(MRGSAdvertisingSlider slider, File cacheDir) {
        List<MRGSAdvertisingCampaign> campaigns = slider.getCampaigns();
        _contentLoaded = true;

        for (MRGSAdvertisingCampaign campaign : campaigns) {
            loadCampaign(campaign, cacheDir);
        }
    }

    void loadContent(final MRGSAdvertisingCampaign campaign, final File cacheDir) {
        _contentLoaded = true;
        loadCampaign(campaign, cacheDir);
    }

    /**
     * A null campaign or cache directory returns without touching the flag or the delegate; an
     * image file name is required (its absence fails with INVALID_REQUEST), while the video is
     * optional.
     */
    void loadCampaign(final MRGSAdvertisingCampaign campaign, final File cacheDir) {

        if (campaign == null || cacheDir == null) {
            return;
        }

        MRGSPair<String, String> image = MRGSAdvertisingUtils.getSuitableImagePath(campaign, MRGSDevice.instance().getApplicationWidth(), MRGSDevice.instance().getApplicationHeight());
        String imageFileName = MRGSAdvertisingUtils.getImageFileName(campaign, MRGSDevice.instance());
        String videoFileName = MRGSAdvertisingUtils.getVideoFileName(campaign, MRGSDevice.instance());

        if (imageFileName != null) {
            File campaignDir = new File(cacheDir, campaign.getId());
            File imageFile = new File(campaignDir, imageFileName);
            File videoFile = videoFileName != null ? new File(campaignDir, videoFileName) : null;
            // Canonical-path checks stop ids or file names such as "../x" from resolving outside
            // cacheDir or the campaign folder; such a campaign fails with INCORRECT_PARAMS before
            // any folder is created.
            if (!isInside(cacheDir, campaignDir) || !isInside(campaignDir, imageFile)
                    || (videoFile != null && !isInside(campaignDir, videoFile))) {
                _contentLoaded = false;
                _delegate.onContentLoadingFailed(LoadingStatus.INCORRECT_PARAMS);
                return;
            }
            // A campaign whose files already exist with matching hashes is reported loaded at
            // once, without a task.
            if (!exists(campaign, cacheDir)) {
                campaignDir.mkdirs();

                ArrayList<Job> data = new ArrayList<>();
                // The image pair's first value is used as the link and its second as the expected
                // hash, the same value exists() compares against.
                data.add(new Job(image.first, imageFile, image.second));

                if (videoFile != null) {
                    data.add(new Job(campaign.getVideoUrl(), videoFile, campaign.getVideoHash()));
                }

                LoadingTask task = new LoadingTask(campaign.getId(), data);
                // The task is registered before execute so that isContentAvailable stays false
                // until onPostExecute removes it.
                _tasks.put(campaign.getId(), task);
                task.execute();
            } else {
                _delegate.onContentLoaded();
            }
        } else {
            _contentLoaded = false;
            _delegate.onContentLoadingFailed(LoadingStatus.INVALID_REQUEST);
        }
    }

    boolean isContentAvailable() {
        return _contentLoaded && _tasks.size() == 0;
    }

    /**
     * A trailing separator is added so that "/cache/ab" is not treated as inside "/cache/a"; base
     * is never inside itself, and an IOException while resolving paths counts as outside.
     */
    private static boolean isInside(File base, File file) {
        try {
            String basePath = base.getCanonicalPath();
            String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
            return file.getCanonicalPath().startsWith(prefix);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Every campaign must be cached; a slider with an empty campaign list counts as existing.
     */
    public boolean exists(MRGSAdvertisingSlider slider, File cacheDir) {
        if (slider == null || cacheDir == null) {
            return false;
        }
        boolean exists = true;
        List<MRGSAdvertisingCampaign> campaigns = slider.getCampaigns();
        for (MRGSAdvertisingCampaign campaign : campaigns) {
            exists &= exists(campaign, cacheDir);
        }
        return exists;
    }

    /**
     * The image must exist and match its hash; when there is no image file name the result starts
     * false and the &= keeps it false, so such a campaign never counts as cached, and the video is
     * checked only when it has a name.
     */
    public boolean exists(MRGSAdvertisingCampaign campaign, File cacheDir) {
        File campaignDir = new File(cacheDir, campaign.getId());
        if (campaignDir.exists()) {
            boolean exists = false;

            MRGSPair<String, String> image = MRGSAdvertisingUtils.getSuitableImagePath(campaign, MRGSDevice.instance().getApplicationWidth(),
                    MRGSDevice.instance().getApplicationHeight());
            String imageFileName = MRGSAdvertisingUtils.getImageFileName(campaign, MRGSDevice.instance());
            String videoFileName = MRGSAdvertisingUtils.getVideoFileName(campaign, MRGSDevice.instance());

            if (imageFileName != null) {
                File dataFile = new File(campaignDir, imageFileName);

                exists = dataFile.exists() && image.second.equals(MRGS.md5File(dataFile.getAbsolutePath()));
            }
            if (videoFileName != null) {
                File dataFile = new File(campaignDir, videoFileName);

                exists &= dataFile.exists() && campaign.getVideoHash().equals(MRGS.md5File(dataFile.getAbsolutePath()));
            }
            return exists;
        } else {
            return false;
        }
    }

    /**
     * Paths come from the utility's local-path helpers; with no image path nothing happens,
     * otherwise _contentLoaded is cleared even if nothing gets deleted.
     */
    public void removeContent(MRGSAdvertisingCampaign campaign, File cacheDir) {
        String imageFilePath = MRGSAdvertisingUtils.getImageLocalFilePath(campaign, cacheDir);
        String videoFilePath = MRGSAdvertisingUtils.getVideoLocalFilePath(campaign, cacheDir);

        if (imageFilePath != null) {
            File imageFile = new File(imageFilePath);
            _contentLoaded = false;
            if (imageFile.exists() && isInside(cacheDir, imageFile)) {
                imageFile.delete();
                MRGSLog.vp("MRGSAdvertising content removed at path " + imageFilePath);

                // The video and the folder are removed only after the image was found and deleted.
                if (videoFilePath != null) {
                    File videoFile = new File(videoFilePath);

                    if (videoFile.exists() && isInside(cacheDir, videoFile)) {
                        videoFile.delete();
                        MRGSLog.vp("MRGSAdvertising content removed at path " + videoFilePath);
                    }
                }

                // File.delete on a directory only succeeds when the directory is empty, so any
                // leftover file keeps the campaign folder.
                File campaignDir = new File(MRGSAdvertisingUtils.getCampaignLocalPath(campaign, cacheDir));
                if (isInside(cacheDir, campaignDir)) {
                    campaignDir.delete();
                }
            } else {
                MRGSLog.error("MRGSAdvertising Can not delete content. No file at path " + imageFilePath);
            }
        }
    }
}
