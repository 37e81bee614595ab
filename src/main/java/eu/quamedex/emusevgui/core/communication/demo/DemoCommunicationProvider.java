/*
 * Simulates a connected device with no hardware: a background thread cycles through a fixed list
 * of comma-separated text sentences without end. It feeds each sentence, as raw bytes, to the
 * ProtocolManager singleton as if it had arrived over a link, and also reports it to every
 * registered data-sent callback. The feed starts when the provider is constructed, and again on
 * activity resume whenever no worker is held. stop raises a cancel flag, drops the worker
 * references and fires the closing callbacks. Outgoing writes are discarded, and every connection,
 * device-list and permission hook either does nothing or returns a fixed value, so the rest of the
 * app sees a provider that is always connected.
 */
package eu.quamedex.emusevgui.core.communication.demo;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import eu.quamedex.emusevgui.core.communication.ClosingSequenceFinishedCallback;
import eu.quamedex.emusevgui.core.communication.CommunicationProvider;
import eu.quamedex.emusevgui.core.communication.DataSentCallback;
import eu.quamedex.emusevgui.core.protocol.ProtocolManager;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

/**
 * The callback lists mDataSentCallbacks and mClosingSequenceFinishedCallbacks used below are not
 * declared here; this class only reads them and never adds to them, so whoever registers callbacks
 * does so through CommunicationProvider.
 */
public class DemoCommunicationProvider extends CommunicationProvider {

    /**
     * Runnable currently feeding sentences, or null after stop. startDataProvider treats null as
     * the signal that a new worker may be created, so stop must clear this field for a later
     * resume to restart the feed.
     */
    private DemoDataProvider mTestDataProvider;
    /**
     * Thread running mTestDataProvider. It is only kept as a reference and is never joined or
     * interrupted, so setting it to null does not end the thread; only the cancel flag does.
     */
    private Thread mTestDataProviderThread;


    /**
     * Starting the feed here means sentences begin reaching ProtocolManager as soon as the
     * provider is constructed, before any activity lifecycle call arrives.
     */
    public DemoCommunicationProvider() {
        super("Demo");
        startDataProvider();
    }


    /**
     * Returns true unconditionally, with no hardware, platform or permission check.
     */
    public static boolean isSupported() {
        return true;
    }


    /**
     * Each instance builds its own sentence list and runs on its own thread. After cancellation
     * the outer class discards the instance and creates a new one on restart, so a cancelled
     * instance is never reused.
     */
    private class DemoDataProvider implements Runnable {

        /**
         * Sent in insertion order on every pass. It is filled once in the constructor and
         * afterwards only read, by run on the worker thread.
         */
        List <String>  sentences = new ArrayList <>();
        /**
         * Written by stop on the caller's thread and read by run on the worker thread; volatile
         * makes that write visible to the loop without locking. Once set to true it is never
         * reset, which is why a restart builds a new instance instead of clearing the flag.
         */
        public volatile boolean isCancelled = false;

        /**
         * The list is built in groups that each open with a TD1 sentence and close with a DT1
         * sentence, repeating the same identifiers in the same order. Nothing here checks the
         * format or the trailing field, so a malformed entry is passed on unchanged and left to
         * ProtocolManager to deal with.
         */
        public DemoDataProvider() {
            //should be filled individually with sentences which shall be tested
            //It is necessary, that messages are in format ID,Value1,Value2,...,CRCsum

            sentences.add("TD1,2001,01,01,05,25,54,90,000000D0,A4");
            sentences.add("ST1,00,00,0000,000000CF,07,00,00,,96");
            sentences.add("BV1,000A,7C,88,83,00000CF4,,48");
            sentences.add("BT1,000A,72,87,7C,,21");
            sentences.add("BB1,000A,00,00,00,,B9,A3");
            sentences.add("BV2,00,0000,08,8486858885827C81,9F");
            sentences.add("BV2,00,0008,02,8782,81");
            sentences.add("BB2,00,0000,08,0000000000000000,45");
            sentences.add("BB2,00,0008,02,0000,E7");
            sentences.add("BT2,00,0000,08,7E877D7B7E877D7C,5B");
            sentences.add("BT2,00,0008,02,747C,E0");
            sentences.add("IN1,00,3D,03,AF,2B");
            sentences.add("OT1,00,19,07,80,67");
            sentences.add("CV1,0678,FE4E,0128,01E6,001F,03BE,0924,57E4,0000,D6B7,9B");
            sentences.add("CS1,0,,,,,,54");
            sentences.add("BC1,00006A3B,00008CA0,1D82,9E");
            sentences.add("DT1,0000,00000000,00000000,00000000,AB");
            sentences.add("TD1,2001,01,01,05,25,55,18,000000D1,D9");
            sentences.add("ST1,00,00,0000,000000D0,07,00,00,,B1");
            sentences.add("BV1,000A,7C,88,83,00000CF4,,48");
            sentences.add("BT1,000A,72,87,7C,,21");
            sentences.add("BB1,000A,00,00,00,,B9,A3");
            sentences.add("BV2,00,0000,08,8486858885827C81,9F");
            sentences.add("BV2,00,0008,02,8782,81");
            sentences.add("BB2,00,0000,08,0000000000000000,45");
            sentences.add("BB2,00,0008,02,0000,E7");
            sentences.add("BT2,00,0000,08,7E877D7B7E877D7C,5B");
            sentences.add("BT2,00,0008,02,747C,E0");
            sentences.add("IN1,00,3D,07,AF,34");
            sentences.add("OT1,00,19,07,80,67");
            sentences.add("CV1,0678,FE4E,0128,01E6,001F,03BE,0924,57E4,0000,D6B7,9B");
            sentences.add("CS1,0,,,,,,54");
            sentences.add("BC1,00006A2E,00008CA0,1D7E,B9");
            sentences.add("DT1,0000,00000000,00000000,00000000,AB");
            sentences.add("TD1,2001,01,01,05,25,55,45,000000D1,5C");
            sentences.add("ST1,00,00,0000,000000D0,07,00,00,,B1");
            sentences.add("BV1,000A,7C,88,83,00000CF4,,48");
            sentences.add("BT1,000A,72,87,7C,,21");
            sentences.add("BB1,000A,00,00,00,,B9,A3");
            sentences.add("BV2,00,0000,08,8486858885827C81,9F");
            sentences.add("BV2,00,0008,02,8782,81");
            sentences.add("BB2,00,0000,08,0000000000000000,45");
            sentences.add("BB2,00,0008,02,0000,E7");
            sentences.add("BT2,00,0000,08,7E877D7B7E877D7C,5B");
            sentences.add("BT2,00,0008,02,747C,E0");
            sentences.add("IN1,00,3D,03,2F,20");
            sentences.add("OT1,00,19,07,80,67");
            sentences.add("CV1,0678,FE4E,0128,01E6,001F,03BE,0924,57E4,0000,D6B7,9B");
            sentences.add("CS1,0,,,,,,54");
            sentences.add("BC1,00006A23,00008CA0,1D7B,EC");
            sentences.add("DT1,0000,00000000,00000000,00000000,AB");
            sentences.add("TD1,2001,01,01,05,25,55,73,000000D1,28");
            sentences.add("ST1,00,00,0000,000000D0,07,00,00,,B1");
            sentences.add("BV1,000A,7C,88,83,00000CF4,,48");
            sentences.add("BT1,000A,72,87,7C,,21");
            sentences.add("BB1,000A,00,00,00,,B9,A3");
            sentences.add("BV2,00,0000,08,8486858885827C81,9F");
            sentences.add("BV2,00,0008,02,8782,81");
            sentences.add("BB2,00,0000,08,0000000000000000,45");
            sentences.add("BB2,00,0008,02,0000,E7");
            sentences.add("BT2,00,0000,08,7E877D7B7E877D7C,5B");
            sentences.add("BT2,00,0008,02,747C,E0");
            sentences.add("IN1,00,3D,03,AD,BA");
            sentences.add("OT1,00,19,07,80,67");
            sentences.add("CV1,0678,FE4E,0128,01E6,001F,03BE,0924,57E4,0000,D6B7,9B");
            sentences.add("CS1,0,,,,,,54");
            sentences.add("BC1,00006A17,00008CA0,1D78,CE");
            sentences.add("DT1,0000,00000000,00000000,00000000,AB");
            sentences.add("TD1,2001,01,01,05,25,56,00,000000D2,6E");
            sentences.add("ST1,00,00,0000,000000D0,07,00,00,,B1");
            sentences.add("BV1,000A,7C,88,83,00000CF4,,48");
            sentences.add("BT1,000A,72,87,7C,,21");
            sentences.add("BB1,000A,00,00,00,,B9,A3");
            sentences.add("BV2,00,0000,08,8486858885827C81,9F");
            sentences.add("BV2,00,0008,02,8782,81");
            sentences.add("BB2,00,0000,08,0000000000000000,45");
            sentences.add("BB2,00,0008,02,0000,E7");
            sentences.add("BT2,00,0000,08,7E877D7B7E877D7C,5B");
            sentences.add("BT2,00,0008,02,747C,E0");
            sentences.add("IN1,00,3D,07,2F,3F");
            sentences.add("OT1,00,19,07,80,67");
            sentences.add("CV1,0678,FE4E,0128,01E6,001F,03BE,0924,57E4,0000,D6B7,9B");
            sentences.add("CS1,0,,,,,,54");
            sentences.add("BC1,00006A0B,00008CA0,1D74,1A");
            sentences.add("DT1,0000,00000000,00000000,00000000,AB");
            sentences.add("TD1,2001,01,01,05,25,56,28,000000D2,40");
            sentences.add("ST1,00,00,0000,000000D1,07,00,00,,D9");
            sentences.add("BV1,000A,7C,88,83,00000CF4,,48");
            sentences.add("BT1,000A,72,87,7C,,21");
            sentences.add("BB1,000A,00,00,00,,B9,A3");
            sentences.add("BV2,00,0000,08,8486858885827C81,9F");
            sentences.add("BV2,00,0008,02,8782,81");
            sentences.add("BB2,00,0000,08,0000000000000000,45");
            sentences.add("BB2,00,0008,02,0000,E7");
            sentences.add("BT2,00,0000,08,7E877D7B7E877D7C,5B");
            sentences.add("BT2,00,0008,02,747C,E0");
            sentences.add("IN1,00,3D,07,2F,3F");
            sentences.add("OT1,00,19,07,80,67");
            sentences.add("CV1,0678,FE4E,0128,01E6,001F,03BE,0924,57E4,0000,D6B7,9B");
            sentences.add("CS1,0,,,,,,54");
            sentences.add("BC1,000069FF,00008CA0,1D71,19");
            sentences.add("DT1,0000,00000000,00000000,00000000,AB");
            sentences.add("TD1,2001,01,01,05,25,56,55,000000D2,15");
            sentences.add("ST1,00,00,0000,000000D1,07,00,00,,D9");
            sentences.add("BV1,000A,7C,88,83,00000CF4,,48");
            sentences.add("BT1,000A,72,87,7C,,21");
            sentences.add("BB1,000A,00,00,00,,B9,A3");
            sentences.add("BV2,00,0000,08,8486858885827C81,9F");
            sentences.add("BV2,00,0008,02,8782,81");
            sentences.add("BB2,00,0000,08,0000000000000000,45");
            sentences.add("BB2,00,0008,02,0000,E7");
            sentences.add("BT2,00,0000,08,7E877D7B7E877D7C,5B");
            sentences.add("BT2,00,0008,02,747C,E0");
            sentences.add("IN1,00,3D,03,2F,20");
            sentences.add("OT1,00,19,07,80,67");
            sentences.add("CV1,0678,FE4E,0128,01E6,001F,03BE,0924,57E4,0000,D6B7,9B");
            sentences.add("CS1,0,,,,,,54");
            sentences.add("BC1,000069F3,00008CA0,1D6D,4D");
            sentences.add("DT1,0000,00000000,00000000,00000000,AB");
            sentences.add("TD1,2001,01,01,05,25,56,83,000000D2,63");
            sentences.add("ST1,00,00,0000,000000D1,07,00,00,,D9");
            sentences.add("BV1,000A,7C,88,83,00000CF4,,48");
            sentences.add("BT1,000A,72,87,7C,,21");
            sentences.add("BB1,000A,00,00,00,,B9,A3");
            sentences.add("BV2,00,0000,08,8486858885827C81,9F");
            sentences.add("BV2,00,0008,02,8782,81");
            sentences.add("BB2,00,0000,08,0000000000000000,45");
            sentences.add("BB2,00,0008,02,0000,E7");
            sentences.add("BT2,00,0000,08,7E877D7B7E877D7C,5B");
            sentences.add("BT2,00,0008,02,747C,E0");
            sentences.add("IN1,00,3D,03,AF,2B");
            sentences.add("OT1,00,19,07,80,67");
            sentences.add("CV1,0678,FE4E,0128,01E6,001F,03BE,0924,57E4,0000,D6B7,9B");
            sentences.add("CS1,0,,,,,,54");
            sentences.add("BC1,000069E7,00008CA0,1D6A,C1");
            sentences.add("DT1,0000,00000000,00000000,00000000,AB");
            sentences.add("TD1,2001,01,01,05,25,57,10,000000D3,EE");
            sentences.add("ST1,00,00,0000,000000D2,07,00,00,,61");
            sentences.add("BV1,000A,7C,88,83,00000CF4,,48");
            sentences.add("BT1,000A,72,87,7C,,21");
            sentences.add("BB1,000A,00,00,00,,B9,A3");
            sentences.add("BV2,00,0000,08,8486858885827C81,9F");
            sentences.add("BV2,00,0008,02,8782,81");
            sentences.add("BB2,00,0000,08,0000000000000000,45");
            sentences.add("BB2,00,0008,02,0000,E7");
            sentences.add("BT2,00,0000,08,7E877D7B7E877D7C,5B");
            sentences.add("BT2,00,0008,02,747C,E0");
            sentences.add("IN1,00,3D,07,AF,34");
            sentences.add("OT1,00,19,07,80,67");
            sentences.add("CV1,0678,FE4E,0128,01E6,001F,03BE,0924,57E4,0000,D6B7,9B");
            sentences.add("CS1,0,,,,,,54");
            sentences.add("BC1,000069DD,00008CA0,1D68,5F");
            sentences.add("DT1,0000,00000000,00000000,00000000,AB");
            sentences.add("TD1,2001,01,01,05,25,57,37,000000D3,27");
            sentences.add("ST1,00,00,0000,000000D2,07,00,00,,61");
            sentences.add("BV1,000A,7C,88,83,00000CF4,,48");
            sentences.add("BT1,000A,72,87,7C,,21");
            sentences.add("BB1,000A,00,00,00,,B9,A3");
            sentences.add("BV2,00,0000,08,8486858885827C81,9F");
            sentences.add("BV2,00,0008,02,8782,81");
            sentences.add("BB2,00,0000,08,0000000000000000,45");
            sentences.add("BB2,00,0008,02,0000,E7");
            sentences.add("BT2,00,0000,08,7E877D7B7E877D7C,5B");
            sentences.add("BT2,00,0008,02,747C,E0");
            sentences.add("IN1,00,3D,07,AD,A5");
            sentences.add("OT1,00,19,07,80,67");
            sentences.add("CV1,067C,FE4E,0128,01E6,001F,03BE,0924,57E4,0000,D6B7,7C");
            sentences.add("CS1,0,,,,,,54");
            sentences.add("BC1,000069D0,00008CA0,1D64,28");
            sentences.add("DT1,0000,00000000,00000000,00000000,AB");
            sentences.add("TD1,2001,01,01,05,25,57,65,000000D3,45");
            sentences.add("ST1,00,00,0000,000000D2,07,00,00,,61");
            sentences.add("BV1,000A,7C,88,83,00000CF4,,48");
            sentences.add("BT1,000A,72,87,7C,,21");
            sentences.add("BB1,000A,00,00,00,,B9,A3");
            sentences.add("BV2,00,0000,08,8486858885827C81,9F");
            sentences.add("BV2,00,0008,02,8782,81");
            sentences.add("BB2,00,0000,08,0000000000000000,45");
            sentences.add("BB2,00,0008,02,0000,E7");
            sentences.add("BT2,00,0000,08,7E877D7B7E877D7C,5B");
            sentences.add("BT2,00,0008,02,747C,E0");
            sentences.add("IN1,00,3D,03,2F,20");
            sentences.add("OT1,00,19,07,80,67");
            sentences.add("CV1,067C,FE4E,0128,01E6,001F,03BE,0924,57E4,0000,D6B7,7C");
            sentences.add("CS1,0,,,,,,54");
            sentences.add("BC1,000069C4,00008CA0,1D60,DC");
            sentences.add("DT1,0000,00000000,00000000,00000000,AB");
            sentences.add("TD1,2001,01,01,05,25,57,93,000000D3,E3");
            sentences.add("ST1,00,00,0000,000000D2,07,00,00,,61");
            sentences.add("BV1,000A,7C,88,83,00000CF4,,48");
            sentences.add("BT1,000A,72,87,7C,,21");
            sentences.add("BB1,000A,00,00,00,,B9,A3");
            sentences.add("BV2,00,0000,08,8486858885827C81,9F");
            sentences.add("BV2,00,0008,02,8782,81");
            sentences.add("BB2,00,0000,08,0000000000000000,45");
            sentences.add("BB2,00,0008,02,0000,E7");
            sentences.add("BT2,00,0000,08,7E877D7B7E877D7C,5B");
            sentences.add("BT2,00,0008,02,747C,E0");
            sentences.add("IN1,00,3D,03,2F,20");
            sentences.add("OT1,00,19,07,80,67");
            sentences.add("CV1,067C,FE4E,0128,01E6,001F,03BE,0924,57E4,0000,D6B7,7C");
            sentences.add("CS1,0,,,,,,54");
            sentences.add("BC1,000069B7,00008CA0,1D5D,17");
            sentences.add("DT1,0000,00000000,00000000,00000000,AB");
            sentences.add("TD1,2001,01,01,05,25,58,20,000000D4,85");
            sentences.add("ST1,00,00,0000,000000D3,07,00,00,,09");
            sentences.add("BV1,000A,7C,88,83,00000CF4,,48");
            sentences.add("BT1,000A,72,87,7C,,21");
            sentences.add("BB1,000A,00,00,00,,B9,A3");
            sentences.add("BV2,00,0000,08,8486858885827C81,9F");
            sentences.add("BV2,00,0008,02,8782,81");
            sentences.add("BB2,00,0000,08,0000000000000000,45");
            sentences.add("BB2,00,0008,02,0000,E7");
            sentences.add("BT2,00,0000,08,7E877D7B7E877D7C,5B");
            sentences.add("BT2,00,0008,02,747C,E0");
            sentences.add("IN1,00,3D,07,AF,34");
            sentences.add("OT1,00,19,07,80,67");
            sentences.add("CV1,0678,FE4E,0128,01E6,001F,03BE,0924,57E4,0000,D6B7,9B");
            sentences.add("CS1,0,,,,,,54");
            sentences.add("BC1,000069B7,00008CA0,1D5D,17");
            sentences.add("DT1,0000,00000000,00000000,00000000,AB");

            // The groups after the blank line are not treated differently; playback sends the
            // whole list as one continuous sequence, straight after the preceding DT1 sentence.
            sentences.add("TD1,2001,01,01,05,26,28,95,000000F2,C3");
            sentences.add("ST1,00,00,0000,000000F1,07,00,00,,8E");
            sentences.add("BV1,000A,7C,88,83,00000CF4,,48");
            sentences.add("BT1,000A,72,87,7C,,21");
            sentences.add("BB1,000A,00,00,00,,B9,A3");
            sentences.add("BV2,00,0000,08,8486858885827C81,9F");
            sentences.add("BV2,00,0008,02,8782,81");
            sentences.add("BB2,00,0000,08,0000000000000000,45");
            sentences.add("BB2,00,0008,02,0000,E7");
            sentences.add("BT2,00,0000,08,7E877D7B7E877D7C,5B");
            sentences.add("BT2,00,0008,02,747C,E0");
            sentences.add("IN1,00,3D,07,AF,34");
            sentences.add("OT1,00,19,07,80,67");
            sentences.add("CV1,0678,FE4E,0128,01E6,001F,03BE,0924,57E4,0000,D6B7,9B");
            sentences.add("CS1,0,,,,,,54");
            sentences.add("BC1,00006474,00008CA0,1BE7,B8");
            sentences.add("DT1,0000,00000000,00000000,00000000,AB");
            sentences.add("TD1,2001,01,01,05,26,29,22,000000F3,E1");
            sentences.add("ST1,00,00,0000,000000F2,07,00,00,,36");
            sentences.add("BV1,000A,7C,88,83,00000CF4,,48");
            sentences.add("BT1,000A,72,87,7C,,21");
            sentences.add("BB1,000A,00,00,00,,B9,A3");
            sentences.add("BV2,00,0000,08,8486858885827C81,9F");
            sentences.add("BV2,00,0008,02,8782,81");
            sentences.add("BB2,00,0000,08,0000000000000000,45");
            sentences.add("BB2,00,0008,02,0000,E7");
            sentences.add("BT2,00,0000,08,7E877D7B7E877D7C,5B");
            sentences.add("BT2,00,0008,02,747C,E0");
            sentences.add("IN1,00,3D,07,2F,3F");
            sentences.add("OT1,00,19,07,80,67");
            sentences.add("CV1,0678,FE4E,0128,01E6,001F,03BE,0924,57E4,0000,D6B7,9B");
            sentences.add("CS1,0,,,,,,54");
            sentences.add("BC1,00006468,00008CA0,1BE4,C4");
            sentences.add("DT1,0000,00000000,00000000,00000000,AB");
            sentences.add("TD1,2001,01,01,05,26,29,49,000000F3,10");
            sentences.add("ST1,00,00,0000,000000F2,07,00,00,,36");
            sentences.add("BV1,000A,7C,88,83,00000CF4,,48");
            sentences.add("BT1,000A,72,87,7C,,21");
            sentences.add("BB1,000A,00,00,00,,B9,A3");
            sentences.add("BV2,00,0000,08,8486858885827C81,9F");
            sentences.add("BV2,00,0008,02,8782,81");
            sentences.add("BB2,00,0000,08,0000000000000000,45");
            sentences.add("BB2,00,0008,02,0000,E7");
            sentences.add("BT2,00,0000,08,7E877D7B7E877D7C,5B");
            sentences.add("BT2,00,0008,02,747C,E0");
            sentences.add("IN1,00,3D,03,AF,2B");
            sentences.add("OT1,00,19,07,80,67");
            sentences.add("CV1,0678,FE4E,0128,01E6,001F,03BE,0924,57E4,0000,D6B7,9B");
            sentences.add("CS1,0,,,,,,54");
            sentences.add("BC1,0000645C,00008CA0,1BE0,3F");
            sentences.add("DT1,0000,00000000,00000000,00000000,AB");
            sentences.add("TD1,2001,01,01,05,26,29,76,000000F3,4F");
            sentences.add("ST1,00,00,0000,000000F2,07,00,00,,36");
            sentences.add("BV1,000A,7C,88,83,00000CF4,,48");
            sentences.add("BT1,000A,72,87,7C,,21");
            sentences.add("BB1,000A,00,00,00,,B9,A3");
            sentences.add("BV2,00,0000,08,8486858885827C81,9F");
            sentences.add("BV2,00,0008,02,8782,81");
            sentences.add("BB2,00,0000,08,0000000000000000,45");
            sentences.add("BB2,00,0008,02,0000,E7");
            sentences.add("BT2,00,0000,08,7E877D7B7E877D7C,5B");
            sentences.add("BT2,00,0008,02,747C,E0");
            sentences.add("IN1,00,3D,03,AF,2B");
            sentences.add("OT1,00,19,07,80,67");
            sentences.add("CV1,0678,FE4E,0128,01E6,001F,03BE,0924,57E4,0000,D6B7,9B");
            sentences.add("CS1,0,,,,,,54");
            sentences.add("BC1,00006450,00008CA0,1BDD,AC");
            sentences.add("DT1,0000,00000000,00000000,00000000,AB");

        }


        /**
         * Loops pass after pass over the whole list until cancelled. The flag is checked only
         * before each full pass, so after stop the worker still sends the rest of the current pass
         * before it exits. Each sentence takes at least 50 ms, so one 17-sentence group takes at
         * least 17 × 50 = 850 ms.
         */
        @Override
        public void run() {
            while (!isCancelled) {
                for (String sentence : sentences) {

                    try {
                        // The pause comes before each send, so even the first sentence waits. This
                        // paces the feed at no more than 1000 / 50 = 20 sentences a second, on the
                        // worker thread and never on the UI thread.
                        Thread.sleep(50);
                    } catch (InterruptedException e) {
                        // An interrupt is only printed and the loop carries on, so interrupting
                        // the thread neither stops it nor skips the current sentence. Only
                        // isCancelled ends the loop.
                        e.printStackTrace();
                    }

                    // getBytes builds a new byte array on each call. wrap gives ProtocolManager a
                    // buffer backed by that array, with position 0 and limit equal to its length.
                    // The sentences are plain ASCII, so each byte is one character, for example 21
                    // bytes for the BT1 entries.
                    ProtocolManager.getInstance().onSentenceRawDataReceived(ByteBuffer.wrap(sentence.getBytes()));
                    // Callbacks are notified only after ProtocolManager has taken the sentence.
                    // Each callback gets its own fresh array from getBytes, so one callback
                    // changing its bytes cannot affect another callback or the buffer already
                    // handed over.
                    for (DataSentCallback callback : mDataSentCallbacks) {
                        callback.onDataSent(sentence.getBytes());
                    }

                }
            }
        }
    }

    /**
     * Creates and starts a worker only when none is held, so calls from both the constructor and
     * onActivityResume start just one feed. After stop has cleared the field, the next call builds
     * a fresh provider and playback begins again from the first sentence in the list.
     */
    private void startDataProvider() {
        if (mTestDataProvider == null) {
            mTestDataProvider = new DemoDataProvider();
            mTestDataProviderThread = new Thread(mTestDataProvider);
            mTestDataProviderThread.start();
        }
    }

    /**
     * There is no link whose state could change, so the activity is not used.
     */
    @Override
    public void checkConnectivity(Activity activity) {

    }

    /**
     * Reports connected at all times, whether or not a feed worker is currently running.
     */
    @Override
    public boolean isConnected() {
        return true;
    }

    /**
     * Outgoing data is dropped without any reply. The fixed sentence list keeps playing in the
     * same order regardless of what is written.
     */
    @Override
    public void write(byte[] data) {

    }

    /**
     * Setting the flag only asks the worker to finish its current pass. The references are cleared
     * at once, without waiting for the old thread, so a following onActivityResume can start a new
     * worker straight away. The closing argument is not consulted.
     */
    @Override
    public void stop(Activity activity, boolean closing) {
        if (mTestDataProvider != null) {
            mTestDataProvider.isCancelled = true;
            mTestDataProvider = null;
            mTestDataProviderThread = null;
        }

        // The closing callbacks fire on every call, even when no feed was running. They run on the
        // caller's thread, possibly before the old worker has sent its last sentence.
        for (ClosingSequenceFinishedCallback closingSequenceFinishedCallback : mClosingSequenceFinishedCallbacks) {
            closingSequenceFinishedCallback.onClosingSequenceFinished();
        }
    }

    /**
     * Restarts the feed after stop, or does nothing while a worker is still held.
     */
    @Override
    public void onActivityResume(Activity activity) {
        startDataProvider();
    }

    /**
     * No activity results are listened for, so an empty array is returned rather than null.
     */
    @Override
    public int[] getListeningActivityRequestCodes() {
        return new int[0];
    }

    /**
     * Returns 0, since this provider offers no device list; getDeviceListIntent returns null.
     */
    @Override
    public int getDeviceListActivityRequestCode() {
        return 0;
    }

    /**
     * No activity is started by this provider, so any result is ignored.
     */
    @Override
    public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
    }

    /**
     * Returns null because there are no devices to choose from; a caller that starts this intent
     * has to handle the null.
     */
    @Override
    public Intent getDeviceListIntent(Context context) {
        return null;
    }

    /**
     * This provider requests no permissions, so the results are ignored.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    }
}
