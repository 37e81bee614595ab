/*
 * Tracks which protocol sentences the smart module should poll and sends per-sentence polling
 * times and the global polling period to it through EmusSmartModule. set compares the new list of
 * wanted sentences with lastSet. Dropped sentences are disabled and lose their response timeout,
 * while new ones get a timeout and are marked active. Sentences given a minimal time in
 * customSentences fall back to that time instead of being disabled. initialize replays the whole
 * state for every protocol sentence, rebuilding the module settings from the stored fields and
 * preferences.
 */
package eu.quamedex.emusevgui.core.communication.bluetoothLE;

import eu.quamedex.emusevgui.core.preference.Preferences;
import eu.quamedex.emusevgui.core.preference.SharedPreferencesManager;
import eu.quamedex.emusevgui.core.protocol.ProtocolManager;
import eu.quamedex.emusevgui.core.protocol.Sentence;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Polling {

    /**
     * Per-sentence time for the SLOW type; equals pollingTime under the default preference of 10
     * (100 × 10).
     */
    private static final int SLOW_TIME = 1000;
    private static final int DISABLED_TIME = 0;
    /**
     * Largest value with bit 0x8000 clear; setPollingTime replaces any time with that bit set by
     * this, and ACTIVE sentences are written with it.
     */
    private static final int USE_POLLING_TIME = 32767;

    enum PollingType {
        ACTIVE,
        SLOW,
        DISABLED
    }

    private static int pollingTime = SLOW_TIME;

    /**
     * Sentences requested by the last call to set; replaced as a whole each time, and used by
     * initialize to choose ACTIVE or DISABLED.
     */
    private static List<String> lastSet = new ArrayList<>();
    /**
     * Entries are never removed here, so once a sentence has a minimal time it keeps overriding
     * the disabled state.
     */
    private static final HashMap<String, Integer> customSentences = new HashMap<>();

    public static void initialize(){

        for(Sentence sentence: ProtocolManager.mProtocol.getSentences()){
            setSentencePollingType(sentence.getStrName(), lastSet.contains(sentence.getStrName()) ? PollingType.ACTIVE : PollingType.DISABLED, false);
        }

        // Runs after the loop so a custom time overrides the ACTIVE or DISABLED value just written
        // for the same sentence.
        for(Map.Entry<String, Integer> entry : customSentences.entrySet()){
            writeSentencePollingTime(entry.getKey(), entry.getValue(), false);
        }

        // The stored preference counts units of 100, so the default 10 gives 1000.
        pollingTime = 100 * SharedPreferencesManager.getSharedPreferences().getInt(Preferences.PREFERENCE_POLLING_TIMEOUT, 10);

        // The global period is sent only when polling is enabled in preferences (default true);
        // pollingTime is still updated for a later setPolling(true).
        if(SharedPreferencesManager.getSharedPreferences().getBoolean(Preferences.PREFERENCE_POLLING, true)) {
            EmusSmartModule.setPolling(pollingTime);
        }
    }
    public static void set(String[] sentences){
        set(sentences, false);
    }

    /**
     * commit is handed to each per-sentence write; sentences present in both lastSet and the new
     * array are not touched.
     */
    public static void set(String[] sentences, boolean commit){

        for(String sentence: lastSet){
            if(!strContains(sentence, sentences)){
                if(!customSentences.containsKey(sentence)) {
                    // Removes the timeout that was registered when the sentence became active.
                    ProtocolManager.getInstance().unregisterSentenceTimeout(ByteBuffer.wrap(sentence.getBytes()));
                    setSentencePollingType(sentence, PollingType.DISABLED, commit);
                }else{
                    // A custom sentence is rewritten with its minimal time, and its registered
                    // timeout is left in place.
                    writeSentencePollingTime(sentence, customSentences.get(sentence), commit);
                }
            }
        }

        for(String sentence: sentences){
            if(!lastSet.contains(sentence)){
                // Timeout is three polling periods, e.g. 3000 when pollingTime is 1000, taken from
                // pollingTime at the moment of registration.
                ProtocolManager.getInstance().registerSentenceTimeout(ByteBuffer.wrap(sentence.getBytes()), pollingTime * 3);
                setSentencePollingType(sentence, PollingType.ACTIVE, commit);
            }
        }
        // Copies the array, so later changes to the caller's array do not alter lastSet.
        lastSet = new ArrayList<>(Arrays.asList(sentences));
    }

    /**
     * Stores the time so set and initialize can reapply it, then writes it at once.
     */
    public static void setMinimalPollingTime(String sentence, int time, boolean commit){
        customSentences.put(sentence, time);
        writeSentencePollingTime(sentence, time, commit);
    }

    public static void setPolling(boolean enabled){
        // DISABLED_TIME (0) switches global polling off; enabling resends the last pollingTime.
        EmusSmartModule.setPolling(enabled ? pollingTime : DISABLED_TIME);
    }

    public static void setPollingTime(int time){
        // Times with bit 0x8000 set, e.g. 0x9000, become 32767, and that value is also stored in
        // pollingTime, so timeouts registered later use 3 × 32767.
        if((time & 0x8000) != 0){
            time = USE_POLLING_TIME;
        }
        EmusSmartModule.setPolling(pollingTime = time);
    }

    private static void setSentencePollingType(String sentence, PollingType type, boolean commit){
        int time;
        switch (type){
            case SLOW:
                time = SLOW_TIME;
                // Only the SLOW type refreshes the sentence's last-update stamp in
                // ProtocolManager.
                ProtocolManager.getInstance().updateSentenceLastUpdate(ByteBuffer.wrap(sentence.getBytes()));
                break;
            case ACTIVE:
                // ACTIVE writes the fixed value 32767, not pollingTime.
                time = USE_POLLING_TIME;
                break;
            case DISABLED:
                time = DISABLED_TIME;
                break;
            default:
                return;
        }
        writeSentencePollingTime(sentence, time, commit);
    }

    public static void setSleep(boolean sleep){
        EmusSmartModule.setSleep(sleep);
    }

    /**
     * Linear equals search over the raw array, since set receives an array rather than a list.
     */
    private static boolean strContains(String str, String[] list){
        for(String x : list){
            if(x.equals(str))
                return true;
        }
        return false;
    }

    private static void writeSentencePollingTime(String sentence, int time, boolean commit) {
        // Sentence names go to the module as bytes in the platform default charset.
        EmusSmartModule.setSentencePollingTime(sentence.getBytes(), time, commit);
    }
}
