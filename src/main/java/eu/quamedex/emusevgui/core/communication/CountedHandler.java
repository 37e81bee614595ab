/*
 * Android Handler that counts messages obtained through obtainMessageCounted. obtainMessageLimited
 * refuses to hand out a message once the count reaches a limit. Callers lower the count with
 * decrementCounter or clear it with resetCounter, and handleMessage does nothing on its own.
 */
package eu.quamedex.emusevgui.core.communication;

import android.os.Handler;
import android.os.Message;

public class CountedHandler extends Handler
{
    private int messageCount = 0;

    @Override
    public void handleMessage(Message msg) {}

    public void decrementCounter()
    {
        // The count never goes below zero, so extra decrements leave it at 0.
        if (messageCount > 0) messageCount--;
    }

    public Message obtainMessageCounted(int what, int arg1, int arg2, Object obj)
    {
        messageCount++;
        return super.obtainMessage(what, arg1, arg2, obj);
    }

    public Message obtainMessageLimited(int what, int arg1, int arg2, Object obj, int limit)
    {
        // With limit 3 and a count of 3, this returns null and the caller gets no message. At a
        // count of 2, it returns a message and the count becomes 3.
        if(messageCount < limit)
            return obtainMessageCounted(what, arg1, arg2, obj);
        else
            return null;
    }

    public void resetCounter()
    {
        messageCount = 0;
    }
}
