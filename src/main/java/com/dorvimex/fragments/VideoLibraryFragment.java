package com.dorvimex.fragments;

import android.app.ProgressDialog;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.OvershootInterpolator;
import android.widget.LinearLayout;

import com.amazonaws.mobileconnectors.s3.transferutility.TransferUtility;
import com.getbase.floatingactionbutton.FloatingActionButton;
import com.getbase.floatingactionbutton.FloatingActionsMenu;
import com.dorvimex.CourtActivity;
import com.dorvimex.R;
import com.dorvimex.RecordVideoActivity;
import com.dorvimex.adapters.VideoLibraryAdapter;
import com.dorvimex.listener.library.UndoRemoveVideoListener;
import com.dorvimex.model.User;
import com.dorvimex.model.VideoItem;
import com.dorvimex.services.library.VideoReceiver;
import com.dorvimex.services.library.VideoRetriever;
import com.dorvimex.services.library.VideoService;
import com.dorvimex.threads.ImportThread;
import com.dorvimex.util.S3Utils;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import jp.wasabeef.recyclerview.animators.SlideInLeftAnimator;

/**
 * Lists the user's videos, offers record and import buttons, and applies results from VideoService
 * through processServiceReturn.
 */
public class VideoLibraryFragment extends Fragment{
    private final String TAG = getClass().getName();

    private static final String SCHEME_FILE = "file";
    private static final String SCHEME_CONTENT = "content";

    private List<VideoItem> videos;

    //views
    private LinearLayout placeHolder;
    private RecyclerView recyclerView;
    private VideoLibraryAdapter videoLibraryAdapter;

    private FloatingActionsMenu recordMenuButton;
    private FloatingActionButton mobileRecordButton;
    private FloatingActionButton importVideoButton;
    private FloatingActionButton courtVideoButton;

    private ImportThread importThread;

    private User user;

    //video receiver if something change
    private VideoReceiver videoReceiver;

    private TransferUtility transferUtility;

    /**
     * Static constructor.
     * @param user User
     * @return the fragment created
     */
    public static VideoLibraryFragment newInstance(User user, VideoReceiver videoReceiver) {
        VideoLibraryFragment fragment = new VideoLibraryFragment();
        // A non-null user is required in practice, because onCreate and the record handlers read
        // user.getEmail(). onCreate reads both back from the arguments, which a recreated fragment
        // keeps.
        if (user != null) {
            Bundle args = new Bundle();
            args.putSerializable("user", user);
            args.putParcelable("videoReceiver", videoReceiver);
            fragment.setArguments(args);
            fragment.user = user;
            fragment.videoReceiver = videoReceiver;
        }
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        user = (User) getArguments().getSerializable("user");
        videoReceiver = getArguments().getParcelable("videoReceiver");

        // The list exists before onCreateView runs, so the adapter built there always gets a
        // non-null list.
        this.videos = new ArrayList<>();
        importThread = null;

        // get videos from server
        VideoRetriever videoRetriever = new VideoRetriever(getActivity(),videoReceiver);
        // Results come back later through processServiceReturn, which uses placeHolder and the
        // adapter, both built in onCreateView.
        videoRetriever.getVideos(user.getEmail());

        // Built here so the adapter created in onCreateView can hand it to the upload and download
        // listeners.
        transferUtility = S3Utils.getTransferUtility(getActivity().getApplicationContext());
    }

    /**
     * Method that create the View and inflate it.
     * @param inflater the object inflater
     * @param container the parent view
     * @param savedInstanceState savedInstance sent
     * @return the view created
     */
    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        // attachToRoot is false because the fragment manager attaches the returned view itself.
        View rootView = inflater.inflate(R.layout.fragment_video_library, container, false);

        placeHolder = (LinearLayout) rootView.findViewById(R.id.noVideos);

        recyclerView = (RecyclerView) rootView.findViewById(R.id.videoListRV);
        LinearLayoutManager layout = new LinearLayoutManager(getActivity());
        recyclerView.setLayoutManager(layout);
        videoLibraryAdapter = new VideoLibraryAdapter(getActivity(), videos, videoReceiver, transferUtility);
        recyclerView.setAdapter(videoLibraryAdapter);
        // A tension of 1 gives a slight overshoot when rows slide in.
        recyclerView.setItemAnimator(new SlideInLeftAnimator(new OvershootInterpolator(1f)));

        mobileRecordButton = (FloatingActionButton) rootView.findViewById(R.id.phoneRecord);
        mobileRecordButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                recordByMobile();
            }
        });

        importVideoButton = (FloatingActionButton) rootView.findViewById(R.id.importVideo);
        importVideoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                importVideo();
            }
        });

        courtVideoButton = (FloatingActionButton) rootView.findViewById(R.id.courtVideo);
        courtVideoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                recordCourtVideo();
            }
        });

        recordMenuButton = (FloatingActionsMenu) rootView.findViewById(R.id.recordMenu);

        recordMenuButton.setVisibility(View.VISIBLE);
        recordMenuButton.setOnFloatingActionsMenuUpdateListener(new FloatingActionsMenu.OnFloatingActionsMenuUpdateListener() {
            @Override
            public void onMenuExpanded() {

            }

            @Override
            public void onMenuCollapsed() {

            }
        });

        return rootView;
    }

    /**
     * Override method called when return from other activity for get the data.
     * @param requestCode integer for request
     * @param resultCode the state in case it has been a cancel or not
     * @param data the portion of data retrieved
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data){
        super.onActivityResult(requestCode, resultCode, data);
        // Request code 0 is the one importVideo uses. A pick that returns no data is ignored.
        if(requestCode == 0 && data != null){
            Uri returnUri = getMediaUriFromIntentData(data);
            processImportVideo(returnUri);
        }
        
    }

    /*****************************************************
     * HELPER METHODS
     ****************************************************/

    /**
     * Method that launch the intent for record video by mobile
     */
    private void recordByMobile(){
        // start intent for recorded
        Intent intent = new Intent(getActivity(), RecordVideoActivity.class);
        intent.putExtra("email", user.getEmail());
        intent.putExtra("videoReceiver", videoReceiver);
        startActivity(intent);
    }

    /**
     * Method that launch the image manager for import a video
     */
    private void importVideo(){
        Intent videoLib =  new Intent(Intent.ACTION_GET_CONTENT);
        videoLib.setType("video/*");
        videoLib.setAction(Intent.ACTION_PICK);
        startActivityForResult(videoLib, 0);

    }

    /**
     * Method that record court video with preferences by user
     */
    private void recordCourtVideo(){
        // start intent for recorded
        Intent intent = new Intent(getActivity(), CourtActivity.class);
        intent.putExtra("email", user.getEmail());
        intent.putExtra("videoReceiver", videoReceiver);
        startActivity(intent);
    }

    /**
     * Applies a VideoService result. The "WORK_DONE" entry selects which other keys are read, and
     * any action not listed is ignored. getView() must be non-null for the snackbars.
     */
    public void processServiceReturn(Bundle resultData){
        VideoService.ActionType actionPerformed = (VideoService.ActionType) resultData.getSerializable("WORK_DONE");

        switch (actionPerformed){
            case ACTION_RETRIEVER:
                ArrayList<VideoItem> videos = (ArrayList<VideoItem>) resultData.getSerializable("videos");
                // An empty list shows the placeholder instead. INVISIBLE keeps its layout space.
                if(videos.size() > 0){
                    placeHolder.setVisibility(View.INVISIBLE);
                    videoLibraryAdapter.addVideos(videos);
                }else {
                    placeHolder.setVisibility(View.VISIBLE);
                }
                break;

            case ACTION_REMOVE:
                // The undo action keeps this same video and position, so ACTION_UNDO_REMOVE can
                // reinsert the video at the index it left.
                int position = resultData.getInt("position");
                VideoItem video = (VideoItem) resultData.getSerializable("video");
                videoLibraryAdapter.removeVideo(position);
                Snackbar.make(getView(), R.string.removing_video, Snackbar.LENGTH_SHORT)
                        .setActionTextColor(getResources().getColor(R.color.accentColor))
                        .setAction(R.string.action_undo,new UndoRemoveVideoListener(getActivity(),video, position,videoReceiver)).show();
                break;

            case ACTION_UNDO_REMOVE:
                // Switch cases share one scope, so the variables declared under ACTION_REMOVE are
                // reused here.
                position = resultData.getInt("position");
                video = (VideoItem) resultData.getSerializable("video");
                videoLibraryAdapter.addVideo(position,video);
                Snackbar.make(getView(), R.string.undo_removing_video, Snackbar.LENGTH_SHORT)
                        .setActionTextColor(getResources().getColor(R.color.accentColor)).show();
                break;

            case ACTION_UPLOAD:
                Snackbar.make(getView(), R.string.uploading_video, Snackbar.LENGTH_SHORT)
                        .setActionTextColor(getResources().getColor(R.color.accentColor)).show();
                break;

            case ACTION_DOWNLOAD:
                Snackbar.make(getView(), R.string.downloading_video, Snackbar.LENGTH_SHORT)
                        .setActionTextColor(getResources().getColor(R.color.accentColor)).show();

                break;

        }
    }


    /**
     * Method that starts the import process of the video
     * @param uri Uri returned
     */
    private void processImportVideo(Uri uri){
        // Yields "" for schemes other than content and file.
        String videoPath = getFilePathFromUri(uri);

        String targetPath = getOutputInternalMediaPath(user.getEmail());

        final ProgressDialog progressDialog = new ProgressDialog(getActivity());
        progressDialog.setCancelable(false);
        progressDialog.setTitle(R.string.import_video_title);
        progressDialog.setMessage(getString(R.string.import_video_message));
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        // The dialog is not cancelable and is handed to ImportThread. This method never dismisses
        // it.
        progressDialog.show();

        // Only one import is started at a time from here. interrupt() only sets the flag, so the
        // old thread stops only if it checks it.
        if(importThread != null && importThread.isAlive()){
            importThread.interrupt();
            importThread = null;
        }

        importThread = new ImportThread(getActivity(),user,videoPath,targetPath,progressDialog);
        // As a daemon, the thread does not keep the JVM from exiting.
        importThread.setDaemon(true);
        importThread.start();

    }

    /**
     * Method that builds the target uri path for import
     * @param email the user's e-mail
     * @return target uri path
     */
    public static String getOutputInternalMediaPath(String email){

        String timeStamp = new SimpleDateFormat("yyyyMMddHHmmss", Locale.getDefault()).format(new Date());
        // The whole e-mail, as VideoService lists, renames and keys folders by it: for
        // "player@x.com", the name is "player@x.com" followed by the 14-digit stamp. Two imports in the
        // same second map to the same folder.
        String fileName = email + timeStamp;

        // make the directories accessible to the app
        File parentFolder = new File("/data/data/com.dorvimex/files/");
        // The second argument true limits each permission to the owner.
        parentFolder.setReadable(true,true);
        parentFolder.setWritable(true,true);
        parentFolder.setExecutable(true,true);

        File folder = new File("/data/data/com.dorvimex/files/" + fileName);
        if(!folder.exists()){
            // mkdir creates only this last level, so the parent folder must already exist.
            folder.mkdir();
            folder.setReadable(true,true);
            folder.setWritable(true,true);
            folder.setExecutable(true,true);
        }
        // The listeners derive this same original.mp4 name by replacing thumbnail.jpg in the
        // stored path.
        return folder.getAbsolutePath() + File.separator + "original.mp4";
    }

    /**
     * Method that gets the uri from the media data returned
     * @return the uri from the portion of data retrieved
     */
    private Uri getMediaUriFromIntentData(Intent data) {
        // Returns null when data or its URI is null.
        Uri localUri = null;
        if(data != null) {
            localUri = data.getData();
        }
        return localUri;
    }

    /**
     * Method that gets the best path from the different file providers in Android
     * @param uri Uri
     * @return the path from the uri received
     */
    private String getFilePathFromUri(Uri uri){

        // uri must be non-null. Only "content" and "file" are resolved, and any other scheme
        // returns "".
        String uriScheme = uri.getScheme();
        String videoFilePath = "";

        if(uriScheme.equals(SCHEME_CONTENT)){
            String[] filePathColumn = { MediaStore.Video.Media.DATA};
            Cursor cursor = getActivity().getContentResolver().query(uri, filePathColumn, null, null, null);
            if (cursor != null) {
                // Only the first row's DATA column is read. An empty cursor, or one without that
                // column, leaves "".
                int columnIndex = cursor .getColumnIndex(filePathColumn[0]);
                if (cursor.moveToFirst() && columnIndex >= 0) {
                    videoFilePath = cursor.getString(columnIndex);
                }
                cursor.close();
            }else{
                Log.e(TAG,"[getFilePathFromUri] Cursor is null ");
            }
        }else if(uriScheme.equals(SCHEME_FILE)){
            videoFilePath = uri.getPath();
        }

        return videoFilePath;
    }

}
