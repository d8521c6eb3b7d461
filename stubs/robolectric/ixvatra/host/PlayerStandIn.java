// Part of the host launcher: it stands in for the TV host app's player, which is not part of this
// code.
package ixvatra.host;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

/**
 * Receives the plug-in's ACTION_DLNA_STATE broadcasts and reports back, with
 * ACTION_DLNA_PLAYER_STATE, what it was told: play, pause, stop, and the position after a seek.
 * It plays nothing.
 */
public final class PlayerStandIn extends BroadcastReceiver {

    public static final String ACTION_DLNA_STATE = "ACTION_DLNA_STATE";
    public static final String ACTION_DLNA_PLAYER_STATE = "ACTION_DLNA_PLAYER_STATE";

    private long positionMs;

    @Override
    public void onReceive(Context context, Intent intent) {
        String actionType = intent.getStringExtra("actionType");
        if ("playerUrl".equals(actionType)) {
            positionMs = 0L;
            HostLauncher.print("player: open " + intent.getStringExtra("url")
                    + " type=" + intent.getIntExtra("type", 0)
                    + " title=" + intent.getStringExtra("title"));
            return;
        }
        if (!"playerStatus".equals(actionType)) {
            return;
        }
        String action = intent.getStringExtra("action");
        HostLauncher.print("player: " + action
                + (intent.hasExtra("position") ? " " + intent.getLongExtra("position", 0L) : ""));
        if ("play".equals(action) || "pause".equals(action) || "stop".equals(action)) {
            report(context, action, String.valueOf(positionMs));
        } else if ("seekTo".equals(action)) {
            positionMs = intent.getLongExtra("position", 0L);
            report(context, "position", String.valueOf(positionMs));
        }
    }

    private static void report(Context context, String eventName, String eventData) {
        LocalBroadcastManager.getInstance(context).sendBroadcast(
                new Intent(ACTION_DLNA_PLAYER_STATE)
                        .putExtra("eventName", eventName)
                        .putExtra("eventData", eventData));
    }
}
