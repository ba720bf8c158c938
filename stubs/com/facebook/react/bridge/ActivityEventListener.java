// Stand-in for React Native's Java bridge (com.facebook.react), which needs its native library:
// a Java-only version of the members this project calls, with React Native's behaviour.
package com.facebook.react.bridge;

import android.app.Activity;
import android.content.Intent;

public interface ActivityEventListener {
    void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data);

    void onNewIntent(Intent intent);
}
