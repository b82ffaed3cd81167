// Stand-in for media3's MediaItem (Google's repository only): a media URI with its side-loaded
// subtitle files.
package androidx.media3.common;

import android.net.Uri;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class MediaItem {
    /**
     * The URI is a top-level field here, while media3's MediaItem exposes it through
     * localConfiguration, which is null when no URI was set.
     */
    public final Uri uri;
    public final List<SubtitleConfiguration> subtitleConfigurations;

    private MediaItem(Uri uri, List<SubtitleConfiguration> subtitleConfigurations) {
        this.uri = uri;
        this.subtitleConfigurations = subtitleConfigurations;
    }

    public static final class Builder {
        private Uri uri;
        private List<SubtitleConfiguration> subtitleConfigurations = Collections.emptyList();

        public Builder setUri(Uri uri) {
            this.uri = uri;
            return this;
        }

        public Builder setSubtitleConfigurations(List<SubtitleConfiguration> subtitleConfigurations) {
            this.subtitleConfigurations = Collections.unmodifiableList(new ArrayList<>(subtitleConfigurations));
            return this;
        }

        public MediaItem build() {
            return new MediaItem(uri, subtitleConfigurations);
        }
    }

    public static final class SubtitleConfiguration {
        public final Uri uri;
        public final String id;
        public final String mimeType;
        public final String language;
        public final String label;

        private SubtitleConfiguration(Builder b) {
            uri = b.uri;
            id = b.id;
            mimeType = b.mimeType;
            language = b.language;
            label = b.label;
        }

        /**
         * No selection or role flags can be set here, unlike media3's
         * SubtitleConfiguration.Builder, which has setSelectionFlags and setRoleFlags.
         */
        public static final class Builder {
            private final Uri uri;
            private String id;
            private String mimeType;
            private String language;
            private String label;

            public Builder(Uri uri) {
                this.uri = uri;
            }

            public Builder setId(String id) {
                this.id = id;
                return this;
            }

            public Builder setMimeType(String mimeType) {
                this.mimeType = mimeType;
                return this;
            }

            public Builder setLanguage(String language) {
                this.language = language;
                return this;
            }

            public Builder setLabel(String label) {
                this.label = label;
                return this;
            }

            public SubtitleConfiguration build() {
                return new SubtitleConfiguration(this);
            }
        }
    }
}
