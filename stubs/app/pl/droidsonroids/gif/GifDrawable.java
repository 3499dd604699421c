/*
 * Stand-in for pl.droidsonroids.gif.GifDrawable, whose native decoder cannot load here. It shows
 * the GIF's first frame as a still bitmap.
 */
package pl.droidsonroids.gif;

import android.content.res.Resources;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;

import java.io.IOException;

public class GifDrawable extends BitmapDrawable {

    public GifDrawable(Resources res, int id) throws IOException {
        super(res, BitmapFactory.decodeResource(res, id));
        if (getBitmap() == null) {
            throw new IOException("Not an image: " + res.getResourceName(id));
        }
    }
}
