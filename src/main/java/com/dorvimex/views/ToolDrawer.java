/*
 * Horizontal, centered LinearLayout that inflates the tools_drawer layout as its own children;
 * destroy does nothing.
 */
package com.dorvimex.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.widget.LinearLayout;

import com.dorvimex.R;

public class ToolDrawer extends LinearLayout {

    private static final String TAG = ToolDrawer.class.getName();

    private Context context;

    public ToolDrawer(Context c, AttributeSet attrs) {
        super(c, attrs);

        context = c;

        setOrientation(HORIZONTAL);

        setGravity(Gravity.CENTER);

        // With attachToRoot set to true, the inflated views go directly under this layout.
        LayoutInflater.from(context).inflate(R.layout.tools_drawer, this, true);
    }

    public void destroy () {
    }
}
