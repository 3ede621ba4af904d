/*
 * Comment entry dialog on a translucent, untitled theme that dims what is behind it by half. Its
 * text box takes at most 100 characters, a label shows how many remain, and the Post and Cancel
 * buttons run the listeners given to the four-argument constructor.
 */
package com.dorvimex.views;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.dorvimex.R;

public class PostCommentDialog extends Dialog {

    private static final String TAG = "CustomDialog";
    private static final int COMMENT_MAX_COUNT = 100;

    private TextView mCommentCount;
    private EditText mCommentView;
    private Button mPostButton;
    private Button mCancelButton;
    /**
     * Starting text. The four-argument constructor must not pass null, since onCreate calls
     * length() on it.
     */
    private String mComment = "";
    /**
     * These stay null with the one-argument constructor, and the button then gets no click
     * listener.
     */
    private View.OnClickListener mPostClickListener = null;
    private View.OnClickListener mCancelClickListener = null;

    public PostCommentDialog(Context context) {
        super(context, android.R.style.Theme_Translucent_NoTitleBar);
    }

    public PostCommentDialog(Context context, String initContent, View.OnClickListener postListener,
                             View.OnClickListener cancelListener) {
        super(context, android.R.style.Theme_Translucent_NoTitleBar);
        mComment = initContent;
        mPostClickListener = postListener;
        mCancelClickListener = cancelListener;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Only the dim-behind flag and a 0.5 dim amount are set on these new parameters.
        WindowManager.LayoutParams lpWindow = new WindowManager.LayoutParams();
        lpWindow.flags = WindowManager.LayoutParams.FLAG_DIM_BEHIND;
        lpWindow.dimAmount = 0.5f;
        getWindow().setAttributes(lpWindow);

        setContentView(R.layout.comment_content);
        mCommentCount = (TextView) findViewById(R.id.comment_count);
        // Set before the watcher is added, so it covers the starting text: with "hello" it shows
        // 95.
        mCommentCount.setText(Integer.toString(COMMENT_MAX_COUNT - mComment.length()));

        mCommentView = (EditText) findViewById(R.id.edit_comment);
        mCommentView.setText(mComment);
        mCommentView.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
                mCommentCount.setText(Integer.toString(COMMENT_MAX_COUNT - s.length()));
            }

            public void afterTextChanged(Editable s) {
            }
        });
        // Stops typing or pasting past 100 characters, so typed input can't push the remaining
        // count below zero.
        mCommentView.setFilters(new InputFilter[] { new InputFilter.LengthFilter(COMMENT_MAX_COUNT) });

        mPostButton = (Button) findViewById(R.id.post_comment);
        if (mPostClickListener != null) {
            mPostButton.setOnClickListener(mPostClickListener);
        }

        mCancelButton = (Button) findViewById(R.id.cancel_comment);
        if (mCancelClickListener != null) {
            mCancelButton.setOnClickListener(mCancelClickListener);
        }
    }

}
