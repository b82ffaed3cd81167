// Stand-in for media3's AudioAttributes (Google's repository only): only the default value the app passes.
package androidx.media3.common;

public final class AudioAttributes {
    public static final AudioAttributes DEFAULT = new AudioAttributes();

    private AudioAttributes() {
    }
}
