/*
 * start() turns the share options into intent extras (the text, the files as absolute paths and
 * the receiver) and launches this activity. onCreate opens the chooser once, built from those
 * extras. The chooser's result code, or RESULT_CANCELED when the chooser can't be opened, goes to
 * the receiver through finishWithResult. On API 22 and later the chosen target also arrives
 * separately, as a broadcast to MRGSShareBroadcastReceiver.
 */
package games.my.mrgs.internal;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.ResultReceiver;

import androidx.core.content.FileProvider;

import games.my.mrgs.MRGSLog;
import games.my.mrgs.MRGSShareOptions;
import games.my.mrgs.internal.utils.ShareUtils;

import java.io.File;
import java.util.ArrayList;

/**
 * Invisible activity that opens the system share chooser and hands its result code to a
 * ResultReceiver, then finishes.
 */
public final class MRGSShareActivityProxy extends Activity {

    private static final int REQUEST_SHARE = 1;
    private static final String EXTRA_TEXT = "text";
    private static final String EXTRA_FILES = "files";
    private static final String EXTRA_RECEIVER = "receiver";
    private static final String STATE_STARTED = "started";

    private ResultReceiver resultReceiver;

    public static void start(Context context, MRGSShareOptions options, ResultReceiver resultReceiver) {
        final ArrayList<String> paths = new ArrayList<>();
        // Files travel as path strings in the extras and become content URIs only inside the
        // activity.
        for (File file : options.getFiles()) {
            paths.add(file.getAbsolutePath());
        }
        final Intent intent = new Intent(context, MRGSShareActivityProxy.class);
        intent.putExtra(EXTRA_TEXT, options.getText());
        intent.putStringArrayListExtra(EXTRA_FILES, paths);
        intent.putExtra(EXTRA_RECEIVER, resultReceiver);
        // Starting an activity from a context that is not an activity needs
        // FLAG_ACTIVITY_NEW_TASK.
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        resultReceiver = getIntent().getParcelableExtra(EXTRA_RECEIVER);
        // After a recreation the chooser is already open and its result will still arrive, so it
        // isn't started a second time.
        if (savedInstanceState != null && savedInstanceState.getBoolean(STATE_STARTED)) {
            return;
        }
        try {
            startActivityForResult(createChooser(), REQUEST_SHARE);
        } catch (RuntimeException e) {
            MRGSLog.error("MRGSShareActivityProxy couldn't open the share chooser", e);
            finishWithResult(RESULT_CANCELED);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Marks the chooser as launched, for the check in onCreate.
        outState.putBoolean(STATE_STARTED, true);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_SHARE) {
            finishWithResult(resultCode);
        }
    }

    /**
     * The receiver is cleared after its one send, so a second call only finishes the activity.
     */
    private void finishWithResult(int resultCode) {
        if (resultReceiver != null) {
            resultReceiver.send(resultCode, null);
            resultReceiver = null;
        }
        finish();
    }

    private Intent createChooser() {
        final String text = getIntent().getStringExtra(EXTRA_TEXT);
        final ArrayList<String> paths = getIntent().getStringArrayListExtra(EXTRA_FILES);
        final ArrayList<Uri> uris = new ArrayList<>();
        if (paths != null && !paths.isEmpty()) {
            final String authority = ShareUtils.getFileProviderAuthority(this);
            for (String path : paths) {
                // FileProvider content URIs let the target app read the files, with the read grant
                // flag added below.
                uris.add(FileProvider.getUriForFile(this, authority, new File(path)));
            }
        }

        // More than one URI needs ACTION_SEND_MULTIPLE with a list; a single URI, or text only,
        // uses ACTION_SEND.
        final Intent share = new Intent(uris.size() > 1 ? Intent.ACTION_SEND_MULTIPLE : Intent.ACTION_SEND);
        if (text != null) {
            share.putExtra(Intent.EXTRA_TEXT, text);
        }
        if (uris.isEmpty()) {
            share.setType("text/plain");
        } else {
            if (uris.size() == 1) {
                share.putExtra(Intent.EXTRA_STREAM, uris.get(0));
            } else {
                share.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
            }
            share.setType(commonType(uris));
            share.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
            // From API 31 the PendingIntent must be mutable so the system can add the chosen
            // component to the broadcast.
            final int flags = PendingIntent.FLAG_UPDATE_CURRENT
                    | (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? PendingIntent.FLAG_MUTABLE : 0);
            final PendingIntent chosen = PendingIntent.getBroadcast(this, 0,
                    new Intent(this, MRGSShareBroadcastReceiver.class), flags);
            return Intent.createChooser(share, null, chosen.getIntentSender());
        }
        return Intent.createChooser(share, null);
    }

    private String commonType(ArrayList<Uri> uris) {
        String type = null;
        for (Uri uri : uris) {
            final String uriType = getContentResolver().getType(uri);
            if (uriType == null || (type != null && !type.equals(uriType))) {
                return "*/*";
            }
            type = uriType;
        }
        return type;
    }
}
