/*
 * Hands each incoming Firebase message to the shared RemoteMessageHandler and ignores whether the
 * handler showed anything.
 */
package com.galveren.sloth.remote.message;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

public class RemoteMessageService extends FirebaseMessagingService {

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        RemoteMessageHandler.getInstance().handleMessage(this, remoteMessage);
    }
}
