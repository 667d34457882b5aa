/*
 * Keeps the server base addresses, the version segment and the three-digit status codes the server
 * answers with, and builds a full request address from a path relative to the versioned API root.
 */
package it.velderex.separatedphotoeditingapp.utils;

public class RestClientUtils {

    private static final String BASE_URL = "http://api.snapstudio.example/";
    private static final String SECURE_BASE_URL = "https://api.snapstudio.example/";
    private static final String API_VERSION = "api-v7";

    // Status
    public static final String STATUS_OK 						= "000";
    /**
     * Codes are strings of three digits, so compare them with equals on the exact text, leading
     * zeros included; "001" does not equal "1".
     */
    public static final String STATUS_SERVICE_NOT_AVAILABLE 	= "001";
    public static final String INCOMPLETE_PARAMETER 			= "002";
    public static final String STATUS_RESOURCE_NOT_FOUND		= "003";
    public static final String STATUS_EMAIL_INVALID				= "004";
    public static final String EMAIL_USED 						= "005";
    public static final String SESSION_INVALID					= "006";

    public static final String STATUS_CANNOT_REPOST 			= "007";
    public static final String STATUS_ALREADY_FOLLOW			= "008";
    public static final String ALREADY_LIKE						= "009";
    public static final String STATUS_NOT_ALLOW_REPOST			= "008";
    public static final String STATUS_FOLLOW_SELF				= "007";

    public static final String STATUS_FAILED            		= "027";

    public static final String USERNAME_USED                    = "015";

    public static final String STATUS_BLOCKED_USER              = "018";

    public static final String STATUS_REQUEST_FOLLOW			= "049";
    public static final String STATUS_NOT_ALLOWED				= "050";


    public static final String CONTESTS_NOT_FULFILLED           = "022";

    /**
     *
     * @param relativeUrl An example of a relative url: 'getInfoById/98358'
     * @param secure whether the https base url is used
     */
    private static String getAbsoluteUrl(String relativeUrl, boolean secure) {
        // Example: relativeUrl "getInfoById/98358" with secure true gives SECURE_BASE_URL followed
        // by "api-v7/getInfoById/98358"; the base already ends with a slash, so relativeUrl should
        // not start with one.
        String absoluteUrl = (secure) ? SECURE_BASE_URL : BASE_URL;
        absoluteUrl += API_VERSION + "/";

        absoluteUrl += relativeUrl;
        return absoluteUrl;
    }


}
