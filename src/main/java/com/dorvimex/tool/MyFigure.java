/*
 * Mutable record of one drawn shape: its type, points, radius, paint, color, video position and
 * comment.
 */
package com.dorvimex.tool;

import android.graphics.Paint;

public class MyFigure {

    public enum Type {NONE, CIRCLE, STROKE, CUBE, COMMENT}

    public Type type;
    public float x;
    public float y;
    public float x2;
    public float y2;
    public int videoPosition = 0;
    public Paint paint;
    public String comment_string = "";
    public boolean show_comment = false;
    public double radius;
    public int color;

    /**
     * Overloads rather than overrides Object.equals, so collections don't use it; it compares the
     * type, both points and the radius only, ignoring paint, color, video position and comment.
     */
    public boolean equals(MyFigure figure) {

        boolean equal = false;

        if ((this.type == figure.type) &&
                (this.x == figure.x) &&
                (this.y == figure.y) &&
                (this.x2 == figure.x2) &&
                (this.y2 == figure.y2) &&
                (this.radius == figure.radius)) {

            equal = true;
        }

        return equal;
    }
}
