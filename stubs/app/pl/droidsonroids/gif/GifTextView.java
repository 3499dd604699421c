/*
 * Stand-in for pl.droidsonroids.gif.GifTextView, whose native decoder cannot load here: a plain
 * TextView that shows a GifDrawable set as its background as a still image.
 */
package pl.droidsonroids.gif;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

public class GifTextView extends TextView {

    public GifTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
