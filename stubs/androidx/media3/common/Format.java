// Stand-in for media3's Format (Google's repository only): an immutable track description with a
// builder; the player stand-in and the extractor stand-in fill it, the app reads its fields.
package androidx.media3.common;

public final class Format {
    public final String id;
    public final String label;
    public final String language;
    public final int selectionFlags;
    public final String sampleMimeType;
    public final String codecs;
    public final int width;
    public final int height;
    public final float frameRate;
    public final int averageBitrate;

    private Format(Builder b) {
        id = b.id;
        label = b.label;
        // The language is stored exactly as given, whereas media3's Format normalizes the language
        // code.
        language = b.language;
        selectionFlags = b.selectionFlags;
        sampleMimeType = b.sampleMimeType;
        codecs = b.codecs;
        width = b.width;
        height = b.height;
        frameRate = b.frameRate;
        averageBitrate = b.averageBitrate;
    }

    public static final class Builder {
        private String id;
        private String label;
        private String language;
        private int selectionFlags;
        private String sampleMimeType;
        private String codecs;
        /**
         * These four keep -1 because this builder has no setWidth, setHeight, setFrameRate or
         * setAverageBitrate, unlike media3's Format.Builder.
         */
        private int width = -1;
        private int height = -1;
        private float frameRate = -1f;
        private int averageBitrate = -1;

        public Builder setId(String id) {
            this.id = id;
            return this;
        }

        public Builder setLabel(String label) {
            this.label = label;
            return this;
        }

        public Builder setLanguage(String language) {
            this.language = language;
            return this;
        }

        public Builder setSelectionFlags(int selectionFlags) {
            this.selectionFlags = selectionFlags;
            return this;
        }

        public Builder setSampleMimeType(String sampleMimeType) {
            this.sampleMimeType = sampleMimeType;
            return this;
        }

        public Builder setCodecs(String codecs) {
            this.codecs = codecs;
            return this;
        }

        public Format build() {
            return new Format(this);
        }
    }
}
