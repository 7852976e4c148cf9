/*
 * Holds the Picture and bounds produced by the SVG parser. Only the picture is exposed, and the
 * constructor and clip setter are package-private.
 */
package com.pridelin.calculate.svg;

import android.graphics.Picture;
import android.graphics.RectF;

public class SvgResult {
    private Picture picture;
    private RectF bounds;
    private RectF clipBounds = null;

    SvgResult(Picture aPicture, RectF aBounds) {
        picture = aPicture;
        bounds = aBounds;
    }

    public Picture getPicture() {
        return picture;
    }

    void setClipBounds(RectF aClipBounds) {
        clipBounds = aClipBounds;
    }
}
