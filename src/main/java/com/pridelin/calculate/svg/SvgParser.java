/*
 * Loads an SVG from a raw resource with AndroidSVG, sizes its document to width by height, and
 * records it into a Picture. The Picture is returned in an SvgResult together with its bounds.
 * Colours come from a CSS rule passed at render time, so one resource can be drawn in any colours.
 */
package com.pridelin.calculate.svg;

import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Picture;
import android.graphics.RectF;

import java.util.Locale;

import com.caverock.androidsvg.RenderOptions;
import com.caverock.androidsvg.SVG;
import com.caverock.androidsvg.SVGParseException;

/**
 * Renders a raw SVG resource into a Picture: shapes take the fill color, text the stroke color.
 */
public class SvgParser {

    public static SvgResult parse(Resources resources, int rawId, int fillColor, int strokeColor,
                                  int width, int height) {
        try {
            SVG svg = SVG.getFromResource(resources, rawId);
            svg.setDocumentWidth(width);
            svg.setDocumentHeight(height);
            // The universal rule paints every element with fillColor; the later, more specific
            // text rule then gives text the strokeColor, applied as a fill and not as a stroke.
            RenderOptions options = new RenderOptions().css("* {" + paint(fillColor) + "} text {"
                    + paint(strokeColor) + "}");
            Picture picture = svg.renderToPicture(width, height, options);
            return new SvgResult(picture, new RectF(0, 0, width, height));
        } catch (SVGParseException e) {
            // SvgException is thrown without a throws clause, so it is unchecked and callers need
            // not catch it.
            throw new SvgException(e);
        }
    }

    private static String paint(int color) {
        // The mask keeps the RGB bits, and alpha becomes an opacity: 0x80FF0000 gives "fill:
        // #ff0000; fill-opacity: 0.502;". Locale.US keeps a decimal point in locales that write a
        // comma, which CSS would not parse.
        return String.format(Locale.US, "fill: #%06x; fill-opacity: %.3f;", color & 0xffffff,
                Color.alpha(color) / 255f);
    }
}
