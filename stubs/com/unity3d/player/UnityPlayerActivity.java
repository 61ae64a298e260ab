// Stand-in for Unity's UnityPlayerActivity, which a real build takes from Unity: a plain activity
// with no game view, only what CustomUnityActivity relies on.
package com.unity3d.player;

import android.app.Activity;
import android.content.Intent;

public class UnityPlayerActivity extends Activity {

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // The new intent becomes the current one, so getIntent() reads it.
        setIntent(intent);
    }
}
