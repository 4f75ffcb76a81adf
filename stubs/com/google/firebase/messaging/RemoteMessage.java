/*
 * Stand-in for com.google.firebase.messaging.RemoteMessage (firebase-messaging 20.1.0 is not
 * served): a message's sender, its data payload and its notification part.
 */
package com.google.firebase.messaging;

import java.util.HashMap;
import java.util.Map;

public class RemoteMessage {

    private final String              mFrom;
    private final Map<String, String> mData;
    private final Notification        mNotification;

    private RemoteMessage(String from, Map<String, String> data, Notification notification) {
        mFrom = from;
        mData = data;
        mNotification = notification;
    }

    public String getFrom() {
        return mFrom;
    }

    public Map<String, String> getData() {
        return mData;
    }

    public Notification getNotification() {
        return mNotification;
    }

    public static class Notification {

        private final String mTitle;
        private final String mBody;

        public Notification(String title, String body) {
            mTitle = title;
            mBody = body;
        }

        public String getTitle() {
            return mTitle;
        }

        public String getBody() {
            return mBody;
        }
    }

    public static class Builder {

        private final String              mFrom;
        private final Map<String, String> mData = new HashMap<String, String>();
        private Notification              mNotification;

        /**
         * The given address becomes the sender that getFrom returns, and a notification part can
         * be set here; the Firebase builder takes the address the message goes to and cannot set a
         * notification.
         */
        public Builder(String from) {
            mFrom = from;
        }

        public Builder addData(String key, String value) {
            mData.put(key, value);
            return this;
        }

        public Builder setNotification(String title, String body) {
            mNotification = new Notification(title, body);
            return this;
        }

        public RemoteMessage build() {
            return new RemoteMessage(mFrom, new HashMap<String, String>(mData), mNotification);
        }
    }
}
