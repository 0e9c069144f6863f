package com.sytera.avnotificationssdkandroid;

/**
 * Holds the id, name and description of one notification channel.
 */
public class AVNotificationChannel
{
    public String channelId;
    public String channelName;
    public String channelDescription;

    public AVNotificationChannel(String channelId, String channelName, String channelDescription)
    {
        this.channelId = channelId;
        this.channelName = channelName;
        this.channelDescription = channelDescription;
    }
}
