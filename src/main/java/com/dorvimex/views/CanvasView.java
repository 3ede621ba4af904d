/*
 * Draws time-stamped annotations (circles, rectangles, lines and text comments) over a video, and
 * lets the user create, drag, undo, redo and delete them by touch while the video is paused.
 * onTouchEvent routes a DOWN to isClickInArea and then startFigure, a MOVE to developFigure and an
 * UP to finishFigure. All of these work on the shared figures list, the undo stack and the
 * figureSelected and figureRemarked indices. onDraw paints only the figures whose video position
 * window contains the current position in the VideoToolStatus singleton. Comments are entered
 * through PostCommentDialog, and writeDrawingXML and readDrawingXML save and load the list as
 * drawing.xml beside the video file.
 */
package com.dorvimex.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.Xml;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;

import com.dorvimex.R;
import com.dorvimex.model.VideoToolStatus;
import com.dorvimex.tool.CanvasThread;
import com.dorvimex.tool.MyFigure;
import com.dorvimex.tool.Point;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.ConcurrentModificationException;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;
import org.xmlpull.v1.XmlSerializer;

/**
 * View for drawing tools. Contains all graphical logic.
 */
public class CanvasView extends View {
    private static final String TAG = CanvasView.class.getName();

    /**
     * Half-width in pixels of a timeline marker while the current video position is inside its
     * figure's display window; BALL_SMALL_SIZE is used otherwise.
     */
    private static final int BALL_BIG_SIZE = 25;
    private static final int BALL_SMALL_SIZE = 20;
    /**
     * Half-size of the drawn comment mark. Hit testing uses twice this value, and it is also the
     * text size of comment paints, so it sets the comment line height.
     */
    private static final int COMMENT_MARK_SIZE = 40;
    /**
     * Length of the window, in the units of VideoToolStatus positions, during which a figure is
     * drawn and can be hit: from its videoPosition to videoPosition + 400 inclusive.
     */
    private static final int FIGURE_VIEW_DELAY = 400;

    /**
     * Set at the start of each onDraw so the draw helpers can reach it; it is only meaningful
     * during a draw pass.
     */
    private Canvas canvas;
    private CanvasThread thread;
    /**
     * Offset from the touched figure's anchor to the touch point, set by the hit tests so that
     * moveFigure keeps the figure at the same place under the finger instead of jumping.
     */
    private float diffX = 0;
    private float diffY = 0;
    /**
     * Marker, comment-mark and comment-background drawables, loaded in the two-argument
     * constructor.
     */
    Drawable mDrawBall = null;
    Drawable mDrawCommentMark = null;
    Drawable mDrawCommentContent = null;

    /**
     * The open comment dialog; both click listeners dismiss it and set this back to null.
     */
    PostCommentDialog mPostCommentDlg = null;
    /**
     * True unless the last DOWN landed in an expanded comment's text area; decides whether posting
     * the dialog adds a figure or edits cFigure.
     */
    private boolean mIsNewComment = true;

    /**
     * Anchor point for a comment figure that the dialog will create.
     */
    private float mX = 0;
    private float mY = 0;
    /**
     * Comment figure whose text is edited when mIsNewComment is false.
     */
    MyFigure cFigure;

    /**
     * Figures in drawing and hit-test order; the figure being built by the current gesture is the
     * last element.
     */
    private ArrayList<MyFigure> figures;
    /**
     * Stack of figures taken off by undo and pushed back by redo; only clear() empties it.
     */
    private ArrayList<MyFigure> undo;

    /**
     * True from a DOWN that began a new shape until the following UP; develop and finish methods
     * change nothing while it is false.
     */
    private boolean isFigureStarted;
    /**
     * Index of the figure hit by the last DOWN, or -1. While set, the gesture drags that figure
     * instead of creating one.
     */
    private int figureSelected;
    private int figureRemarked; // To be able to come back after undo or redo

    /**
     * UI labels matched by exact text in getTypeShape, getColor and setAction.
     */
    private String shape;
    private String color;
    private String action;

    /**
     * Starts with an empty drawing, shape "None" (which maps to NONE, so touches create nothing
     * until a shape is chosen) and red as the color.
     */
    public CanvasView(Context context, AttributeSet attrs) {
        super(context, attrs);

        figures = new ArrayList<MyFigure>();
        undo = new ArrayList<MyFigure>();

        isFigureStarted = false;
        figureSelected = -1;
        figureRemarked = -1;

        shape = "None";
        color = "Red";
        action = "";

        mDrawBall = getResources().getDrawable(R.drawable.ball);
        mDrawCommentMark = getResources().getDrawable(R.drawable.comment_mark);

        mDrawCommentContent = getResources().getDrawable(R.drawable.comment_content);
    }

    /**
     * Only the superclass is set up here; the lists, label strings and drawables keep their
     * default null values.
     */
    public CanvasView(Context context) {
        super(context);
    }

    /**
     * The label is turned into a figure type by getTypeShape when the next touch arrives.
     */
    public void setShape(String newShape) {
        shape = newShape;
        this.invalidate();
    }

    /**
     * Labels other than "Yellow", "Blue" and "Green" give red in getColor.
     */
    public void setColor(String newColor) {
        color = newColor;
        this.invalidate();
    }

    /**
     * "Delete", "Undo" and "Redo" act at once; any other label is only stored. The view is redrawn
     * in every case.
     */
    public void setAction(String newAction) {
        action = newAction;

        if (action.compareTo("Delete") == 0) {
            clear();
        } else if (action.compareTo("Undo") == 0) {
            undo();
        } else if (action.compareTo("Redo") == 0) {
            redo();
        }
        this.invalidate();
    }


    /**
     * Nothing is drawn unless the show-drawing flag is set. Each figure is drawn only inside its
     * time window by its type's helper.
     */
    @Override
    public void onDraw(Canvas canvas) {
        this.canvas = canvas;

        if (VideoToolStatus.getInstance().isShowDrawing()) {
            try {
                for (MyFigure figure : figures) {
                    // drawBalls is called inside the loop, so every marker is repainted once per
                    // figure, and an empty list draws no markers.
                    drawBalls();
                    // Mark figure as selected, or as remarked by undo or redo; the others keep
                    // the 10-pixel stroke
                    if (figureSelected > -1 && figure.equals(figures.get(figureSelected)) ||
                            figureRemarked > -1 && figure.equals(figures.get(figureRemarked))) {
                        // The width is written into the figure's own Paint, so it persists until
                        // the next frame resets it.
                        figure.paint.setStrokeWidth(20);
                    } else {
                        figure.paint.setStrokeWidth(10);
                    }
                    switch (figure.type) {
                        case CIRCLE:
                            drawCircle(figure);
                            break;
                        case CUBE:
                            drawCube(figure);
                            break;
                        case STROKE:
                            drawLine(figure);
                            break;
                        case COMMENT:
                            drawComment(figure);
                            break;
                    }
                }
            } catch (ConcurrentModificationException e) {
                // The list changed during iteration; the rest of this frame's figures are skipped
                // and the next invalidate repaints them.
                Log.e(TAG, "ConcurrentModificationException: " + e.getMessage());
            }
        }
    }


    /**
     * Draws one marker per figure along the bottom edge, placed by its video position. The
     * horizontal track uses the display width, the vertical position uses the view height, and a
     * zero video length returns before the division below.
     */
    private void drawBalls() {
        DisplayMetrics dm = getContext().getResources().getDisplayMetrics();
        int width = dm.widthPixels;
        int height = dm.heightPixels;
        int videoLength = VideoToolStatus.getInstance().getVideoLength();
        int videoCurPos = VideoToolStatus.getInstance().getVideoPosition();

        // Set the ball axis
        if (videoLength==0) return;

        for (MyFigure figure : figures) {
            int figure_pos = figure.videoPosition;
            // Maps the figure's video position onto a track with a 35-pixel margin at each end, in
            // long math with the multiplication first (an int overflows past about half an hour at
            // width 1080). For example, width 1080, position 5000 and length 10000 give
            // 1010*5000/10000+35 = 540.
            int curBallPos = (int) ((long) (width-70) * figure_pos / videoLength + 35);

            // Set the bound for the rectangle of the balls
            int ballSizeToExpand = BALL_SMALL_SIZE;
            // Same window test as the draw helpers, so a marker grows exactly while its figure is
            // on screen.
            if (videoCurPos >= figure_pos && videoCurPos <= figure_pos + FIGURE_VIEW_DELAY) {
                ballSizeToExpand = BALL_BIG_SIZE;
            }

            // Centers the marker on curBallPos, with its bottom at the view's bottom. For example,
            // size 20 at x 540 in a view 1000 high gives bounds (520, 960, 560, 1000).
            mDrawBall.setBounds(curBallPos - ballSizeToExpand,
                    getHeight() - ballSizeToExpand*2,
                    curBallPos + ballSizeToExpand, getHeight());
            mDrawBall.draw(canvas);

        }
    }



    /**
     * Draws the circle only while the video position is in [videoPosition, videoPosition + 400];
     * with videoPosition 1000 it shows from 1000 through 1400.
     */
    private void drawCircle(MyFigure figure) {
        int figure_pos = figure.videoPosition;
        int video_pos = VideoToolStatus.getInstance().getVideoPosition();

        if (video_pos >= figure_pos) {
            if (video_pos <= figure_pos + FIGURE_VIEW_DELAY) {
                canvas.drawCircle(figure.x, figure.y, (float) figure.radius, figure.paint);
            }
        }
    }

    /**
     * Min and max normalize the corners, so the rectangle draws the same whichever way it was
     * dragged.
     */
    private void drawCube(MyFigure figure) {
        int figure_pos = figure.videoPosition;
        int video_pos = VideoToolStatus.getInstance().getVideoPosition();

        if (video_pos >= figure_pos) {
            if (video_pos <= figure_pos + FIGURE_VIEW_DELAY) {
                canvas.drawRect(Math.min(figure.x, figure.x2), Math.min(figure.y, figure.y2),
                        Math.max(figure.x, figure.x2), Math.max(figure.y, figure.y2), figure.paint);
            }
        }
    }

    /**
     * Draws the segment from the start point to the end point inside the same time window.
     */
    private void drawLine(MyFigure figure) {
        int figure_pos = figure.videoPosition;
        int video_pos = VideoToolStatus.getInstance().getVideoPosition();

        if (video_pos >= figure_pos) {
            if (video_pos <= figure_pos + FIGURE_VIEW_DELAY) {
                canvas.drawLine(figure.x, figure.y, figure.x2, figure.y2, figure.paint);
            }
        }
    }

    /**
     * Draws an 80-pixel comment mark centered on (x, y) and, when show_comment is set, a text box
     * that starts at the mark's right edge, 40 pixels above the center. The box's bottom-right
     * corner is stored in x2 and y2 on every draw, and isClickInComment uses it as the text-area
     * bounds.
     */
    private void drawComment(MyFigure figure) {
        int figure_pos = figure.videoPosition;
        int video_pos = VideoToolStatus.getInstance().getVideoPosition();
        // Width control parameters
        int comment_width = 300;
        int margin_text = 10;

        // Draw comment mark
        if (video_pos >= figure_pos) {
            if (video_pos <= figure_pos + FIGURE_VIEW_DELAY) {
                int x = (int)figure.x, y = (int)figure.y;
                mDrawCommentMark.setBounds(x - COMMENT_MARK_SIZE, y - COMMENT_MARK_SIZE,
                                           x + COMMENT_MARK_SIZE, y + COMMENT_MARK_SIZE);
                mDrawCommentMark.draw(canvas);
                if (figure.show_comment) {
                    // Comment area
                    x += COMMENT_MARK_SIZE;
                    y -= COMMENT_MARK_SIZE;
                    String strComment = figure.comment_string;
                    int start = 0, end = strComment.length();
                    List<Integer> commentBreakPoints = new ArrayList<>();
                    float font_size = figure.paint.getTextSize();
                    while (start<end) {
                        // breakText counts, measuring forwards, how many characters from start fit
                        // in 280 pixels. Each loop pass records the end index of one wrapped line,
                        // which leaves a 10-pixel margin on each side of the 300-pixel box.
                        int len = figure.paint.breakText(strComment, start, end, true, 280, null);
                        start += len;
                        commentBreakPoints.add(start);
                    }
                    // Record bottom right point of comment region
                    figure.x2 = x+comment_width;
                    // One extra line height plus 5 pixels of padding; with text size 40 and 3
                    // lines, y2 = y + 4*40 + 5 = y + 165.
                    figure.y2 = y+(commentBreakPoints.size()+1)*(int)font_size + 5;
                    // Draw comment background
                    mDrawCommentContent.setBounds(x, y, (int)figure.x2, (int)figure.y2);
                    mDrawCommentContent.draw(canvas);
                    // Draw comment text
                    start = 0;
                    // Text is inset by the margin from the box's top-left corner.
                    x += margin_text;
                    y += margin_text;

                    for (int point : commentBreakPoints) {
                        // drawText places text on its baseline, so y is advanced before drawing;
                        // the first baseline is one line height below the inset top.
                        y += font_size;
                        canvas.drawText(strComment, start, point, x, y, figure.paint);
                        start = point;
                    }
                }
            }
        }
    }


    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        boolean result = false;
        // Touches are handled only while the video is paused and drawings are shown; otherwise
        // false is returned and the event is not consumed.
        if (!VideoToolStatus.getInstance().isVideoPlaying() && VideoToolStatus.getInstance().isShowDrawing()) {
            int eventAction = ev.getAction();
            float posX = ev.getX();
            float posY = ev.getY();

            switch (eventAction) {
                case MotionEvent.ACTION_DOWN:
                    Log.d(TAG, "Action was DOWN");
                    diffX = 0;
                    diffY = 0;
                    // The hit test must run first: it sets figureSelected, which decides whether
                    // startFigure creates a figure and whether MOVE drags one.
                    isClickInArea(posX, posY);
                    startFigure(getTypeShape(), getColor(), posX, posY);
                    break;

                case MotionEvent.ACTION_MOVE:
                    Log.d(TAG, "Action was MOVE");
                    developFigure(getTypeShape(), posX, posY);
                    break;

                case MotionEvent.ACTION_UP:
                    Log.d(TAG, "Action was UP");
                    finishFigure(getTypeShape(), posX, posY);
                    break;

                case MotionEvent.ACTION_CANCEL:
                    Log.d(TAG, "Action was CANCEL");
                    break;

                case MotionEvent.ACTION_OUTSIDE:
                    Log.d(TAG, "Movement occurred outside bounds of current screen element");
                    break;
            }
            // Every handled event triggers a redraw and consumes the event.
            this.invalidate();
            result = true;
        }
        return result;
    }

    // Start
    private void startFigure(MyFigure.Type type, int color, float X, float Y) {
        // Any new touch clears the highlight left by undo or redo.
        unmarkFigure();

        // A DOWN on an existing figure creates nothing. For COMMENT, a DOWN in an expanded
        // comment's text area leaves figureSelected at -1, so the dialog opens prefilled for
        // editing.
        if (figureSelected == -1) {
            isFigureStarted = true;
            switch (type) {
                case CIRCLE:
                    startCircle(color, X, Y);
                    break;
                case CUBE:
                    startCube(color, X, Y);
                    break;
                case STROKE:
                    startLine(color, X, Y);
                    break;
                case COMMENT:
                    startComment(X, Y);
                    break;
            }
        }

    }

    /**
     * Appends a circle of radius 0 centered on the touch, stamped with the current video position;
     * as the last element it is the one that developCircle and finishCircle grow.
     */
    private void startCircle(int color, float X, float Y) {
        MyFigure figure = new MyFigure();
        figure.type = MyFigure.Type.CIRCLE;
        figure.x = X;
        figure.y = Y;
        figure.radius = 0;
        figure.color = color;
        figure.videoPosition = VideoToolStatus.getInstance().getVideoPosition();

        Paint paint = new Paint();
        paint.setColor(color);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(10);
        figure.paint = paint;

        figures.add(figure);
    }

    /**
     * Both corners start at the touch point; developCube then moves the second corner.
     */
    private void startCube(int color, float X, float Y) {
        MyFigure figure = new MyFigure();
        figure.type = MyFigure.Type.CUBE;
        figure.x = X;
        figure.y = Y;
        figure.x2 = X;
        figure.y2 = Y;
        figure.radius = 0; // 0 = no radius
        figure.color = color;
        figure.videoPosition = VideoToolStatus.getInstance().getVideoPosition();

        Paint paint = new Paint();
        paint.setColor(color);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(10);
        figure.paint = paint;

        figures.add(figure);
    }

    /**
     * Both endpoints start at the touch point; developLine then moves the second one.
     */
    private void startLine(int color, float X, float Y) {
        MyFigure figure = new MyFigure();
        figure.type = MyFigure.Type.STROKE;
        figure.x = X;
        figure.y = Y;
        figure.x2 = X;
        figure.y2 = Y;
        figure.radius = 0; // 0 = no radius
        figure.color = color;
        figure.videoPosition = VideoToolStatus.getInstance().getVideoPosition();

        Paint paint = new Paint();
        paint.setColor(color);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(10);
        figure.paint = paint;

        figures.add(figure);
    }

    /**
     * Only opens the dialog; the comment figure is added by postClickListener when the user posts.
     * When editing, the dialog starts with the current text of cFigure.
     */
    private void startComment(float X, float Y) {
        // Add a new comment at (X, Y)
        mX = X;
        mY = Y;
        String strContent = "";
        if (!mIsNewComment) {
            if (cFigure != null)
                strContent = cFigure.comment_string;
        }
        mPostCommentDlg = new PostCommentDialog(getContext(), strContent, postClickListener, cancelClickListener);
        mPostCommentDlg.show();
    }

    // Develop
    private void developFigure(MyFigure.Type type, float X, float Y) {
        // A selected figure is dragged; otherwise the figure begun on DOWN is reshaped by the
        // finger. COMMENT and NONE have no case, so those gestures change nothing here.
        if (figureSelected > -1) { //We have to move the figure
            moveFigure(X, Y);
        } else {
            switch (type) {
                case CIRCLE:
                    developCircle(X, Y);
                    break;
                case CUBE:
                    developCube(X, Y);
                    break;
                case STROKE:
                    developLine(X, Y);
                    break;
            }
        }
    }

    /**
     * Sets the radius to the distance from the center to the finger; center (100, 100) and finger
     * (130, 140) give radius 50.
     */
    private void developCircle(float X, float Y) {
        int index = getFigureIndex();

        // The index check covers an empty list, and isFigureStarted covers gestures that began on
        // an existing figure.
        if (index >= 0 && isFigureStarted) {
            Point initPoint = new Point();
            initPoint.x = figures.get(index).x;
            initPoint.y = figures.get(index).y;

            Point endPoint = new Point();
            endPoint.x = X;
            endPoint.y = Y;

            figures.get(index).radius = lineDistance(initPoint, endPoint);
        }
    }

    /**
     * The first corner stays fixed and the second follows the finger.
     */
    private void developCube(float X, float Y) {
        int index = getFigureIndex();

        if (index >= 0 && isFigureStarted) {
            figures.get(index).x2 = X;
            figures.get(index).y2 = Y;
        }
    }

    private void developLine(float X, float Y) {
        int index = getFigureIndex();

        if (index >= 0 && isFigureStarted) {
            figures.get(index).x2 = X;
            figures.get(index).y2 = Y;
        }
    }

    // Finish
    private void finishFigure(MyFigure.Type type, float X, float Y) {
        // Applies the UP position in the same way as the develop methods, then resets
        // isFigureStarted and figureSelected so that the next DOWN starts clean.
        unmarkFigure();

        if (figureSelected == -1) {
            switch (type) {
                case CIRCLE:
                    finishCircle(X, Y);
                    break;
                case CUBE:
                    finishCube(X, Y);
                    break;
                case STROKE:
                    finishLine(X, Y);
                    break;
            }
        }

        isFigureStarted = false;
        figureSelected = -1;
    }

    /**
     * Repeats developCircle with the UP point, so the final radius comes from where the finger
     * lifted.
     */
    private void finishCircle(float X, float Y) {
        int index = getFigureIndex();

        if (index >= 0 && isFigureStarted) {
            Point initPoint = new Point();
            initPoint.x = figures.get(index).x;
            initPoint.y = figures.get(index).y;

            Point endPoint = new Point();
            endPoint.x = X;
            endPoint.y = Y;

            figures.get(index).radius = lineDistance(initPoint, endPoint);
        }
    }

    /**
     * Fixes the rectangle's second corner at the UP point.
     */
    private void finishCube(float X, float Y) {
        int index = getFigureIndex();

        if (index >= 0 && isFigureStarted) {
            figures.get(index).x2 = X;
            figures.get(index).y2 = Y;
        }
    }

    /**
     * Fixes the line's end point at the UP point.
     */
    private void finishLine(float X, float Y) {
        int index = getFigureIndex();

        if (index >= 0 && isFigureStarted) {
            figures.get(index).x2 = X;
            figures.get(index).y2 = Y;
        }
    }

    // controllers
    private void isClickInArea(float X, float Y) {
        // Tests figures in list order, considering only those inside their time window; the first
        // hit is selected and the method returns, so on overlap the older figure wins. A hit on a
        // comment's text area is not counted as found but marks that comment for editing.
        figureSelected = -1;
        int video_pos = VideoToolStatus.getInstance().getVideoPosition();

        mIsNewComment = true;
        // Init diff variables
        diffX = 0;
        diffY = 0;

        if (figures.size() > 0) {
            boolean found = false;
            Point clickPoint = new Point(X, Y);

            for (int i = 0; i < figures.size() && !found; i++) {
                if (!found) {
                    MyFigure figure = figures.get(i);
                    if (video_pos >= figure.videoPosition) {
                        if (video_pos <= figure.videoPosition + FIGURE_VIEW_DELAY) {
                            switch (figure.type) {
                                case CIRCLE:
                                    found = isClickInCircle(clickPoint, figure);
                                    break;
                                case CUBE:
                                    found = isClickInCube(clickPoint, figure);
                                    break;
                                case STROKE:
                                    found = isClickInLine(clickPoint, figure);
                                    break;
                                case COMMENT:
                                    found = isClickInComment(clickPoint, figure);
                                    break;
                            }
                        }
                    }
                    if (found) {
                        figureSelected = i;
                        return;
                    }
                }
            }
        }
    }

    /**
     * Hit when the squared distance from the center is within (radius - 1) squared, and the touch
     * offset is stored. Center (100, 100), radius 50 and click (130, 130) give 1800 <= 2401, a hit
     * with offset (30, 30).
     */
    private boolean isClickInCircle(Point clickPoint, MyFigure figure) {
        boolean isClickInArea = false;

        float xDiff = clickPoint.x - figure.x;
        float yDiff = clickPoint.y - figure.y;

        if (xDiff * xDiff + yDiff * yDiff <= (figure.radius - 1.0) * (figure.radius - 1.0)) {
            diffX = xDiff;
            diffY = yDiff;
            isClickInArea = true;
        }
        return isClickInArea;
    }

    /**
     * Inclusive test against the normalized rectangle bounds.
     */
    private boolean isClickInCube(Point clickPoint, MyFigure figure) {
        boolean isClickInArea = false;

        if (clickPoint.x >= Math.min(figure.x, figure.x2) && clickPoint.x <= Math.max(figure.x, figure.x2)) {
            if (clickPoint.y >= Math.min(figure.y, figure.y2) && clickPoint.y <= Math.max(figure.y, figure.y2)) {
                // Offsets are distances from the top-left corner, where moveFigure puts (x, y).
                diffX = clickPoint.x - Math.min(figure.x, figure.x2);
                diffY = clickPoint.y - Math.min(figure.y, figure.y2);
                isClickInArea = true;
            }
        }

        return isClickInArea;
    }

    /**
     * Hit when the slope from the start point to the click matches the line's slope, both rounded
     * to one decimal, and the click is more than 1 pixel from both endpoints. No test bounds the
     * click between the endpoints. Line (0,0)-(100,50) has slope 0.5, and click (40, 21) gives
     * 0.525, rounded to 0.5, so it is a hit.
     */
    private boolean isClickInLine(Point clickPoint, MyFigure figure) {
        boolean isClickInArea = false;
        boolean isSameIncline = isInSameIncline(figure, clickPoint);

        if (isSameIncline) {
            Point originPoint = new Point(figure.x, figure.y);
            Point endPoint = new Point(figure.x2, figure.y2);
            double originDistance = lineDistance(originPoint, clickPoint);
            double endDistance = lineDistance(endPoint, clickPoint);

            if (originDistance > 1.0 && endDistance > 1.0) {
                // The offset is taken from the start point, which moveFigure places at finger
                // minus offset.
                diffX = clickPoint.x - figure.x;
                diffY = clickPoint.y - figure.y;

                isClickInArea = true;
            }
        }

        return isClickInArea;
    }

    /**
     * Two zones. A 160-pixel square around the mark toggles the comment's expansion and selects it
     * for dragging; the toggle also happens on a DOWN that begins a drag. Otherwise, for an
     * expanded comment, the text box widened by the mark size marks the comment for editing but
     * returns false, so startFigure opens the edit dialog.
     */
    private boolean isClickInComment(Point clickPoint, MyFigure figure) {
        boolean isClickInArea = false;

        // Show/hide comment control
        if (clickPoint.x >= figure.x-COMMENT_MARK_SIZE*2 && clickPoint.x <= figure.x+COMMENT_MARK_SIZE*2) {
            if (clickPoint.y >= figure.y-COMMENT_MARK_SIZE*2 && clickPoint.y <= figure.y+COMMENT_MARK_SIZE*2) {
                diffX = clickPoint.x - figure.x;
                diffY = clickPoint.y - figure.y;
                isClickInArea = true;
                figure.show_comment = !figure.show_comment;
            }
        } else if (figure.show_comment && clickPoint.x >= figure.x-COMMENT_MARK_SIZE && clickPoint.x <= figure.x2+COMMENT_MARK_SIZE) {
            if (clickPoint.y >= figure.y-COMMENT_MARK_SIZE*2 && clickPoint.y <= figure.y2+COMMENT_MARK_SIZE) {
                mX = clickPoint.x;
                mY = clickPoint.y;
                mIsNewComment = false;
                cFigure = figure;
            }
        }

        return isClickInArea;
    }

    // Move
    private void moveFigure(float X, float Y) {
        // Each type is repositioned so that its anchor sits at the finger minus the offset
        // recorded by the hit test.
        if (figureSelected != -1) {
            MyFigure figure = figures.get(figureSelected);
            float moveX, moveY;
            switch (figure.type) {
                case CIRCLE:
                    // Offset (30, 30) and finger (200, 200) put the center at (170, 170).
                    figure.x = X - diffX;
                    figure.y = Y - diffY;
                    break;
                case CUBE: {
                    // The rectangle keeps its size, and (x, y) becomes its top-left corner after
                    // the move.
                    float width = Math.abs(figure.x - figure.x2);
                    float height = Math.abs(figure.y - figure.y2);

                    // Corners (50,50)-(150,100) clicked at (60, 70) give offset (10, 20); with the
                    // finger at (110, 120) the result is (100,100)-(200,150).
                    figure.x = X - diffX;
                    figure.y = Y - diffY;
                    figure.x2 = figure.x + width;
                    figure.y2 = figure.y + height;
                }
                break;
                case STROKE: {
                    // Both endpoints shift by moveX - diffX and moveY - diffY, so the line moves
                    // without changing its shape. Line (0,0)-(100,50) clicked at (40, 20) and
                    // dragged to (50, 30) becomes (10,10)-(110,60).
                    moveX = X - figure.x;
                    moveY = Y - figure.y;

                    figure.x = X - diffX;
                    figure.x2 = figure.x2 + moveX - diffX;

                    figure.y = Y - diffY;
                    figure.y2 = figure.y2 + moveY - diffY;
                }
                break;
                case COMMENT: {
                    // Only the mark's center moves; drawComment recomputes the text box from it on
                    // the next draw.
                    figure.x = X - diffX;
                    figure.y = Y - diffY;
                }
                break;
            }
        }
    }

    // Undo/Redo
    private void undo() {
        // Moves the newest figure onto the undo stack and highlights the new last figure. With
        // three figures, index 2 is stacked and index 1 is highlighted; an empty result gives
        // index -1, so nothing is highlighted.
        if (figures.size() > 0) {
            undo.add(figures.get(figures.size() - 1));
            figures.remove(figures.size() - 1);
            remarkFigure(figures.size() - 1);
        }
    }

    /**
     * Appends the most recently undone figure and highlights it. Drawing new figures does not
     * empty the stack, so a redo after new drawing puts the old figure after the new ones.
     */
    private void redo() {
        if (undo.size() > 0) {
            figures.add(undo.get(undo.size() - 1));
            undo.remove(undo.size() - 1);
            remarkFigure(figures.size() - 1);
        }
    }

    // To delete all
    private void clear() {
        // Also drops the undo history, so Redo has nothing to restore after Delete.
        figures = new ArrayList<MyFigure>();
        undo = new ArrayList<MyFigure>();

        isFigureStarted = false;
        figureSelected = -1;

        action = "";
    }

    /**
     * Returns -1 for an empty list; because new figures are appended, the figure under
     * construction is at this index.
     */
    private int getFigureIndex() {
        return figures.size() - 1;
    }

    /**
     * Euclidean distance computed in float; (0,0) and (3,4) give 5.
     */
    private double lineDistance(Point p1, Point p2) {
        float xs = p2.x - p1.x;
        xs = xs * xs;

        float ys = p2.y - p1.y;
        ys = ys * ys;

        return Math.sqrt(xs + ys);
    }

    /**
     * "Cube" maps to the rectangle type and "Line" to STROKE; unknown labels give NONE, for which
     * startFigure adds nothing.
     */
    private MyFigure.Type getTypeShape() {
        MyFigure.Type type = MyFigure.Type.NONE;
        if (shape.compareTo("Cube") == 0) {
            type = MyFigure.Type.CUBE;
        } else if (shape.compareTo("Line") == 0) {
            type = MyFigure.Type.STROKE;
        } else if (shape.compareTo("Circle") == 0) {
            type = MyFigure.Type.CIRCLE;
        } else if (shape.compareTo("Comment") == 0) {
            type = MyFigure.Type.COMMENT;
        }
        return type;
    }

    /**
     * Red is the fallback, so "Red" and any unknown label both give Color.RED.
     */
    private int getColor() {
        int color = Color.RED;
        if (this.color.compareTo("Yellow") == 0) {
            color = Color.YELLOW;
        } else if (this.color.compareTo("Blue") == 0) {
            color = Color.BLUE;
        } else if (this.color.compareTo("Green") == 0) {
            color = Color.GREEN;
        }
        return color;
    }

    private boolean isInSameIncline(MyFigure figure, Point clickPoint) {
        // Calculating figure and click incline, they have to be the same
        boolean isSame = false;
        // Float division: when both x differences are zero, the slopes are infinite and match only
        // if the y differences have the same sign, so a vertical line is hit only by clicks at
        // exactly its x.
        double m1 = (figure.y2 - figure.y) / (figure.x2 - figure.x); //On same incline finger click or not
        m1 = roundNumber(m1);
        double m2 = (clickPoint.y - figure.y) / (clickPoint.x - figure.x);
        m2 = roundNumber(m2);

        if (m1 == m2) {
            isSame = true;
        }

        return isSame;
    }

    /**
     * Rounds to the nearest tenth with ties to even: 0.25 becomes rint(2.5) / 10 = 0.2, and 0.35
     * becomes 0.4.
     */
    public double roundNumber(double X) {
        return Math.rint(X * 10) / 10;
    }

    /**
     * Clears the highlight that undo or redo set.
     */
    public void unmarkFigure() {
        figureRemarked = -1;
    }

    private void remarkFigure(int index) {
        figureRemarked = index;
    }

    public void writeDrawingXML() {
        // Get path of the drawing xml to write
        String videoPath = VideoToolStatus.getInstance().getVideoPath();
        // Uses the video's directory: a video at /sdcard/clips/a.mp4 gives
        // /sdcard/clips/drawing.xml. Opening the stream creates or truncates the file before
        // anything is serialized.
        String  xmlPath = videoPath.substring(0, videoPath.lastIndexOf('/')) + "/drawing.xml";

        try {
            FileOutputStream fileos = new FileOutputStream(new File(xmlPath));
            // The XML is built in memory first and written to the file in one call at the end.
            XmlSerializer xmlSerializer = Xml.newSerializer();
            StringWriter writer = new StringWriter();
            xmlSerializer.setOutput(writer);

            // Start xml document
            xmlSerializer.startDocument("UTF-8", true);

            // Open XML tags "top section"
            xmlSerializer.startTag(null, "drawings");

            // Loop through figures and extract all item data
            for (MyFigure figure : figures) {
                // Open XML tag "drawing type"

                xmlSerializer.startTag(null, getType2String(figure.type));

                // Write "data body"
                xmlSerializer.startTag(null, "posX");
                // One element per figure, named by its type, with the child elements in a fixed
                // order; readDrawingXML dispatches on these child names.
                xmlSerializer.text(Float.toString(figure.x));
                xmlSerializer.endTag(null, "posX");

                xmlSerializer.startTag(null, "posY");
                xmlSerializer.text(Float.toString(figure.y));
                xmlSerializer.endTag(null, "posY");

                xmlSerializer.startTag(null, "posX2");
                xmlSerializer.text(Float.toString(figure.x2));
                xmlSerializer.endTag(null, "posX2");

                xmlSerializer.startTag(null, "posY2");
                xmlSerializer.text(Float.toString(figure.y2));
                xmlSerializer.endTag(null, "posY2");

                xmlSerializer.startTag(null, "radius");
                xmlSerializer.text(Double.toString(figure.radius));
                xmlSerializer.endTag(null, "radius");

                xmlSerializer.startTag(null, "color");
                xmlSerializer.text(Integer.toString(figure.color));
                xmlSerializer.endTag(null, "color");

                // Write "data body"
                xmlSerializer.startTag(null, "videoPos");
                xmlSerializer.text(Integer.toString(figure.videoPosition));
                xmlSerializer.endTag(null, "videoPos");

                // Write "comment"
                xmlSerializer.startTag(null, "comment");
                xmlSerializer.text(figure.comment_string);
                xmlSerializer.endTag(null, "comment");

                xmlSerializer.startTag(null, "show_comment");
                // The boolean is stored as "1" or "0", and readDrawingXML treats "1" as true.
                xmlSerializer.text(figure.show_comment?"1":"0");
                xmlSerializer.endTag(null, "show_comment");

                xmlSerializer.endTag(null, getType2String(figure.type));
            }

            // Close XML tag "top section"
            xmlSerializer.endTag(null, "drawings");
            xmlSerializer.endDocument();
            xmlSerializer.flush();

            // Finally we save the String representation of our XML Document to a file
            String dataWrite = writer.toString();

            // Failures are only printed, and the method returns without reporting them.
            fileos.write(dataWrite.getBytes());
            fileos.close();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } catch (IllegalStateException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public void readDrawingXML() {
        // Get path of the drawing xml to read
        String videoPath = VideoToolStatus.getInstance().getVideoPath();
        // Reads the same drawing.xml path that writeDrawingXML writes. Parsed figures are appended
        // to the current list, so reading twice duplicates them.
        String  xmlPath = videoPath.substring(0, videoPath.lastIndexOf('/')) + "/drawing.xml";

        // Read drawings from xml and add them to [figures]

        // Read xml file and get text String
        String xmlData = "";
        try {
            FileInputStream fis = new FileInputStream(new File(xmlPath));
            InputStreamReader isr = new InputStreamReader(fis);
            // The buffer is sized from the file's byte count and filled with a single read call. A
            // missing file leaves xmlData empty, and the parse loop ends with no figures added.
            char[] inputBuffer = new char[fis.available()];
            isr.read(inputBuffer);
            xmlData = new String(inputBuffer);
            isr.close();
            fis.close();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

        XmlPullParserFactory factory = null;
        try {
            factory = XmlPullParserFactory.newInstance();
        } catch (XmlPullParserException e) {
            e.printStackTrace();
        }
        factory.setNamespaceAware(true);
        XmlPullParser xpp = null;
        try {
            xpp = factory.newPullParser();
        } catch (XmlPullParserException e) {
            e.printStackTrace();
        }

        try {
            xpp.setInput(new StringReader(xmlData));
        } catch (XmlPullParserException e) {
            e.printStackTrace();
        }

        int eventType = 0;
        try {
            eventType = xpp.getEventType();
        } catch (XmlPullParserException e) {
            e.printStackTrace();
        }
        // keyTag holds the most recent non-figure element name and routes each text event. This
        // relies on the file having no text between elements, as writeDrawingXML produces; an
        // empty element produces no text event and leaves its field unset by this loop.
        String objectTag = "", tagName, keyTag = "", tagValue = "";
        MyFigure figure = null;

        while (eventType != XmlPullParser.END_DOCUMENT) {
            if (eventType == XmlPullParser.START_DOCUMENT) {
                Log.e(TAG, "--- Start document ---");
            } else if (eventType == XmlPullParser.START_TAG) {
                tagName = xpp.getName();
                // The four type names that getType2String writes start a new figure; the root
                // "drawings" element falls into the else branch harmlessly.
                if (tagName.equals("CIRCLE") || tagName.equals("STROKE") || tagName.equals("CUBE") || tagName.equals("COMMENT")) {
                    objectTag = tagName;
                    figure = new MyFigure();
                    figure.type = getString2Type(objectTag);
                } else {
                    keyTag = tagName;
                }
            } else if (eventType == XmlPullParser.END_TAG) {
                tagName = xpp.getName();
                if (tagName.equals("CIRCLE") || tagName.equals("STROKE") || tagName.equals("CUBE") || tagName.equals("COMMENT")) {
                    // The figure is appended only at its closing tag, after all of its child
                    // values have been assigned.
                    figures.add(figure);
                }
            } else if (eventType == XmlPullParser.TEXT) {
                tagValue = xpp.getText();
                switch (keyTag) {
                    case "posX":
                        figure.x = Float.parseFloat(tagValue);
                        break;
                    case "posY":
                        figure.y = Float.parseFloat(tagValue);
                        break;
                    case "posX2":
                        figure.x2 = Float.parseFloat(tagValue);
                        break;
                    case "posY2":
                        figure.y2 = Float.parseFloat(tagValue);
                        break;
                    case "radius":
                        figure.radius = Double.parseDouble(tagValue);
                        break;
                    case "color":
                        figure.color = Integer.parseInt(tagValue);
                        // Paint is not serialized, so it is rebuilt when the color element is
                        // read: white 40-pixel anti-aliased text for comments, matching
                        // postClickListener, and a 10-pixel stroke in the stored color for shapes.
                        Paint paint = new Paint();
                        if (objectTag.equals("COMMENT")) {
                            paint.setColor(Color.WHITE);
                            paint.setAntiAlias(true);
                            paint.setTextSize(COMMENT_MARK_SIZE);
                        } else {
                            paint.setColor(figure.color);
                            paint.setStyle(Paint.Style.STROKE);
                            paint.setStrokeWidth(10);
                        }
                        figure.paint = paint;
                        break;
                    case "videoPos":
                        figure.videoPosition = Integer.parseInt(tagValue);
                        break;
                    case "comment":
                        figure.comment_string = tagValue;
                        break;
                    case "show_comment":
                        figure.show_comment = (Integer.parseInt(tagValue)==1);
                        break;
                }
            }
            try {
                eventType = xpp.next();
            } catch (XmlPullParserException e) {
                // A malformed file, e.g. cut short, ends the reading with the figures read so far.
                e.printStackTrace();
                eventType = XmlPullParser.END_DOCUMENT;
            } catch (IOException e) {
                e.printStackTrace();
                eventType = XmlPullParser.END_DOCUMENT;
            }
        }
    }

    /**
     * Gives the element names used in the XML; NONE falls through to an empty string.
     */
    private String getType2String(MyFigure.Type type) {
        String typeString = "";
        switch(type) {
            case CIRCLE:
                typeString = "CIRCLE";
                break;
            case CUBE:
                typeString = "CUBE";
                break;
            case STROKE:
                typeString = "STROKE";
                break;
            case COMMENT:
                typeString = "COMMENT";
                break;
        }
        return typeString;
    }

    private MyFigure.Type getString2Type(String typeString) {
        // Defaults to CIRCLE for unknown names, though readDrawingXML passes only the four names
        // it has already checked.
        MyFigure.Type type = MyFigure.Type.CIRCLE;
        switch(typeString) {
            case "CIRCLE":
                type = MyFigure.Type.CIRCLE;
                break;
            case "CUBE":
                type = MyFigure.Type.CUBE;
                break;
            case "STROKE":
                type = MyFigure.Type.STROKE;
                break;
            case "COMMENT":
                type = MyFigure.Type.COMMENT;
                break;
        }
        return type;
    }

   // Submitting the comment
   private View.OnClickListener postClickListener =
            new View.OnClickListener() {
                // For a new comment, appends a COMMENT figure at the point where the dialog was
                // opened, expanded at once. Its x2 and y2 equal the anchor until drawComment sizes
                // the text box. Otherwise it only replaces the text of cFigure. The dialog is then
                // dismissed and cleared, and the view is redrawn.
                public void onClick(View v) {
                    EditText etCommentText = (EditText)(mPostCommentDlg.findViewById(R.id.edit_comment));
                    if (mIsNewComment) {
                        MyFigure figure = new MyFigure();
                        figure.type = MyFigure.Type.COMMENT;
                        figure.x = mX;
                        figure.y = mY;
                        figure.x2 = mX;
                        figure.y2 = mY;
                        figure.radius = 0;
                        figure.videoPosition = VideoToolStatus.getInstance().getVideoPosition();
                        figure.paint = null;
                        figure.comment_string = etCommentText.getText().toString();
                        figure.show_comment = true;

                        Paint paint = new Paint();
                        paint.setColor(Color.WHITE);
                        paint.setAntiAlias(true);
                        // drawComment uses this size as the line height when sizing and laying out
                        // the text box.
                        paint.setTextSize(COMMENT_MARK_SIZE);
                        figure.paint = paint;

                        figures.add(figure);
                    } else {
                        cFigure.comment_string = etCommentText.getText().toString();
                    }
                    // dismiss the dialog when Post button is clicked
                    mPostCommentDlg.dismiss();
                    mPostCommentDlg = null;

                    CanvasView.this.invalidate();
                }
            };

    // cancel posting, destroy the dialog
    private View.OnClickListener cancelClickListener =
            new View.OnClickListener() {
                // Closes the dialog without adding or changing any figure.
                public void onClick(View v) {
                    // dismiss the dialog when cancel button is clicked
                    mPostCommentDlg.dismiss();
                    mPostCommentDlg = null;

                    CanvasView.this.invalidate();
                }
            };
}
