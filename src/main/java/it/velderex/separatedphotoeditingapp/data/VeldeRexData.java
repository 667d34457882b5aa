package it.velderex.separatedphotoeditingapp.data;

import android.net.Uri;

public class VeldeRexData {

    public static final String CONTENT_AUTHORITY = "it.velderex.separatedphotoeditingapp.contentprovider";
    /**
     * Content URIs use this authority, and the provider's UriMatcher registers the same value.
     */
    public static final Uri BASE_CONTENT_URI = Uri.parse("content://" + CONTENT_AUTHORITY);
}
