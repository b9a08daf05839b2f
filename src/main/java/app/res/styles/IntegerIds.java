/*
 * Holds one compile-time int constant that other classes reference by name.
 */
package app.res.styles;

public final class IntegerIds {
	public static final int tt_video_progress_max = 2131296262;
}
