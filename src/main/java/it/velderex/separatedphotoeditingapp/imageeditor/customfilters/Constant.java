/*
 * Gathers compile-time constants for the app in one class: string literals, integer codes, boolean
 * flags, an array of color resource ids and server endpoint strings. Nothing here computes
 * anything. Other classes read these values directly, so changing one value changes it everywhere
 * it is referenced.
 */
package it.velderex.separatedphotoeditingapp.imageeditor.customfilters;

import it.velderex.separatedphotoeditingapp.R;

public class Constant {

    public static final String EMPTY = "";
    public static final String PREFERENCES_NAME = "VeldeRex_Video_Preferences";
    public static final String PREFERENCES_ISFIRSTINSTALL = "Firt_Install";

    public static final String VIDEO = "video";
    public static final String SESSION_ID = "session_id";
    public static final String THUMBNAIL = "thumbnail";
    public static final String COVER = "cover";
    public static final String VENUE = "venue";
    public static final String TITLE = "title";
    public static final String IS_PUBLIC = "public";
    public static final String COVER_ID = "cover_id";
    public static final String STATUS = "status";

    public static final String OPENGL_VIEWPORT_X = "gl_x";
    public static final String OPENGL_VIEWPORT_Y = "gl_y";
    public static final String OPENGL_VIEWPORT_OFFSET_ARRAY = "gl_x_array";
    public static final String FILTER_PARAM_VALUES = "filter_param_values";

    public static final String PARAM_VIDEO = "param_video";
    public static final String PARAM_COVER = "param_cover";
    public static final String PARAM_TITLE_POST = "param_title_post";
    public static final String PARAM_GROUP_POST_REQUEST = "param_group_post_request";
    public static final String PARAM_POSITION = "param_position";
    public static final String PARAM_FRAME_VIDEO = "param_frame_video";
    public static final String PARAM_SOUND_VIDEO = "param_sound_video";
    public static final String PARAM_VIDEO_DURATION = "param_video_duration";
    public static final String PARAM_LIST_BITMAP = "param_list_bitmap";
    public static final String PARAM_LIST_URI_VIDEO = "param_list_uri_video";
    public static final String PARAM_URI_TRIM_VIDEO = "param_uri_trim_video";
    public static final String PARAM_URI_MERGE_VIDEO = "param_uri_merge_video";
    public static final String PARAM_HINT_VIDEO = "param_hint_video";
    public static final String PARAM_ISFIT = "param_isfit";

    public static final String DEFAULT_TIME = "0:00";

    public static final int LOOP_PLAY_COUNT = 2;

    /**
     * Both flags are compile-time constants set to true, so any branch that tests them is fixed
     * when the code is compiled. Java inlines static final constants into the classes that
     * reference them, so those classes must be recompiled after a change.
     */
    public static final boolean IS_REQUIRED_SESSION_ID = true;
    public static final boolean IS_REQUIRED_COVER = true;

    public static final String DIRECTORY_VELDEREX_VIDEO = "VeldeRex Video";
    public static final String DIRECTORY_IMAGE = "VeldeRex Image";

    public static final int SELECT_VIDEO_GALERY = 1;
    public static final int SELECT_IMAGE_GALERY = 2;

    public static final int MEDIA_TYPE_FRAME = 1;
    public static final int MEDIA_TYPE_VIDEO = 2;
    public static final int MEDIA_TYPE_COVER = 3;

    /**
     * Nineteen consecutive ids from 0 to 18, so each can serve directly as a zero-based index into
     * a table of nineteen entries.
     */
    public static final int NORMAL = 0;
    public static final int VINTAGE = 1;
    public static final int AMARO = 2;
    public static final int BRANNAN = 3;
    public static final int EARLYBIRD = 4;
    public static final int HEFE = 5;
    public static final int HUDSON = 6;
    public static final int INKWELL = 7;
    public static final int LOMO = 8;
    public static final int LORDKELVIN = 9;
    public static final int NASHVILLE = 10;
    public static final int RISE = 11;
    public static final int SIERRA = 12;
    public static final int SUTRO = 13;
    public static final int TOASTER = 14;
    public static final int VALENCIA = 15;
    public static final int WALDEN = 16;
    public static final int XPROLL = 17;
    public static final int COLORSPLASH = 18;

    public static final int GALLERY_KITKAT_INTENT_CALLED = 2;

    public static final String DEV_TYPE = "devType";
    public static final String DEV_TYPE_VALUE = "2";

    /**
     * Holds 21 entries. Each is an R.color resource id, not a packed color value, so it must be
     * resolved through the app resources before it is used for drawing.
     */
    public final static int[] mColorFilter = {
            R.color.normal,
            R.color.maroon,
            R.color.darkor,
            R.color.green,
            R.color.mediblue,
            R.color.darkvio,
            R.color.rebecca,
            R.color.fuchsia,
            R.color.lightslate,
            R.color.crimson,
            R.color.orchid,
            R.color.purple,
            R.color.steelblue,
            R.color.azure,
            R.color.chartreuse,
            R.color.gold,
            R.color.darkslate,
            R.color.beige,
            R.color.lawngreen,
            R.color.violetred,
            R.color.snow
    };

    /**
     * A zero-length array: FRAMES.length is 0 and iterating over it yields nothing.
     */
    public final static int[] FRAMES = new int[] {
    };

    public static final String BASE_API_URL = "http://media-host.example/app/video/";
    public static final String UPLOAD_VIDEO = "/upload_video.php";
    /**
     * Status codes are three-character strings with leading zeros, so they must be compared as
     * text with equals. Parsing them to int would turn "000" into 0 and "003" into 3.
     */
    public static final String STATUS_SUCCESS = "000";
    public static final String STATUS_COVER_ID_NOT_FOUND = "003";
    public static final String STATUS_ERROR_SAVING_COVER_FILE = "010";

    public static final String UPLOAD_COVER = "/upload_cover.php";

    public static final String SERVER_URL = "http://203.0.113.10/stacktrace.php";
    public static final String ACRA_URI = "http://203.0.113.10/stacktrace.php";
}
