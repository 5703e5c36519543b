package android.app.wallpaper;

/**
 * Host fix, not part of the launcher: Robolectric 4.18.1's wallpaper shadow names this Android 16
 * class, which the SDK 35 framework lacks, so WallpaperManager could not load under SDK 35.
 */
public final class WallpaperDescription {
}
