/*
 * Plays a recorded video under a drawing canvas, with shape and colour tools, undo, redo and
 * delete for the drawings, and scrubbing of the video. onCreate reads the video path from the
 * Intent and wires the views. When the TextureView surface is ready, processMediaTranscoder may
 * start a background conversion to an MP4 copy in Downloads, and a looping MediaPlayer is prepared
 * on the surface; when conversion completes, the player is switched to the copy at the same
 * position. SeekThread posts ticks to the main thread: at normal speed it copies the player
 * position into the seek bar, and at the other speeds it advances playback itself by seeking. Each
 * seek bar change publishes the position to VideoToolStatus and redraws the canvas, and onDestroy
 * writes the drawings back and stops the player and SeekThread.
 */
package com.dorvimex;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.SurfaceTexture;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.SeekBar;
import android.widget.Toast;

import com.squareup.picasso.Picasso;
import com.dorvimex.database.DatabaseController;
import com.dorvimex.model.VideoToolStatus;
import com.dorvimex.tool.media.MediaTranscoder;
import com.dorvimex.tool.media.format.MediaFormatStrategyPresets;
import com.dorvimex.tool.media.format.OutputFormatUnavailableException;
import com.dorvimex.views.CanvasView;
import com.dorvimex.views.ToolClearDrawer;
import com.dorvimex.views.ToolDrawer;
import com.dorvimex.views.TrackBar;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class DrawToolActivity extends ActionBarActivity
        implements TextureView.SurfaceTextureListener, SeekBar.OnSeekBarChangeListener {

    /**
     * Set in onResume and cleared in onPause, so it is non-null only while this screen is in the
     * foreground.
     */
    public static DrawToolActivity instance = null;
    private static final String TAG = DrawToolActivity.class.getName();

    /**
     * Remembered so that setColor can re-tint the selector button after a shape is picked.
     */
    private enum Colors {RED, BLUE, YELLOW}

    /**
     * Index values, not rates: SeekThread maps them to tick intervals of 40, 60, 80 and 160 ms,
     * and at each speed but PLAY_SPEED_1 a tick moves the video 20 ms, so PLAY_SPEED_8 moves 20 ms
     * every 160 ms.
     */
    private static final int PLAY_SPEED_1 = 0;
    private static final int PLAY_SPEED_2 = 1;
    private static final int PLAY_SPEED_4 = 2;
    private static final int PLAY_SPEED_8 = 3;

    private Toolbar toolbar;
    private TextureView mTextureView;
    private CanvasView mCanvas;
    /**
     * Starts as the "file" extra and may be replaced by the transcoded copy's path; the thumbnail
     * and screenshot paths are derived from it by locating "original.mp4".
     */
    private String fileName;
    /**
     * The part before '@' names the folders built in getOutputInternalMediaFile, and the whole
     * value is passed on to MainActivity.
     */
    private String email;
    private MediaPlayer mMediaPlayer;
    private ImageView screenShot;
    private int screenShotCount;
    private ToolDrawer mToolDrawer;
    private ToolClearDrawer mToolClearDrawer;
    private ImageButton selectorButton;
    private ImageButton circle;
    private ImageButton line;
    private ImageButton square;
    private ImageButton undo;
    private ImageButton redo;
    private ImageButton delete;
    private ImageButton selectorClearButton;
    private ImageButton red;
    private ImageButton blue;
    private ImageButton yellow;
    private Colors selectedColor;
    /**
     * Empty unless the Intent carries "action"; only "record" makes onDestroy open MainActivity.
     */
    private String action = "";
    /**
     * These two flags keep at most one drawer visible, because each selector handler closes the
     * other drawer before it toggles its own.
     */
    private boolean drawerToolOpened = false;
    private boolean drawerToolCleanerOpened = false;
    private ImageView thumbnail;
    private ImageView playVideo;
    private ImageView pauseVideo;
    private SeekBar seek;

    // For fast play
    private int mPlaySpeed = PLAY_SPEED_1;
    /**
     * Whether playback is wanted; SeekThread does nothing while it is false, and both play/pause
     * clicks and track bar touches write it.
     */
    public boolean mStartPlay;
    /**
     * Output path that the transcoder writes to; getTransPath sets it as a side effect.
     */
    public String mTransPath;

    ProgressBar mImportProgress;
    /**
     * Created in initValue but never started there; processMediaTranscoder reads isAlive on it, so
     * it must be non-null before the surface becomes available.
     */
    TranscodeThread mthTranscode = null;
    SeekThread mthSeek;
    /**
     * Mirrors the last seek bar progress in milliseconds.
     */
    int mVideoPosition = 0;
    /**
     * Created during field initialisation, which runs on the main thread, so runnables that
     * SeekThread posts here run on the main thread.
     */
    Handler seekHandler = new Handler();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_draw_tool);

        this.toolbar = (Toolbar) findViewById(R.id.app_bar);

        setSupportActionBar(toolbar);
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(false);

        // The starting Intent must carry a "file" extra; its string form is the video path, shared
        // with VideoToolStatus.
        fileName = getIntent().getExtras().get("file").toString();
        VideoToolStatus.getInstance().setVideoPath(fileName);
        email = DatabaseController.getLoggedUser(this).getEmail();
        if (getIntent().getExtras().get("action") != null) {
            action = getIntent().getExtras().get("action").toString();
        }

        mTextureView = (TextureView) findViewById(R.id.player);
        // The MediaPlayer is not created here; it waits for onSurfaceTextureAvailable.
        mTextureView.setSurfaceTextureListener(this);

        mCanvas = (CanvasView) findViewById(R.id.canvas);
        mToolDrawer = (ToolDrawer) findViewById(R.id.toolDrawer);
        mToolClearDrawer = (ToolClearDrawer) findViewById(R.id.toolClearDrawer);

        // Hidden at start to match drawerToolOpened being false.
        mToolDrawer.setVisibility(View.INVISIBLE);

        selectorButton = (ImageButton) findViewById(R.id.selectorButton);
        selectorButton.setBackgroundResource(R.drawable.round_button_red);
        selectorButton.setImageResource(R.drawable.pencil_white);

        selectorClearButton = (ImageButton) findViewById(R.id.selectorClearButton);
        selectorClearButton.setBackgroundResource(R.drawable.round_button);
        selectorClearButton.setImageResource(R.drawable.eraser_white);

        circle = (ImageButton) findViewById(R.id.circle);
        line = (ImageButton) findViewById(R.id.line);
        square = (ImageButton) findViewById(R.id.square);
        red = (ImageButton) findViewById(R.id.colorRed);
        blue = (ImageButton) findViewById(R.id.colorBlue);
        yellow = (ImageButton) findViewById(R.id.colorYellow);
        selectedColor = Colors.RED;
        // Red is the default tool colour, and setColor paints the selector button to match.
        setColor(selectedColor);

        undo = (ImageButton) findViewById(R.id.undo);
        redo = (ImageButton) findViewById(R.id.redo);
        delete = (ImageButton) findViewById(R.id.delete);

        thumbnail = (ImageView) findViewById(R.id.videoThumbnail);

        seek = (SeekBar) findViewById(R.id.seek);
        seek.setOnSeekBarChangeListener(this);

        playVideo = (ImageView) findViewById(R.id.playVideo);
        // At PLAY_SPEED_1 this drives the MediaPlayer directly; at any other speed it only swaps
        // the buttons and sets mStartPlay, and SeekThread then steps the video.
        playVideo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The thumbnail covers the TextureView until the first play.
                thumbnail.setVisibility(View.GONE);

                if (mPlaySpeed == PLAY_SPEED_1) {
                    if (!mMediaPlayer.isPlaying()) {
                        // The players set up in onSurfaceTextureAvailable and onTranscodeCompleted
                        // are looping and already prepared, so for them prepare is skipped.
                        if (!mMediaPlayer.isLooping()) {
                            try {
                                mMediaPlayer.prepare();
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }
                        startMediaPlayer();
                    }
                }
                else {
                    playVideo.setVisibility(View.GONE);
                    pauseVideo.setVisibility(View.VISIBLE);
                    mStartPlay = true;
                }
            }
        });
        pauseVideo = (ImageView) findViewById(R.id.pauseVideo);
        // At PLAY_SPEED_1 this pauses the player; at other speeds clearing mStartPlay is what
        // stops SeekThread from stepping.
        pauseVideo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mPlaySpeed == PLAY_SPEED_1) {
                    if (mMediaPlayer.isPlaying()) {
                        pauseMediaPlayer(true);
                    }
                }
                else {
                    playVideo.setVisibility(View.VISIBLE);
                    pauseVideo.setVisibility(View.GONE);
                    mStartPlay = false;
                }
            }
        });
        // The thumbnail sits next to the video: ".../<folder>/original.mp4" becomes
        // ".../<folder>/thumbnail.jpg", and Picasso rotates it by 90 degrees before showing it.
        Picasso.with(this).load(new File(fileName.replace("original.mp4", "thumbnail.jpg"))).rotate(90).into(thumbnail);
        // Raised so the seek bar and play button draw above the video and the canvas.
        seek.bringToFront();
        playVideo.bringToFront();

        this.initValue();
    }

    /**
     * Runs once, at the end of onCreate, after every view field has been found.
     */
    void initValue() {
        // Start Play
        mStartPlay = false;

        findViewById(R.id.track_bar).bringToFront();
        findViewById(R.id.import_progress).bringToFront();
        mImportProgress = (ProgressBar) findViewById(R.id.import_progress);
        mImportProgress.setMax(100);
        // A full bar means no import is running; TranscodeThread sets it to 0 when conversion
        // starts.
        mImportProgress.setProgress(100);

        // Start Seek Thread
        mthSeek = new SeekThread();
        // A daemon thread, so it does not keep the process alive; onDestroy interrupts it to end
        // its loop.
        mthSeek.setDaemon(true);
        mthSeek.start();

        mthTranscode = new TranscodeThread();
        mthTranscode.setDaemon(true);

        final TrackBar track_bar = (TrackBar) findViewById(R.id.track_bar);
        // Dragging on the track bar scrubs relative to the position at touch-down, and every
        // event, including the first, pauses playback and clears mStartPlay.
        track_bar.setOnTouchListener(new View.OnTouchListener() {
            public int first_pos_x = 0;
            public int videoFirstPos = 0;
            public int videoDuration = 0;

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                int x = (int)event.getRawX();
                mStartPlay = false;
                pauseMediaPlayer(true);
                if (event.getAction() == MotionEvent.ACTION_DOWN)
                {
                    first_pos_x = x;
                    videoFirstPos = mMediaPlayer.getCurrentPosition();
                    videoDuration = mMediaPlayer.getDuration();
                    track_bar.setBeforeLength();
                }
                else if (event.getAction() == MotionEvent.ACTION_MOVE)
                {
                    // The seek bar max equals the duration, set in onPrepared. For example, with a
                    // 60000 ms video, a 1000 px bar and a 100 px drag to the right, track_ratio is
                    // 60000*100/1000 = 6000 and progress is the start position plus 1200 ms; a
                    // full-width drag moves a fifth of the video.
                    int track_ratio = seek.getMax() * (x - first_pos_x) / track_bar.getWidth();
                    int progress = videoFirstPos + track_ratio / 5;
                    // A position outside 0..duration is not clamped but sent back to the start.
                    if (progress > videoDuration || progress < 0) {
                        progress = 0;
                    }

                    mMediaPlayer.seekTo(progress);
                    seek.setProgress(mMediaPlayer.getCurrentPosition());
                    // Passed as first_pos_x - x, so a drag to the right gives a negative length.
                    track_bar.setTouchLength(first_pos_x - x);
                    track_bar.invalidate();
                }
                return true;
            }
        });

        // Returns control to the MediaPlayer and starts it at normal rate.
        final RadioButton btnSpeed1 = (RadioButton) findViewById(R.id.play_speed_1);
        btnSpeed1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mPlaySpeed = PLAY_SPEED_1;
                startMediaPlayer();
            }
        });

        // pauseMediaPlayer(false) stops the player but keeps the pause button visible, because
        // SeekThread now advances by seeking; the status is then set back to playing.
        final RadioButton btnSpeed2 = (RadioButton) findViewById(R.id.play_speed_2);
        btnSpeed2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                    mStartPlay = true;
                    mPlaySpeed = PLAY_SPEED_2;
                    pauseMediaPlayer(false);
                    VideoToolStatus.getInstance().setIsVideoPlaying(true);
            }
        });

        final RadioButton btnSpeed4 = (RadioButton) findViewById(R.id.play_speed_4);
        btnSpeed4.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                    mStartPlay = true;
                    mPlaySpeed = PLAY_SPEED_4;
                    pauseMediaPlayer(false);
                    VideoToolStatus.getInstance().setIsVideoPlaying(true);
            }
        });

        final RadioButton btnSpeed8 = (RadioButton) findViewById(R.id.play_speed_8);
        btnSpeed8.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                    mStartPlay = true;
                    mPlaySpeed = PLAY_SPEED_8;
                    pauseMediaPlayer(false);
                    VideoToolStatus.getInstance().setIsVideoPlaying(true);
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Published only while the activity is resumed.
        instance = this;
    }

    @Override
    protected void onPause() {
        super.onPause();
        instance = null;
    }

    /**
     * Uses the window token of the edit_comment view, so that view must exist in the current
     * layout.
     */
    public void hideSoftKeyboard() {
        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(findViewById(R.id.edit_comment).getWindowToken(), 0);
    }

    /**
     * Requires mMediaPlayer to exist, which it does only after onSurfaceTextureAvailable has
     * succeeded; mStartPlay lets SeekThread copy the player position into the seek bar.
     */
    private void startMediaPlayer() {
        VideoToolStatus.getInstance().setIsVideoPlaying(true);
        playVideo.setVisibility(View.GONE);
        pauseVideo.setVisibility(View.VISIBLE);
        mMediaPlayer.start();
        mStartPlay = true;
    }

    /**
     * The player is paused and the status set to not playing in both cases; real_pause only
     * chooses which button shows. false is used by the fast speeds, which keep "playing" by
     * seeking.
     */
    private void pauseMediaPlayer(boolean real_pause) {
        VideoToolStatus.getInstance().setIsVideoPlaying(false);
        if (real_pause)
        {
            playVideo.setVisibility(View.VISIBLE);
            pauseVideo.setVisibility(View.GONE);
        }
        else
        {
            playVideo.setVisibility(View.GONE);
            pauseVideo.setVisibility(View.VISIBLE);
        }
        mMediaPlayer.pause();
    }

    /**
     * Returns the drawing cache of the whole window's root view.
     */
    private Bitmap takeScreenshot() {
        View rootView = findViewById(android.R.id.content).getRootView();
        rootView.setDrawingCacheEnabled(true);
        return rootView.getDrawingCache();
    }

    private void saveBitmap(Bitmap bitmap) {
        // fileName must contain "original.mp4", or indexOf gives -1 and substring throws; with
        // screenShotCount 2, ".../<folder>/original.mp4" gives ".../<folder>/screenshot2.png".
        File screenShotPath = new File(fileName.substring(0, fileName.indexOf("original.mp4")) +
                "screenshot" + screenShotCount + ".png");
        Log.e(TAG, "Screenshot path: " + screenShotPath.getAbsolutePath());

        FileOutputStream fos;

        // Write errors are only logged, and no screenshot file results.
        try {
            fos = new FileOutputStream(screenShotPath);
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);
            fos.flush();
            fos.close();
        } catch (FileNotFoundException e) {
            Log.e(TAG, e.getMessage(), e);
        } catch (IOException e) {
            Log.e(TAG, e.getMessage(), e);
        }
    }

    /**
     * Builds a folder named after the email prefix followed by a yyyyMMddHHmmss timestamp, with
     * owner-only permissions, and returns "original.mp4" inside it. This layout is what
     * getTransPath and the thumbnail path expect, and email must contain '@'.
     */
    private File getOutputInternalMediaFile() {
        String timeStamp = new SimpleDateFormat("yyyyMMddHHmmss").format(new Date());
        String fileName = email.substring(0, email.indexOf('@')) + timeStamp;
        File parentFolder = new File("/data/data/com.dorvimex/files/");
        parentFolder.setReadable(true, true);
        parentFolder.setWritable(true, true);
        parentFolder.setExecutable(true, true);

        File folder = new File("/data/data/com.dorvimex/files/" + fileName);
        if (!folder.exists()) {
            folder.mkdir();
            folder.setReadable(true, true);
            folder.setWritable(true, true);
            folder.setExecutable(true, true);
        }

        return new File(folder.getAbsolutePath(), "original.mp4");
    }

    /**
     * Toggles the tool drawer, closing the eraser drawer first.
     */
    public void onSelectButton(View view)
    {
        if (drawerToolCleanerOpened) {
            mToolClearDrawer.setVisibility(View.INVISIBLE);
            drawerToolCleanerOpened = false;
        }

        if (drawerToolOpened) {
            mToolDrawer.setVisibility(View.INVISIBLE);
            drawerToolOpened = false;
        } else {
            mToolDrawer.setVisibility(View.VISIBLE);
            drawerToolOpened = true;
        }
    }

    /**
     * Same as onSelectButton with the roles of the two drawers swapped.
     */
    public void onSelectClearButton(View view)
    {
        if (drawerToolOpened) {
            mToolDrawer.setVisibility(View.INVISIBLE);
            drawerToolOpened = false;
        }

        if (drawerToolCleanerOpened) {
            mToolClearDrawer.setVisibility(View.INVISIBLE);
            drawerToolCleanerOpened = false;
        } else {
            mToolClearDrawer.setVisibility(View.VISIBLE);
            drawerToolCleanerOpened = true;
        }
    }

    /**
     * Each shape handler gives the canvas a shape name, closes the drawer, shows that shape's icon
     * on the selector and reapplies the current colour background.
     */
    public void onClickCircle(View view) {
        mCanvas.setShape("Circle");
        mToolDrawer.setVisibility(View.INVISIBLE);
        selectorButton.setImageResource(R.drawable.circle_white);
        setColor(selectedColor);
    }

    public void onClickLine(View view) {
        mCanvas.setShape("Line");
        mToolDrawer.setVisibility(View.INVISIBLE);
        selectorButton.setImageResource(R.drawable.line_white);
        setColor(selectedColor);
    }

    public void onClickSquare(View view) {
        // The square button passes the shape name "Cube".
        mCanvas.setShape("Cube");
        mToolDrawer.setVisibility(View.INVISIBLE);
        selectorButton.setImageResource(R.drawable.square_white);
        setColor(selectedColor);
    }

    public void onClickComment(View view) {
        mCanvas.setShape("Comment");
        mToolDrawer.setVisibility(View.INVISIBLE);
        selectorButton.setImageResource(R.drawable.comment);
        setColor(selectedColor);
    }

    /**
     * Each colour handler sets the canvas colour, tints the toolMenu background and records the
     * choice so later shape picks keep the same selector colour.
     */
    public void onClickRed(View view) {
        mCanvas.setColor("Red");
        mToolDrawer.setVisibility(View.INVISIBLE);
        findViewById(R.id.toolMenu).setBackgroundColor(getResources().getColor(R.color.redTrans));
        selectedColor = Colors.RED;
        setColor(Colors.RED);
    }

    public void onClickBlue(View view) {
        mCanvas.setColor("Blue");
        mToolDrawer.setVisibility(View.INVISIBLE);
        findViewById(R.id.toolMenu).setBackgroundColor(getResources().getColor(R.color.blueTrans));
        selectedColor = Colors.BLUE;
        setColor(Colors.BLUE);
    }

    public void onClickYellow(View view) {
        mCanvas.setColor("Yellow");
        mToolDrawer.setVisibility(View.INVISIBLE);
        findViewById(R.id.toolMenu).setBackgroundColor(getResources().getColor(R.color.yellowTrans));
        selectedColor = Colors.YELLOW;
        setColor(Colors.YELLOW);
    }

    /**
     * Maps the colour to the selector's round background drawable.
     */
    private void setColor(Colors color)
    {
        switch (color)
        {
            case RED:
                selectorButton.setBackgroundResource(R.drawable.round_button_red);
                break;
            case BLUE:
                selectorButton.setBackgroundResource(R.drawable.round_button_blue);
                break;
            case YELLOW:
                selectorButton.setBackgroundResource(R.drawable.round_button_yellow);
                break;
        }
    }

    /**
     * Delete, undo and redo are passed on to the canvas as action names.
     */
    public void deleteAll(View view){
        mCanvas.setAction("Delete");
    }

    public void undo(View view) {
        mCanvas.setAction("Undo");
    }

    public void redo(View view) {
        mCanvas.setAction("Redo");
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The drawings are saved before anything else; they were loaded in onPrepared or in the
        // open-error path.
        mCanvas.writeDrawingXML();

        // The player is null here if the video could not be opened, and then is neither stopped
        // nor released.
        if (mMediaPlayer != null) {
            mMediaPlayer.stop();
            mMediaPlayer.release();
            mMediaPlayer = null;
        }
        // The interrupt ends SeekThread's sleep, and it returns; a running TranscodeThread is not
        // stopped, and its completion callback finds no player.
        mthSeek.interrupt();

        // After a recording session, returning from this screen opens MainActivity with the user's
        // email.
        if (action.compareTo("record") == 0) {
            Intent intent = new Intent(this, MainActivity.class);
            intent.putExtra("email", email);
            startActivity(intent);
        }
    }

    /**
     * processMediaTranscoder runs first because it may switch fileName to an existing transcoded
     * copy, so the player opens that copy.
     */
    public void onSurfaceTextureAvailable(final SurfaceTexture surfaceTexture, int width, int height) {
        final Surface surface = new Surface(surfaceTexture);

        try {
            processMediaTranscoder();

            mMediaPlayer = new MediaPlayer();
            mMediaPlayer.setDataSource(getApplicationContext(), Uri.parse(fileName));
            mMediaPlayer.setSurface(surface);
            mMediaPlayer.setLooping(true);
            mMediaPlayer.prepare();

            // The listener reads the duration, loads the drawings, starts the player and then
            // pauses it again unless normal-speed playback is wanted.
            mMediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mediaPlayer) {
                    // The duration is in milliseconds and becomes the seek bar max, so seek bar
                    // progress values are player positions.
                    int length = mediaPlayer.getDuration();
                    VideoToolStatus.getInstance().setVideoLength(length);
                    seek.setMax(length);
                    mCanvas.readDrawingXML();
                    mediaPlayer.start();
                    if (mPlaySpeed != PLAY_SPEED_1 || !mStartPlay)
                    {
                        pauseMediaPlayer(true);
                    }
                }
            });
        } catch (IllegalArgumentException | SecurityException | IllegalStateException | IOException e) {
            Log.d(TAG, e.getMessage());
            // The video can't be played, so the screen closes. The unprepared player is released
            // here (onDestroy's stop needs a prepared one), and the drawings are read so that
            // onDestroy writes them back unchanged.
            mMediaPlayer.release();
            mMediaPlayer = null;
            mCanvas.readDrawingXML();
            Toast.makeText(this, R.string.video_open_error, Toast.LENGTH_SHORT).show();
            finish();
        }
    }

    /**
     * Returning true lets the TextureView release the SurfaceTexture itself.
     */
    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surfaceTexture) {
        return true;
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surfaceTexture, int i, int i1) {
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surfaceTexture) {
        // Each new frame copies the player position into the seek bar, which calls
        // onProgressChanged with fromUser false and redraws the canvas.
        seek.setProgress(mMediaPlayer.getCurrentPosition());
    }


    /**
     * Four outcomes: a name without ".MP4" shows a toast; a transcode_dorvimex_ file is played as
     * it is; an existing copy replaces fileName; otherwise a new TranscodeThread starts. Only the
     * last returns true.
     */
    boolean processMediaTranscoder() {
        String transPath = getTransPath(fileName);
        boolean isTranscoding = false;

        if (isSupportedFormat(fileName) == false) {
            // Just notify unsupported message.
            Toast.makeText(this, getResources().getString(R.string.message_unsupported_file), Toast.LENGTH_SHORT).show();
        }
        else if (isTranscodedFile(fileName) == true) {
            // Do nothing for transcoded file.
        }
        else {
            File file = new File(transPath);
            if (file.exists()) {
                // File has been converted, play converted file.
                fileName = transPath;
            }
            else {
                // Create transcoding thread.
                if (mthTranscode.isAlive()) {
                    // A conversion still running is interrupted before a new thread takes its
                    // place.
                    mthTranscode.interrupt();
                    mthTranscode = null;
                }

                mthTranscode = new TranscodeThread();
                mthTranscode.setDaemon(true);
                mthTranscode.start();

                isTranscoding = true;
            }
        }

        return isTranscoding;
    }

    String getTransPath(String filePath) {
        File file = new File(filePath);
        String recordtime;
        String transPath;

        if (file == null) {
            transPath = "";
        }
        else if (filePath.contains("transcode_dorvimex_") == true) {
            transPath = filePath;
            // Side effect: mTransPath is the transcoder's output path, so TranscodeThread must
            // call this before transcodeVideo.
            mTransPath = transPath;
        }
        else {
            String fileDir = file.getParent();
            // Precondition: the video sits in a folder directly under
            // /data/data/com.dorvimex/files/, as getOutputInternalMediaFile creates. The folder
            // name after that prefix becomes part of the output name, giving
            // Downloads/transcode_dorvimex_<folder>.mp4. A shorter parent path makes substring
            // throw.
            recordtime = fileDir.substring("/data/data/com.dorvimex/files/".length());
            // The copy goes to the public Downloads directory.
            String transDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getAbsolutePath();
            transPath = transDir + "/transcode_dorvimex_" + recordtime + ".mp4";
            mTransPath = transPath;
        }
        return transPath;
    }

    /**
     * Judged by the file name only, not by its content.
     */
    boolean isTranscodedFile(String filePath) {
        File file = new File(filePath);
        return (file != null && file.getName().contains("transcode_dorvimex_") == true);
    }

    boolean isSupportedFormat(String filePath) {
        File file = new File(filePath);
        // A case-insensitive test for ".MP4" anywhere in the name, so "clip.mp4.bak" also passes.
        return (file != null && file.getName().toUpperCase().contains(".MP4") == true);
    }

    /**
     * SeekBar methods
     */
    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Every change, from the user or from code, publishes the position and redraws the canvas,
        // so the drawings follow the current frame.
        VideoToolStatus.getInstance().setVideoPosition(progress);
        mVideoPosition = progress;
        mCanvas.invalidate();

        // Only user drags seek the player; other updates come from the player's own position or
        // from SeekThread, which has already moved the player.
        if (fromUser) {
            seek.setProgress(progress);
            mMediaPlayer.seekTo(progress);
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
    }

    /**
     * Thread for transcoding.
     */
    class TranscodeThread extends Thread {
        public void run() {
            // The source path is read once, so later changes to fileName do not affect this run.
            final String srcPath = fileName;
            final String transPath = getTransPath(srcPath);
            File file = new File(transPath);

            // Nothing is converted when the copy already exists or the source is itself a copy.
            if (file.exists() == false && isTranscodedFile(srcPath) == false) {
                mImportProgress.setProgress(0);
                try {
                    MediaTranscoder.getInstance().transcodeVideo(srcPath, mTransPath, MediaFormatStrategyPresets.createAndroidAllKeyframeStrategy(), new MediaTranscoder.Listener() {

                        @Override
                        public void onTranscodeProgress(final double progress) {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // Negative progress is ignored; the fraction is scaled to the
                                    // 0..100 bar, so 0.374 shows as 37.
                                    if (progress >= 0) {
                                        mImportProgress.setProgress((int) Math.round(progress * 100));
                                    }
                                }
                            });
                        }

                        @Override
                        public void onTranscodeCompleted() {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // No player: the screen is gone or its video could not be
                                    // opened. The next opening plays the copy.
                                    if (mMediaPlayer == null) {
                                        return;
                                    }
                                    // Save current status
                                    final int videoPos = mMediaPlayer.getCurrentPosition();
                                    final boolean isPlaying = mMediaPlayer.isPlaying();

                                    try {
                                        // Switch file to convert
                                        // TODO : Check error
                                        fileName = transPath;
                                        mMediaPlayer.stop();
                                        mMediaPlayer.reset();
                                        mMediaPlayer.setDataSource(fileName);
                                        mMediaPlayer.setLooping(true);
                                        mMediaPlayer.prepare();
                                        // TODO : Check error

                                        // Restore status
                                        mMediaPlayer.seekTo(videoPos);

                                        // A full bar again signals that no import is running.
                                        mImportProgress.setProgress(100);
                                    } catch (IOException e) {
                                        e.printStackTrace();
                                    }
                                }
                            });
                        }

                        @Override
                        public void onTranscodeCanceled() {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // TODO : Handle cancel event
                                }
                            });
                        }

                        @Override
                        public void onTranscodeFailed(final Exception exception) {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // TODO : Handle failure event
                                }
                            });
                        }
                    });
                } catch (OutputFormatUnavailableException e) {
                    // Toasts must be shown from the UI thread
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Shown when the transcoder rejects the output format for this video.
                            Toast.makeText(DrawToolActivity.this, "This video is not 16:9, and is not able to transcode.", Toast.LENGTH_SHORT).show();
                        }
                    });
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Thread for move seek bar.
     */
    class SeekThread extends Thread {
        /**
         * Runs until onDestroy interrupts it and only wakes to post work to seekHandler, so every
         * player and view call below happens on the main thread. At any speed other than
         * PLAY_SPEED_1, this loop drives playback by seeking, not by MediaPlayer.start().
         */
        public void run() {
            int sleep_count;
            while (true) {
                try {
                    sleep_count = 0;
                    // Longer sleeps at higher speed settings make the stepping ticks less
                    // frequent.
                    if (mPlaySpeed == PLAY_SPEED_1)
                        sleep_count = 40;
                    else if (mPlaySpeed == PLAY_SPEED_2)
                        sleep_count = 60;
                    else if (mPlaySpeed == PLAY_SPEED_4)
                        sleep_count = 80;
                    else if (mPlaySpeed == PLAY_SPEED_8)
                        sleep_count = 160;
                    Thread.sleep(sleep_count);
                } catch (InterruptedException e) {
                    return;
                } catch (Exception e) {
                    // A failed sleep is only logged; the tick is still posted.
                    Log.d("SEEK", e.getMessage());
                }

                seekHandler.post(new Runnable() {
                    public void run() {
                        if (mStartPlay && mMediaPlayer != null) {
                            if (mPlaySpeed == PLAY_SPEED_1)
                            {
                                // At normal speed the bar only follows the player, and a position
                                // of 0 is skipped.
                                if (mMediaPlayer.getCurrentPosition() > 0) {
                                    seek.setProgress(mMediaPlayer.getCurrentPosition());
                                }
                            }
                            else {
                                if (mMediaPlayer.getDuration() > 0) {
                                    int seek_pos = seek.getProgress();
                                    // Stepping wraps: with a 5000 ms video and progress at 5000,
                                    // seek_pos becomes 0 and the player goes to 20.
                                    if (seek_pos >= mMediaPlayer.getDuration())
                                        seek_pos = 0;
                                    // Each tick advances 20 ms and writes the same value to the
                                    // bar, whose next read gives the next step's start.
                                    mMediaPlayer.seekTo(seek_pos + 20);
                                    seek.setProgress(seek_pos + 20);
                                }
                            }
                        }
                    }
                });
            }
        }
    }
}
