/*
 * Unity player activity that takes over the hardware volume keys to step the music stream one unit
 * at a time, and turns share intents and file-picker results into a string kept in shareArgument.
 * Shared text is stored as it is, while shared images, shared videos and picked files are turned
 * into a string through PathHelper.getPath. Results reach the Unity side through SendMessageToApp,
 * which posts UnitySendMessage calls on the UI thread to the "_DeepLinkReceiver" object. onCreate
 * must run first because it sets the audioManager that both volume methods use.
 */
package com.veltanex.tools;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;

import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerActivity;

public class CustomUnityActivity extends UnityPlayerActivity {

    private static final String TAG = "CustomUnityActivity";
    /**
     * Cleared at the start of every ParseShareArgument call, so it stays empty when the intent is
     * not a supported share.
     */
    private String shareArgument = "";
    public String getShareArgument(){return shareArgument;}
    /**
     * Chooses whether setStreamVolume gets FLAG_SHOW_UI, which shows the system volume panel;
     * SetupVolumeUI changes it.
     */
    private boolean showVolumeUI=true;
    private AudioManager audioManager;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.i(TAG, "onCreate");
            // Must be set before any key event reaches VolumeUp or VolumeDown, which use it
            // without a null check.
            audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
            // Reads the launching intent, so a launch by a share already has shareArgument filled
            // in.
            ParseShareArgument();
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {

        int action = event.getAction();
        int keyCode = event.getKeyCode();
        // Both volume keys return true for every action, so the base class never sees them. Only
        // ACTION_DOWN changes the volume, so a single press and release moves it one step.
        switch (keyCode) {
            case KeyEvent.KEYCODE_VOLUME_UP:
                if (action == KeyEvent.ACTION_DOWN)
                    VolumeUp();
                return true;
            case KeyEvent.KEYCODE_VOLUME_DOWN:
                if (action == KeyEvent.ACTION_DOWN)
                    VolumeDown();
                return true;
            default:
                return super.dispatchKeyEvent(event);
        }
    }

    public void SetupVolumeUI(boolean val){
        showVolumeUI=val;
    }

    void VolumeUp(){
        int max = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        int volume=audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
        // Clamped to the stream maximum: with max 15 and volume 15, 16 becomes 15 and the volume
        // stays the same.
        volume+=1;
        if(volume>max)
            volume=max;

        audioManager.setStreamVolume(AudioManager.STREAM_MUSIC,
                volume,
                showVolumeUI?AudioManager.FLAG_SHOW_UI:0);
    }
    void VolumeDown(){
        int volume=audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
        volume-=1;
        // Clamped at zero, so pressing down at 0 sets 0 again.
        if(volume<0)
            volume=0;
        audioManager.setStreamVolume(AudioManager.STREAM_MUSIC,
                volume,
                showVolumeUI?AudioManager.FLAG_SHOW_UI:0);
    }
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        Log.i(TAG, "onNewIntent");
        ParseShareArgument();
        // Sends the new intent's data string; a null value reaches Unity as "" through
        // SendMessageToApp.
        SendMessageToApp("OnNewIntent", intent.getDataString());
    }

    private void ParseShareArgument(){
        Intent intent = getIntent();
        String action = intent.getAction();
        String type = intent.getType();
        shareArgument="";
        // Only ACTION_SEND with a MIME type is handled. text/plain must match exactly, while
        // image/ and video/ match by prefix; any other type leaves shareArgument empty.
        if (Intent.ACTION_SEND.equals(action) && type != null) {
            if ("text/plain".equals(type)) {
                handleSendText(intent); // Handle text being sent
            } else if (type.startsWith("image/")) {
                handleSendImage(intent); // Handle single image being sent
            }else if (type.startsWith("video/")) {
                handleSendVideo(intent); // Handle single video being sent
            }
        }
    }

    private void handleSendText(Intent intent) {
        Log.i(TAG, "handleSendText");
        String sharedText = intent.getStringExtra(Intent.EXTRA_TEXT);
        if (sharedText != null) {
            Log.i(TAG, "handleSendText: "+sharedText);
            shareArgument=sharedText;
            Log.i(TAG, "shareArgument: "+shareArgument);
        }
    }

    private void handleSendImage(Intent intent) {
        Log.i(TAG, "handleSendImage");
        Uri imageUri = intent.getParcelableExtra(Intent.EXTRA_STREAM);
        // The raw path only checks that a stream URI is present; the stored value comes from
        // PathHelper.getPath.
        String path = imageUri != null ? imageUri.getPath() : null;
        if (path != null) {
            Log.i(TAG, "handleSendImage: "+path);
            shareArgument=PathHelper.getPath(this,imageUri);
            Log.i(TAG, "shareArgument: "+shareArgument);
        }
    }

    private void handleSendVideo(Intent intent) {
        Log.i(TAG, "handleSendVideo");
        Uri videoUri = intent.getParcelableExtra(Intent.EXTRA_STREAM);
        String path = videoUri != null ? videoUri.getPath() : null;
        if (path != null) {
            Log.i(TAG, "handleSendVideo: "+path);
            shareArgument=PathHelper.getPath(this,videoUri);
            Log.i(TAG, "shareArgument: "+shareArgument);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // rCode starts at 1 and is ANDed with 1 for each grant and 0 for each denial. For example,
        // [granted, denied] gives 1&1=1, then 1&0=0, so "fail" is sent. An empty permissions array
        // leaves rCode at 1 and sends "ok".
        if(requestCode==0) {
            int rCode=1;
            for(int i=0;i<permissions.length;i++){
                rCode&=(grantResults[i]==PackageManager.PERMISSION_GRANTED?1:0);
                if(grantResults[i]==PackageManager.PERMISSION_GRANTED)
                    Log.i(TAG, permissions[i]+" granted");
                else
                    Log.i(TAG, permissions[i]+" denied");
            }
            if(rCode==1)
                SendMessageToApp("OnPermissionDone","ok");
            else
                SendMessageToApp("OnPermissionDone","fail");
        }
    }


    void SendMessageToApp(final String method, final String message )
    {
        // Without a method name nothing is sent.
        if(method==null||method=="")
            return;
        this.runOnUiThread(new Runnable(){
            public void run() {
                // A null message is replaced by "" before it reaches Unity.
                if(message!=null)
                    UnityPlayer.UnitySendMessage("_DeepLinkReceiver", method, message);
                else
                    UnityPlayer.UnitySendMessage("_DeepLinkReceiver", method, "");
            }
        });
    }

    @Override protected void onDestroy () {
        super.onDestroy();
    }


    public void openFile(final String message) {

        // Callers may be on any thread, so the picker is started on the UI thread.
        this.runOnUiThread(new Runnable() {
            public void run() {
                performFileOpen(message);
            }
        });
    }

    /**
     * mimeType is used only as the chooser title, not as a file filter.
     */
    private void performFileOpen(String mimeType) {

        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);

        intent.setFlags(Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);

        // Show application files, narrowed to MP4 video
        intent.setType("application/*");
        intent.putExtra(Intent.EXTRA_MIME_TYPES, new String[]{"video/mp4"});

        // Verify there are apps installed to open the file
        if (intent.resolveActivity(getPackageManager()) != null) {
            // The result comes back in onActivityResult with OPEN_DIRECTORY_REQUEST_CODE.
            startActivityForResult(Intent.createChooser(intent, mimeType), OPEN_DIRECTORY_REQUEST_CODE);
        }else{
            Log.d("error", "Unable to resolve Intent.ACTION_OPEN_DOCUMENT {}");
        }


    }

    public static final int OPEN_DIRECTORY_REQUEST_CODE = 666;

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Check which request we're responding to
        if (requestCode == OPEN_DIRECTORY_REQUEST_CODE) {
            // Make sure the request was successful
            if (resultCode == RESULT_OK) {
                // The chosen document arrives as a URI in data.getData().
                if (data != null && data.getData() != null) {
                     Log.d("onActivityResult", data.getData().getPath());
                     handleOpenFile(data);
                    // Sends whatever handleOpenFile left in shareArgument. If the URI had no path,
                    // that is the value from the last share or pick.
                    SendMessageToApp("OnOpenFile",shareArgument);

                } else {
                    Log.d("onActivityResult", "File uri not found");
                }
            } else {
                Log.d("onActivityResult", "User cancelled file browsing");

            }
        }
        // Runs for every request code, so results the base class handles still reach it.
        super.onActivityResult(requestCode, resultCode, data);
    }

    private void handleOpenFile(Intent intent) {
        Log.i(TAG, "handleOpenFile");
        Uri fileUri = intent.getData();
        // The URI is not null here because onActivityResult checks data.getData() before calling
        // this method.
        String path = fileUri.getPath();
        if (path != null) {
            Log.i(TAG, "handleSendVideo: " + path);
            shareArgument = PathHelper.getPath(this, fileUri);
            // A null result from PathHelper becomes "error", so Unity gets a marker instead of an
            // empty value.
            if(shareArgument==null||shareArgument=="")
                shareArgument="error";
            Log.i(TAG, "shareArgument: " + shareArgument);
        }
    }

}
