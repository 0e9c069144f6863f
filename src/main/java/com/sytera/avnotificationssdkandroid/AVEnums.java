/*
 * Constants shared by the notification code: string keys naming the intent extras an alarm
 * carries, and integer codes selecting which kind of notification the alarm receiver builds.
 */
package com.sytera.avnotificationssdkandroid;

public class AVEnums {
    public class AVNotificationKey {
        public static final String ID = "NotifId";
        public static final String CHANNEL_ID = "ChannelId";
        /**
         * Holds one of the AVNotificationType codes; the receiver reads it first and drops the
         * alarm if it is absent.
         */
        public static final String TYPE = "Type";
        public static final String CATEGORY = "Category";
        public static final String TITLE = "Title";
        public static final String CONTENT = "Content";
        public static final String IMAGE = "Image";
        public static final String COUNTDOWN = "Countdown";
        public static final String CONTENT_ON_COMPLETION = "ContentAtCompletion";
        public static final String REMOVE_ON_COMPLETION = "RemoveAtCompletion";
        public static final String PROGRESS = "Progress";
        /**
         * Both are epoch millisecond times; the receiver places the current time between them to
         * get the percentage shown.
         */
        public static final String PROGRESS_START = "ProgressStart";
        public static final String PROGRESS_END = "ProgressEnd";
    }
    public class AVNotificationType {
        public static final int BASIC = 0;
        public static final int IMAGE = 1;
        public static final int COUNTDOWN = 2;
        public static final int PROGRESS_STATIC = 3;
        public static final int PROGRESS_DYNAMIC = 4;
        /**
         * Shows nothing: the receiver only cancels the notification whose ID extra matches.
         */
        public static final int REMOVE_EXISTING = 5;
    }
}
