/*
 * Runs video actions one Intent at a time, reading an ActionType and a ResultReceiver from each
 * Intent and sending a result code and a Bundle back through that receiver. Retrieval merges
 * thumbnail folders found under the app's files directory with the user's active videos fetched
 * from the server through a blocking Volley future. Remove and undo-remove rename a video's folder
 * to and from a "Temp"-prefixed name. Those two actions, and play, upload and download, then queue
 * a statistics PUT whose response is only logged. Code 0 means success, and 1 means failure or,
 * for retrieval, an empty list.
 */
package com.dorvimex.services.library;

import android.app.IntentService;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.os.ResultReceiver;
import android.util.Log;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.JsonRequest;
import com.android.volley.toolbox.RequestFuture;
import com.android.volley.toolbox.StringRequest;
import com.dorvimex.model.VideoItem;
import com.dorvimex.services.VolleyHttpService;
import com.dorvimex.util.Constants;

import java.io.File;
import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.concurrent.ExecutionException;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * IntentService runs onHandleIntent on a single worker thread, so the blocking future.get in
 * getExternalVideos does not stall the UI thread, and queued Intents are handled in order.
 */
public class VideoService extends IntentService {

    // region - Fields
    private final String TAG = getClass().getName();
    // endregion

    // region - Constructor
    public VideoService() {
        // The name given to IntentService labels its worker thread.
        super("VideoService");
    }
    // endregion

    // region - Overrides
    @Override
    protected void onHandleIntent(Intent incomingIntent) {

        // Get the action to do:
        ActionType workToDo = (ActionType)incomingIntent.getSerializableExtra("ACTION_TYPE");

        // Get the result receiver:
        ResultReceiver receiver = incomingIntent.getParcelableExtra("videoReceiver");

        // Do the requested work:
        int workResultCode = 1;
        // The video stays null for create and retrieve, so those replies carry a null "video"
        // entry.
        VideoItem video = null;
        // The Bundle is created before the switch so that retrieval can add "videos" ahead of the
        // common keys added below.
        Bundle bundle = new Bundle();
        switch (workToDo) {
            case ACTION_CREATED:

                String owner = incomingIntent.getStringExtra("owner");
                String title = incomingIntent.getStringExtra("title");
                workResultCode = insertVideo(owner, title);
                break;

            case ACTION_RETRIEVER:

                String email = incomingIntent.getStringExtra("email");
                // Retrieval answers 1 when both local and server lists are empty, and 0 with the
                // list stored under "videos" otherwise.
                workResultCode = 1;
                ArrayList<VideoItem> videos = retrieveVideos(email);
                if (videos.size() > 0) {
                    workResultCode = 0;
                    bundle.putSerializable("videos", videos);
                }
                break;

            case ACTION_PLAY:

                video = (VideoItem)incomingIntent.getSerializableExtra("video");
                workResultCode = playVideo(video);
                break;

            case ACTION_REMOVE:

                // removeVideo rewrites this item's path to point at its Temp folder, and this same
                // object is returned below under "video", so the caller receives the new path.
                video = (VideoItem)incomingIntent.getSerializableExtra("video");
                workResultCode = removeVideo(video);
                break;

            case ACTION_UNDO_REMOVE:

                video = (VideoItem)incomingIntent.getSerializableExtra("video");
                workResultCode = undoRemoveVideo(video);
                break;

            case ACTION_UPLOAD:

                video = (VideoItem)incomingIntent.getSerializableExtra("video");
                workResultCode = uploadVideoToS3(video);
                break;

            case ACTION_DOWNLOAD:

                video = (VideoItem)incomingIntent.getSerializableExtra("video");
                workResultCode = downloadVideoFromS3(video);
                break;
        }

        // Send back the data to the received sender:
        bundle.putInt("SERVICE", 1);
        // These shared keys tell the receiver which action finished. "position" echoes the
        // caller's list index, or -1 if none was given.
        bundle.putSerializable("WORK_DONE", workToDo);
        bundle.putSerializable("video", video);
        bundle.putInt("position", incomingIntent.getIntExtra("position", -1));
        receiver.send(workResultCode, bundle);
    }
    // endregion

    // region - Private Methods
    private int insertVideo(String owner, String title) {

        // The result only shows whether the JSON body could be built. The POST is queued and runs
        // asynchronously, so server errors are only logged and never change the returned code.
        int result = 0;

        // Notify the server we started recording a video:
        String url = Constants.SERVER_URL + "/video/";
        JSONObject request = new JSONObject();
        try {
            request.put("owner", owner);
            request.put("title", title);
        } catch (JSONException e) {
            result = 1;
            Log.e(TAG, "[VideoService] Error creating inserting request of a video: " + e.getMessage());
        }
        JsonRequest<JSONObject> jsonRequest = new JsonObjectRequest(Request.Method.POST, url, request, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                Log.i(TAG, "[VideoService] Video inserted: " + response.toString());
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.e(TAG, "[VideoService] Error inserting video: " + error.getMessage());
            }
        });

        VolleyHttpService.getInstance(this).addToRequestQueue(jsonRequest);

        return result;
    }
    /**
     * Local videos come first, in sorted order. Server videos not already in that list are
     * appended after them, flagged as remote, in the order the server sent them. Matching relies
     * on VideoItem's equals.
     */
    private ArrayList<VideoItem> retrieveVideos(String email) {

        // Retrieve the internal videos (files):
        ArrayList<VideoItem> internal = getInternalVideos(email);

        // Retrieve the external videos (server):
        ArrayList<VideoItem> external = getExternalVideos(email);

        // Merge internal and external lists:
        if (!internal.containsAll(external)) {
            // The containsAll check skips the loop when every server video is already local.
            for (VideoItem video : external) {
                if (!internal.contains(video)) {
                    video.setRemote(true);
                    internal.add(video);
                }
            }
        }

        return internal;
    }
    /**
     * updateStatistics indexes Constants.ACTION_VALUES: play uses 0, remove 1, undo-remove 2,
     * upload 3 and download 4.
     */
    private int playVideo(VideoItem video) {

        return updateStatistics(video, 0);
    }
    /**
     * Statistics are sent only after the folder rename succeeds. A failed rename returns 1 without
     * contacting the server.
     */
    private int removeVideo(VideoItem video) {

        int result = 1;
        if (renameToTempFolder(video)) {
            result = updateStatistics(video, 1);
        }
        return result;
    }
    /**
     * Mirrors removeVideo. The folder must still exist under its Temp name, which holds only until
     * the next retrieval deletes it.
     */
    private int undoRemoveVideo(VideoItem video) {

        int result = 1;
        if (renameToActiveFolder(video)) {
            result = updateStatistics(video, 2);
        }
        return result;
    }
    /**
     * Only records the upload action on the server. No file is transferred here.
     */
    private int uploadVideoToS3(VideoItem video) {

        return updateStatistics(video, 3);
    }
    /**
     * Only records the download action on the server. No file is transferred here.
     */
    private int downloadVideoFromS3(VideoItem video) {

        return updateStatistics(video, 4);
    }
    /**
     * Scans each entry of the files directory. A folder whose path contains the e-mail, does not
     * contain "Temp" and holds thumbnail.jpg becomes a VideoItem. Any entry whose path contains
     * "Temp" is deleted, which clears folders left by removals that were not undone. Entries
     * ending in ".Fabric" are never listed.
     */
    private ArrayList<VideoItem> getInternalVideos(String email) {

        ArrayList<VideoItem> videos = new ArrayList<VideoItem>();

        // Video folders in the internal storage must exist in order to have videos, read them:
        File mediaStorageDir = new File("/data/data/com.dorvimex/files/");
        // listFiles returns null when the directory does not exist or cannot be read, and in that
        // case an empty list is returned.
        File[] folders = mediaStorageDir.listFiles();

        // Check if it is empty or not:
        if (folders != null) {
            for (File folder : folders) {
                if (!folder.getAbsolutePath().endsWith(".Fabric") && folder.getAbsolutePath().contains(email) && !folder.getAbsolutePath().contains("Temp")) {
                    if (new File(folder.getAbsolutePath() + File.separator + "thumbnail.jpg").exists()) {
                        String videoPath = folder.getAbsolutePath() + File.separator + "thumbnail.jpg";
                        // Folder names are the whole e-mail followed by a yyyyMMddHHmmss stamp,
                        // so the stamp is the name's last 14 characters.
                        String date = folder.getName().substring(folder.getName().length() - 14);
                        SimpleDateFormat fromDisk = new SimpleDateFormat("yyyyMMddHHmmss");
                        Date videoDate = null;
                        try {
                            videoDate = fromDisk.parse(date);
                        } catch (ParseException e) {
                            e.printStackTrace();
                        }
                        SimpleDateFormat toView = new SimpleDateFormat("dd-MM-yyyy HH:mm");
                        // The stamp digits are read as a long. Because the fields run from year
                        // down to second, larger numbers are later recordings.
                        VideoItem video = new VideoItem(videoPath, toView.format(videoDate), Long.parseLong(date), email);
                        videos.add(video);
                    }
                } else if (folder.getAbsolutePath().contains("Temp")) {
                    // A trailing separator is added because deleteVideoFolder strips it off again
                    // when it derives the folder name.
                    deleteVideoFolder(folder.getAbsolutePath() + File.separator);
                }
            }

            // Order videos (base video comparator on VideoItem):
            Collections.sort(videos);
        }

        return videos;
    }
    /**
     * Builds VideoItems from the server's JSON array of active videos for the e-mail. On any
     * request or parse failure, it returns whatever was collected so far.
     */
    private ArrayList<VideoItem> getExternalVideos(String email) {

        ArrayList<VideoItem> videos = new ArrayList<VideoItem>();

        // Extract the videos from the server:
        String url = Constants.SERVER_URL + "/video/active/user/:email/".replace(":email", email);
        // The future serves as both success and error listener, so get() either returns the body
        // or throws an ExecutionException that wraps the VolleyError.
        RequestFuture<String> future = RequestFuture.newFuture();
        StringRequest stringRequest = new StringRequest(Request.Method.GET, url, future, future);

        VolleyHttpService.getInstance(this).addToRequestQueue(stringRequest);
        try {

            // Get the request value:
            String response = future.get();

            // Check if there are video objects for that user:
            if (response != null && (response.compareTo("null") != 0)) {
                // A body that is literally "null" means the user has no videos, and the list stays
                // empty.
                try {

                    // A JSON response for the array of videos:
                    JSONArray videosFromUser = new JSONArray(response);

                    // Iterate over objects and create a VideoItem:
                    for (int i = 0; i < videosFromUser.length(); i++) {
                        JSONObject videoResponse = (JSONObject)videosFromUser.get(i);
                        String title = videoResponse.getString("title");
                        // Titles that would resolve outside the files directory, such as one
                        // containing "../", are skipped before they are used to build a path.
                        if (!isInsideFolder(new File("/data/data/com.dorvimex/files/"), title)) {
                            Log.e(TAG, "[VideoService] Ignoring video with an invalid title: " + title);
                            continue;
                        }
                        // Uses the same files/<title>/thumbnail.jpg layout as local videos, so a
                        // remote item points where its folder would be if it were present.
                        String videoPath = "/data/data/com.dorvimex/files/" + title + File.separator + "thumbnail.jpg";
                        // Same 14-character stamp rule as for internal folders. The server title
                        // must end with the timestamp.
                        String date = title.substring(title.length() - 14);
                        SimpleDateFormat fromDisk = new SimpleDateFormat("yyyyMMddHHmmss");
                        Date videoDate = null;
                        try {
                            videoDate = fromDisk.parse(date);
                        } catch (ParseException e) {
                            e.printStackTrace();
                        }
                        SimpleDateFormat toView = new SimpleDateFormat("dd-MM-yyyy HH:mm");
                        VideoItem videoItem = new VideoItem(videoPath, toView.format(videoDate), Long.parseLong(date), email);
                        videos.add(videoItem);
                    }
                } catch (JSONException e) {
                    // A malformed body or element ends the loop, but items added before it stay in
                    // the returned list.
                    e.printStackTrace();
                }
            }
        } catch (InterruptedException ie) {
            // An interrupt or a failed request happens before any item is added, so the list comes
            // back empty.
            Log.e(TAG, "[VideoService] Error getting active videos due to an InterruptedException: " + ie.getMessage());
        } catch (ExecutionException ee) {
            Log.e(TAG, "[VideoService] Error getting active videos due to an ExecutionException: " + ee.getMessage());
        }

        return videos;
    }
    /**
     * Canonicalizing resolves ".." and symbolic links. The trailing separator on the base stops a
     * sibling such as "files2" from matching "files". For example, the name "../x" resolves beside
     * files, not under it, and gives false. An empty name resolves to the base itself, which lacks
     * the trailing separator, so it also gives false. An I/O error counts as outside.
     */
    private boolean isInsideFolder(File base, String name) {
        try {
            String basePath = base.getCanonicalPath() + File.separator;
            return new File(base, name).getCanonicalPath().startsWith(basePath);
        } catch (IOException e) {
            return false;
        }
    }
    /**
     * Deletes only the direct children and then the folder, so a folder holding a subfolder that
     * is not empty is not removed. After the folder is deleted, it also removes the transcoded mp4
     * in the public Downloads directory named after the folder.
     */
    private boolean deleteVideoFolder(String videoPath) {

        // Extract the folder path and remove it (sub-files and the folder):
        File folder = new File(videoPath);

        String[] files = folder.list();
        for (String s : files) {
            File currentFile = new File(folder.getPath(), s);
            currentFile.delete();
        }

        // Remove the folder:
        boolean deleted = folder.delete();
        if (deleted) {
            // Cuts off the files-directory prefix and the trailing separator. For example,
            // ".../files/TempX/" gives "TempX", and the file removed is
            // "transcode_dorvimex_TempX.mp4".
            String recordtime = videoPath.substring("/data/data/com.dorvimex/files/".length(), videoPath.length()-1);
            String transDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getAbsolutePath();
            String transPath = transDir + File.separator + "transcode_dorvimex_" + recordtime +".mp4";
            File transFile = new File(transPath);
            transFile.delete();
        }

        return deleted;
    }
    /**
     * For the path ".../files/<email><stamp>/thumbnail.jpg", folderPath is
     * ".../files/<email><stamp>/", the root is ".../files/", and the target is
     * ".../files/Temp<email><stamp>/". The e-mail is quoted because split takes a regex and an
     * e-mail's dots would otherwise match any character. Once renamed, the folder drops out of
     * getInternalVideos and is deleted by the next retrieval unless it is renamed back first.
     */
    private boolean renameToTempFolder(VideoItem video) {

        // Rename the folder from its name to a support temporal folder (Temp):
        boolean renamed = false;
        String folderPath = video.getVideoPath().split("thumbnail.jpg")[0];
        String folderRootPath = folderPath.split(Pattern.quote(video.getUser()))[0];
        String folderName = folderPath.substring(folderPath.indexOf(video.getUser()));
        String renamedFolderName = folderRootPath + "Temp" + folderName;
        File folderRenamed = new File(folderPath);
        if (folderRenamed.renameTo(new File(renamedFolderName))) {

            // Change the video path to point to the new renamed folder (temp):
            video.setVideoPath(renamedFolderName + "thumbnail.jpg");
            renamed = true;
        }

        return renamed;
    }
    /**
     * Reverses renameToTempFolder by removing the first "Temp" from the path. For example,
     * ".../files/Temp<email><stamp>/" becomes ".../files/<email><stamp>/", and the item's path is
     * updated to match.
     */
    private boolean renameToActiveFolder(VideoItem video) {

        // Rename the folder from its temp name to its proper name:
        boolean renamed = false;
        String folderPath = video.getVideoPath().split("thumbnail.jpg")[0];
        String folderRootPath = folderPath.split("Temp")[0];
        String folderName = folderPath.substring(folderPath.indexOf("Temp") + "Temp".length());
        String renamedFolderName = folderRootPath + folderName;
        File folderRenamed = new File(folderPath);
        if (folderRenamed.renameTo(new File(renamedFolderName))) {

            // Change the video path to point to the new renamed folder:
            video.setVideoPath(renamedFolderName + "thumbnail.jpg");
            renamed = true;
        }

        return renamed;
    }
    /**
     * The id in the URL is getUser() followed by getDate(). The action must be a valid index into
     * Constants.ACTION_VALUES. As in insertVideo, the return value only shows whether the body was
     * built, because the PUT itself runs asynchronously.
     */
    private int updateStatistics(VideoItem video, int action) {

        int result = 0;

        // Notify the server of the action done on the video:
        String url = Constants.SERVER_URL + "/video/:id/statistics".replace(":id", video.getUser() + video.getDate());
        JSONObject request = new JSONObject();
        try {
            request.put("email", video.getUser());
            request.put("action", Constants.ACTION_VALUES[action]);
        } catch (JSONException e) {
            result = 1;
        }
        JsonRequest<JSONObject> jsonRequest = new JsonObjectRequest(Request.Method.PUT, url, request, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                Log.i(TAG, "[VideoService] Video statistics updated: " + response.toString());
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.e(TAG, "[VideoService] Error updating video statistics: " + error.getMessage());
            }
        });

        VolleyHttpService.getInstance(this).addToRequestQueue(jsonRequest);

        return result;
    }
    // endregion

    // region - Enumerator
    public enum ActionType {

        /**
         * Each constant selects one branch of onHandleIntent and is sent back under "WORK_DONE".
         */
        ACTION_CREATED,
        ACTION_RETRIEVER,
        ACTION_PLAY,
        ACTION_REMOVE,
        ACTION_UNDO_REMOVE,
        ACTION_UPLOAD,
        ACTION_DOWNLOAD
    }
    // endregion
}
