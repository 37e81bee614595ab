/*
 * Singleton that routes incoming sentence data to the loaded Protocol and drives two background
 * loops. One loop sends request sentences for polled sentences once the time since their last poll
 * or reception reaches the polling interval. The other reports sentences whose data has stayed
 * away longer than three polling intervals plus 500 ms. Both loops share the per-name maps with
 * updateSentenceLastUpdate, which every received sentence refreshes. setProtocol should come
 * before registerParameters, deregisterParameters or any received data, since these read the
 * static mProtocol.
 */
package eu.quamedex.emusevgui.core.protocol;

import android.content.SharedPreferences;
import android.util.Log;

import eu.quamedex.emusevgui.core.communication.CommunicationProvider;
import eu.quamedex.emusevgui.core.exceptions.SentenceFormatException;
import eu.quamedex.emusevgui.core.preference.Preferences;
import eu.quamedex.emusevgui.core.preference.SharedPreferencesManager;
import eu.quamedex.emusevgui.core.utils.ByteArrayWrapper;

import java.nio.ByteBuffer;
import java.util.AbstractMap.SimpleEntry;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadPoolExecutor;

public class ProtocolManager implements SharedPreferences.OnSharedPreferenceChangeListener {

    /**
     * Intervals in milliseconds that registerParameters assigns to every timing-out and polled
     * sentence; the MIN values raise any lower interval registered.
     */
    public static final int DEFAULT_POLL_PERIOD = 500;
    public static final int DEFAULT_TIMEOUT = 5000;
    public static final int MIN_POLL_PERIOD = 100;
    public static final int MIN_TIMEOUT = 100;
    public static final int NO_REFRESH_TIMEOUT = -1;
    /**
     * Static, so it is shared by every instance; set through setProtocol and read by every lookup
     * of a sentence by name.
     */
    public static Protocol mProtocol;
    private static ProtocolManager sInstance;
    private CommunicationProvider mCommunicationProvider = null;
    private volatile boolean pollingEnabled = true;
    private volatile boolean pollingSleep = false;
    private volatile boolean pollingDisabled = false;
    /**
     * Milliseconds; updatePreferences overwrites it with the stored preference times 100, and both
     * background loops read it on each pass.
     */
    private volatile int pollingInterval = 1000;
    private ThreadPoolExecutor executor;
    /**
     * Keyed by wrapped sentence name bytes; each entry records the last reception time and whether
     * a timeout was already reported.
     */
    private ConcurrentMap<ByteArrayWrapper, TimeoutItem> mSentenceTimeoutMap;
    private TimeoutCheckTask mTimeoutCheckTask;
    /**
     * The key of each entry is the clamped requested interval; the value is the time in
     * milliseconds of the last poll request or reception.
     */
    private ConcurrentMap<ByteArrayWrapper, SimpleEntry<Integer, Long>> mSentencePollingMap;
    private PollingCheckTask mPollingCheckTask;
    private ProtocolManager() {
        // Each task loops until its isCancelled flag is set, so two threads let both loops run at
        // the same time.
        executor = (ThreadPoolExecutor) Executors.newFixedThreadPool(2);
        mSentenceTimeoutMap = new ConcurrentHashMap<>();
        mTimeoutCheckTask = new TimeoutCheckTask();
        executor.execute(mTimeoutCheckTask);
        mSentencePollingMap = new ConcurrentHashMap<>();
        mPollingCheckTask = new PollingCheckTask();
        executor.execute(mPollingCheckTask);
        updatePreferences(SharedPreferencesManager.getSharedPreferences());
        SharedPreferencesManager.getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
    }

    public static String getAlias() {
        return ProtocolManager.class.getSimpleName();
    }

    /**
     * Lazily creates the single instance; the first call starts both background loops.
     */
    public static ProtocolManager getInstance() {
        if (sInstance == null) {
            sInstance = new ProtocolManager();
        }
        return sInstance;
    }

    /**
     * Stops preference updates and removes the timeout and polling registrations of the protocol's
     * sentences; polling entries are removed by the string name, turned into bytes with the same
     * platform charset that Sentence.getName uses.
     */
    public void deregisterParameters() {
        SharedPreferencesManager.getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
        List<Sentence> sL = mProtocol.getSentences();
        for (Sentence s : sL) {
            s.deregisterParameters();
            if (s.isTimingOut()) {
                unregisterSentenceTimeout(s.getName());
            }
            if (s.isPolled()) {
                unregisterSentencePolling(s.getStrName());
            }
        }
    }

    /**
     * Parses the raw bytes and dispatches them; a sentence failing its format or checksum is
     * dropped, and any other failure is printed rather than thrown to the caller.
     */
    public void onSentenceRawDataReceived(ByteBuffer rawData) {
        SentenceDataProcessor sd;
        try {
            sd = SentenceDataProcessor.fromByteArray(rawData);
        } catch (SentenceFormatException e) {
            // Malformed sentences are silently ignored.
            return;
        } catch (Exception e) {
            e.printStackTrace();
            return;
        }

        try {
            onSentenceReceived(sd);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void onSentenceReceived(SentenceDataProcessor sd) {
        Sentence s;
        try {
            s = mProtocol.getSentenceByName(sd.getName());
        } catch (SentenceFormatException e) {
            // Sentences with unknown names are silently ignored.
            return;
        }

        try {
            // Refreshing first clears a reported timeout and restarts the poll timer, so a
            // sentence that keeps arriving is neither timed out nor polled.
            updateSentenceLastUpdate(sd.getName());
            s.onSentenceReceived(sd);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Writes one request per name: the name, then ",?,", two hex checksum characters and a
     * newline. Names are skipped while disconnected, and a failing write does not stop the rest.
     */
    protected void onSentencesPollingNeeded(List<byte[]> sentenceNameL) {
        if (mCommunicationProvider == null) {
            return;
        }
        Iterator<byte[]> itS = sentenceNameL.iterator();
        while (itS.hasNext()) {
            byte[] sentenceName = itS.next();
            try {
                if (mCommunicationProvider.isConnected()) {
                    byte[] data = SentenceDataProcessor.addCRCRToRequestSentence(ByteBuffer.wrap(sentenceName));
                    Log.v("", "Polling: " + new String(data));
                    mCommunicationProvider.write(data);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Runs on the timeout loop's thread; each name is looked up again in the protocol and its
     * fields are told of the timeout, with failures printed per name.
     */
    protected void onSentencesTimedOut(List<byte[]> sentenceNameL) {
        for (byte[] sentenceName : sentenceNameL) {
            try {
                Sentence s = mProtocol.getSentenceByName(ByteBuffer.wrap(sentenceName));
                s.onSentenceTimedOut();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        updatePreferences(sharedPreferences);
    }

    /**
     * Intervals below MIN_POLL_PERIOD are raised to it; an existing entry is replaced only by a
     * shorter interval, for example 500 then 200 stores 200, while 500 then 800 keeps 500.
     */
    protected void registerSentencePolling(ByteBuffer sentenceName, int refreshInterval) {
        ByteArrayWrapper baw = new ByteArrayWrapper(sentenceName);
        int minRefreshInterval = Math.max(refreshInterval, MIN_POLL_PERIOD);
        boolean updatePolling = false;

        if (mSentencePollingMap.containsKey(baw)) {
            int oldInterval = mSentencePollingMap.get(baw).getKey();
            if (oldInterval > 0 && minRefreshInterval < oldInterval) {
                updatePolling = true;
            }
        } else {
            updatePolling = true;
        }

        if (updatePolling) {
            // Replacing resets the last-poll time to now, so the first request waits one full
            // polling interval.
            mSentencePollingMap.put(baw, new SimpleEntry<>(minRefreshInterval, System.currentTimeMillis()));
        }
    }

    /**
     * Re-reads preferences, registers each sentence's field parameters, then gives timing-out
     * sentences DEFAULT_TIMEOUT and polled ones DEFAULT_POLL_PERIOD.
     */
    public void registerParameters() {
        updatePreferences(SharedPreferencesManager.getSharedPreferences());
        SharedPreferencesManager.getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
        List<Sentence> sL = mProtocol.getSentences();
        for (Sentence s : sL) {
            s.registerParameters();
            if (s.isTimingOut()) {
                registerSentenceTimeout(s.getName(), DEFAULT_TIMEOUT);
            }
            if (s.isPolled()) {
                registerSentencePolling(s.getName(), DEFAULT_POLL_PERIOD);
            }
        }
    }

    /**
     * Same rule as polling: clamped to MIN_TIMEOUT and kept unless the new period is shorter; a
     * new entry starts timing from now and is not yet timed out.
     */
    public void registerSentenceTimeout(ByteBuffer sName, int timeoutPeriod) {
        ByteArrayWrapper baw = new ByteArrayWrapper(sName);
        int minTimeoutPeriod = Math.max(timeoutPeriod, MIN_TIMEOUT);
        boolean updateTimeout = false;

        if (mSentenceTimeoutMap.containsKey(baw)) {
            int oldTimeout = mSentenceTimeoutMap.get(baw).timeout;
            if (oldTimeout > 0 && minTimeoutPeriod < oldTimeout) {
                updateTimeout = true;
            }
        } else {
            updateTimeout = true;
        }

        if (updateTimeout) {
            mSentenceTimeoutMap.put(baw, new TimeoutItem(minTimeoutPeriod, System.currentTimeMillis(), false));
        }
    }

    public void setCommunicationProvider(CommunicationProvider cP) {
        mCommunicationProvider = cP;
    }

    public void setPollingDisable(boolean disable) {
        this.pollingDisabled = disable;
    }

    public void setPollingSleep(boolean sleep) {
        this.pollingSleep = sleep;
    }

    public void setProtocol(Protocol p) {
        mProtocol = p;
    }

    protected void unregisterSentencePolling(String sentenceName) {
        mSentencePollingMap.remove(new ByteArrayWrapper(ByteBuffer.wrap(sentenceName.getBytes())));
    }

    public void unregisterSentenceTimeout(ByteBuffer sName) {
        mSentenceTimeoutMap.remove(new ByteArrayWrapper(sName));
    }

    public void updatePreferences(SharedPreferences p) {
        pollingEnabled = p.getBoolean(Preferences.PREFERENCE_POLLING, true);
        // The stored value counts tenths of a second: the default 10 gives 1000 ms, which the
        // timeout loop turns into a 3500 ms limit.
        pollingInterval = p.getInt(Preferences.PREFERENCE_POLLING_TIMEOUT, 10) * 100;
    }

    /**
     * Called for every received sentence with a known name; names not registered for timeout or
     * polling are left untouched.
     */
    public void updateSentenceLastUpdate(ByteBuffer sentenceName) {
        ByteArrayWrapper baw = new ByteArrayWrapper(sentenceName);

        if (mSentenceTimeoutMap.containsKey(baw)) {
            mSentenceTimeoutMap.get(baw).timestamp = System.currentTimeMillis();
            mSentenceTimeoutMap.get(baw).timedOut = false;
        }

        if (mSentencePollingMap.containsKey(baw)) {
            mSentencePollingMap.get(baw).setValue(System.currentTimeMillis());
        }
    }

    /**
     * Gathers the due sentence names in one pass and sends them together, then sleeps before the
     * next pass.
     */
    private class PollingCheckTask implements Runnable {

        public boolean isCancelled = false;

        @Override
        public void run() {
            Thread.currentThread().setName("PollingCheckThread");
            long sleepPeriod = 500;

            while (!isCancelled) {
                long now = System.currentTimeMillis();
                List<byte[]> sentenceNameL = new ArrayList<>();
                sleepPeriod = 500;

                // Nothing is polled while the preference turns polling off or either setter has
                // paused it; the loop still wakes every 500 ms.
                if (pollingEnabled && !pollingSleep && !pollingDisabled) {
                    Iterator<ByteArrayWrapper> itId = mSentencePollingMap.keySet().iterator();
                    while (itId.hasNext() && !isCancelled) {
                        ByteArrayWrapper baw = itId.next();
                        SimpleEntry<Integer, Long> pollObject = mSentencePollingMap.get(baw);
                        if (pollObject != null) {
                            // Due when the time since the last poll or reception reaches the
                            // shared pollingInterval; with 1000 ms, an entry touched 1200 ms ago
                            // is due.
                            if ((now - pollObject.getValue()) >= pollingInterval) {
                                sentenceNameL.add(baw.data);
                                // Stamping now keeps the next pass from requesting it again before
                                // another interval passes.
                                pollObject.setValue(now);
                            } else {
                                // Shortens the sleep to the elapsed time, never below
                                // MIN_POLL_PERIOD: elapsed 300 ms gives a 300 ms sleep, elapsed 40
                                // ms gives 100 ms.
                                if ((now - pollObject.getValue()) < sleepPeriod) {
                                    sleepPeriod = Math.max(MIN_POLL_PERIOD, now - pollObject.getValue());
                                }
                            }
                        }
                    }

                    if (sentenceNameL.size() > 0) {
                        onSentencesPollingNeeded(sentenceNameL);
                    }
                }

                try {
                    Thread.sleep(sleepPeriod);
                } catch (InterruptedException e) {
                }
            }
        }
    }

    /**
     * Gathers sentences whose data has stayed away too long and reports them together, then sleeps
     * at most 1000 ms.
     */
    private class TimeoutCheckTask implements Runnable {
        public boolean isCancelled = false;

        @Override
        public void run() {
            Thread.currentThread().setName("TimeoutCheckThread");
            long sleepPeriod = 1000;

            while (!isCancelled) {
                long now = System.currentTimeMillis();
                List<byte[]> sentenceNameL = new ArrayList<>();
                sleepPeriod = 1000;

                Iterator<ByteArrayWrapper> itId = mSentenceTimeoutMap.keySet().iterator();
                while (itId.hasNext() && !isCancelled) {
                    ByteArrayWrapper baw = itId.next();
                    TimeoutItem t = mSentenceTimeoutMap.get(baw);

                    // A sentence reported once is skipped until updateSentenceLastUpdate clears
                    // timedOut on its next reception, so each silence is reported a single time.
                    if (t != null && !t.timedOut) {
                        // The limit is three polling intervals plus 500 ms, for example 3500 ms at
                        // the default interval of 1000 ms.
                        if ((now - t.timestamp) >= ((pollingInterval * 3) + 500)) {
                            t.timestamp = now;
                            t.timedOut = true;
                            sentenceNameL.add(baw.data);
                        } else {
                            if ((now - t.timestamp) < sleepPeriod) {
                                sleepPeriod = Math.max(MIN_POLL_PERIOD, now - t.timestamp);
                            }
                        }
                    }
                }

                if (sentenceNameL.size() > 0) {
                    onSentencesTimedOut(sentenceNameL);
                }

                try {
                    Thread.sleep(sleepPeriod);
                } catch (Exception e) {
                }
            }
        }
    }

    /**
     * Per-sentence timeout state shared between the timeout loop and updateSentenceLastUpdate;
     * timeout holds the clamped registered period, which registerSentenceTimeout compares when a
     * name is registered again.
     */
    private class TimeoutItem {
        int timeout;
        long timestamp;
        boolean timedOut;

        TimeoutItem(int timeout, long timestamp, boolean timedOut) {
            this.timeout = timeout;
            this.timestamp = timestamp;
            this.timedOut = timedOut;
        }
    }
}
