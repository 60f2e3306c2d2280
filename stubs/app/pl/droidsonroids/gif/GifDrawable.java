/* Stand-in for the GIF library's drawable (its registry package is an Android library whose native code can't load here). */
package pl.droidsonroids.gif;

import android.content.res.Resources;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;

import java.io.IOException;

/** Draws the resource's first frame as a bitmap. */
public class GifDrawable extends BitmapDrawable {
    private int loopCount;

    public GifDrawable(Resources res, int id) throws IOException {
        super(res, BitmapFactory.decodeResource(res, id));
        if (getBitmap() == null) {
            throw new IOException("not a picture: " + id);
        }
    }

    /**
     * Only stored here; the library uses it to limit animation loops.
     */
    public void setLoopCount(int loopCount) {
        this.loopCount = loopCount;
    }
}
