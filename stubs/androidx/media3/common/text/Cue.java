// Stand-in for media3's Cue (Google's repository only): one subtitle cue, text or bitmap, with its
// placement.
package androidx.media3.common.text;

import android.graphics.Bitmap;

public final class Cue {
    public static final float DIMEN_UNSET = -Float.MAX_VALUE;
    public static final int TYPE_UNSET = Integer.MIN_VALUE;
    public static final int ANCHOR_TYPE_START = 0;
    public static final int ANCHOR_TYPE_END = 2;
    public static final int LINE_TYPE_FRACTION = 0;

    public final CharSequence text;
    public final Bitmap bitmap;
    public final float bitmapHeight;
    public final float position;
    public final int positionAnchor;
    public final float line;
    public final int lineType;

    private Cue(Builder b) {
        text = b.text;
        bitmap = b.bitmap;
        bitmapHeight = b.bitmapHeight;
        position = b.position;
        positionAnchor = b.positionAnchor;
        line = b.line;
        lineType = b.lineType;
    }

    public static final class Builder {
        private CharSequence text;
        private Bitmap bitmap;
        private float bitmapHeight = DIMEN_UNSET;
        private float position = DIMEN_UNSET;
        private int positionAnchor = TYPE_UNSET;
        private float line = DIMEN_UNSET;
        private int lineType = TYPE_UNSET;

        public Builder setText(CharSequence text) {
            this.text = text;
            return this;
        }

        /**
         * A cue with neither text nor bitmap builds here with both left null, unlike media3, whose
         * build throws in that case.
         */
        public Cue build() {
            return new Cue(this);
        }
    }
}
