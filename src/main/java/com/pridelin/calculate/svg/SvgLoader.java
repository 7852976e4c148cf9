/*
 * Turns raw SVG resources into PictureDrawables via SvgParser and places them into ImageViews.
 * Both loaders return early on a null context or view, clear the image for resource id 0, switch
 * the view to a software layer and then set the drawable. loadSvg uses fixed colors, while
 * loadSvgWithColors takes them as arguments.
 */
package com.pridelin.calculate.svg;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.PictureDrawable;
import android.os.Build;
import android.view.View;
import android.widget.ImageView;

public class SvgLoader {
	
	/**
	 * SvgParser parses the resource with the given fill and stroke colors and target size. Its
	 * recorded Picture is wrapped unchanged.
	 */
	public static PictureDrawable createPictureDrawable(Context context, int id, int fillColor, int strokeColor, int width, int height) {
    	final SvgResult result = SvgParser.parse(context.getResources(), id, fillColor, strokeColor, width, height);
    	final PictureDrawable pictureDrawable = new PictureDrawable(result.getPicture());
    	
    	return pictureDrawable;
    }

    /**
     * Loads an SVG image into an ImageView.
     */
    public static void loadSvg(Context context, final ImageView image,
                               int id, int width, int height) {
        if (context == null || image == null) {
            return;
        }

        if (id == 0) {
            image.setImageDrawable(null);
            return;
        }

        // A black fill and a white stroke with alpha are fixed for this variant.
        PictureDrawable pictureDrawable = createPictureDrawable(context, id, Color.BLACK,
                Color.parseColor("#E6ffffff"), width, height);

        //使用软件层绘制
        if (Build.VERSION.SDK_INT >= 11) {
            image.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        }
        image.setImageDrawable(pictureDrawable);
    }


    /**
     * Loads an SVG image into an ImageView using the given colors.
     */
    public static void loadSvgWithColors(Context context, final ImageView image,
                                         int id, int fillColor, int strokeColor, int width, int height) {
        if (context == null || image == null) {
            return;
        }

        if (id == 0) {
            image.setImageDrawable(null);
            return;
        }

        PictureDrawable pictureDrawable = createPictureDrawable(context, id, fillColor, strokeColor, width, height);

        //使用软件层绘制
        if (Build.VERSION.SDK_INT >= 11) {
            image.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        }
        image.setImageDrawable(pictureDrawable);
    }
}
