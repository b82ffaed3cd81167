// Stand-in for media3's TrackSelectionParameters (Google's repository only): the disabled track
// types and the per-group overrides a player selects tracks by.
package androidx.media3.common;

import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

public final class TrackSelectionParameters {
    public static final TrackSelectionParameters DEFAULT =
            new TrackSelectionParameters(new HashSet<>(), new LinkedHashMap<>());

    public final Set<Integer> disabledTrackTypes;
    public final Map<TrackGroup, TrackSelectionOverride> overrides;

    private TrackSelectionParameters(Set<Integer> disabledTrackTypes, Map<TrackGroup, TrackSelectionOverride> overrides) {
        this.disabledTrackTypes = Collections.unmodifiableSet(disabledTrackTypes);
        this.overrides = Collections.unmodifiableMap(overrides);
    }

    public Builder buildUpon() {
        return new Builder(this);
    }

    public static final class Builder {
        private final Set<Integer> disabledTrackTypes;
        private final Map<TrackGroup, TrackSelectionOverride> overrides;

        private Builder(TrackSelectionParameters from) {
            disabledTrackTypes = new HashSet<>(from.disabledTrackTypes);
            overrides = new LinkedHashMap<>(from.overrides);
        }

        public Builder setTrackTypeDisabled(int trackType, boolean disabled) {
            if (disabled) {
                disabledTrackTypes.add(trackType);
            } else {
                disabledTrackTypes.remove(trackType);
            }
            return this;
        }

        /** Replaces every override of the same track type with this one. */
        public Builder setOverrideForType(TrackSelectionOverride override) {
            clearOverridesOfType(override.getType());
            overrides.put(override.mediaTrackGroup, override);
            return this;
        }

        public Builder clearOverridesOfType(int trackType) {
            overrides.values().removeIf(o -> o.getType() == trackType);
            return this;
        }

        public TrackSelectionParameters build() {
            // The built parameters wrap this builder's own set and map without copying, so later
            // calls on the same builder change them too, unlike media3, which copies both at build
            // time.
            return new TrackSelectionParameters(disabledTrackTypes, overrides);
        }
    }
}
