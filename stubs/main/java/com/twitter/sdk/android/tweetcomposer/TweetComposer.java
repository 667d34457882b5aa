// Stand-in for Twitter's tweet-composer library (com.twitter.sdk.android:tweet-composer), which is
// not served here. Only the members the app calls. It hands the image to a plain send intent: pinned
// to the Twitter app when that is installed, otherwise offered through a chooser. No sign-in.
package com.twitter.sdk.android.tweetcomposer;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

public class TweetComposer {

    static final String TWITTER_PACKAGE = "com.twitter.android";

    public static class Builder {
        private final Context context;
        private Uri imageUri;

        public Builder(Context context) {
            this.context = context;
        }

        public Builder image(Uri imageUri) {
            this.imageUri = imageUri;
            return this;
        }

        public void show() {
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("image/*");
            if (imageUri != null) {
                intent.putExtra(Intent.EXTRA_STREAM, imageUri);
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            }
            intent.setPackage(TWITTER_PACKAGE);
            if (context.getPackageManager().resolveActivity(intent, 0) == null) {
                intent.setPackage(null);
                intent = Intent.createChooser(intent, null);
            }
            if (!(context instanceof Activity)) {
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            }
            context.startActivity(intent);
        }
    }
}
