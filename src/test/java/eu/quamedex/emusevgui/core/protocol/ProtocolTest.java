package eu.quamedex.emusevgui.core.protocol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;

import eu.quamedex.emusevgui.R;
import eu.quamedex.emusevgui.TestSupport;
import eu.quamedex.emusevgui.app.BlueDashboardActivity;
import eu.quamedex.emusevgui.app.widget.BlueDashboardView;
import eu.quamedex.emusevgui.core.communication.CommunicationProvider;
import eu.quamedex.emusevgui.core.communication.CommunicationProviderManager;
import eu.quamedex.emusevgui.core.parameters.IBooleanParameter;
import eu.quamedex.emusevgui.core.parameters.IFloatArrayParameter;
import eu.quamedex.emusevgui.core.parameters.IFloatParameter;
import eu.quamedex.emusevgui.core.parameters.IParameter;
import eu.quamedex.emusevgui.core.parameters.IStringParameter;
import eu.quamedex.emusevgui.core.parameters.ParametersList;
import eu.quamedex.emusevgui.core.preference.Preferences;
import eu.quamedex.emusevgui.core.preference.SharedPreferencesManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.nio.ByteBuffer;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

/**
 * Sentences fed through ProtocolManager's receive path, as the demo provider feeds them.
 */
@RunWith(RobolectricTestRunner.class)
public class ProtocolTest {

    private static final String CV1 = "CV1,0678,FE4E,0128,01E6,001F,03BE,0924,57E4,0000,D6B7,9B";
    private static final String BC1 = "BC1,00006A3B,00008CA0,1D82,9E";

    @After
    public void tearDown() throws Exception {
        TestSupport.reset();
    }

    @Test
    public void receivedSentencesUpdateParametersAndComposites() {
        BlueDashboardActivity dashboard = startDashboard();
        receive("TD1,2001,01,01,05,25,54,90,000000D0,A4",
                "ST1,00,00,0000,000000CF,07,00,00,00000010,01",
                "BV1,000A,7C,88,83,00000CF4,,48",
                "BT1,000A,72,87,7C,,21",
                "BV2,00,0000,08,8486858885827C81,9F",
                CV1, BC1);
        ShadowLooper.idleMainLooper();

        assertEquals(75.54f, floatValue("prm_flt_battery_state_of_charge"), 0.001f);
        assertEquals(3.24f, floatValue("prm_flt_min_cell_voltage"), 0.001f);
        assertEquals(35f, floatValue("prm_flt_max_cell_temperature"), 0.001f);
        assertEquals(-43.4f, floatValue("prm_flt_battery_current"), 0.001f);
        assertEquals(16.56f * -43.4f, floatValue("prm_flt_battery_power"), 0.01f);
        float[] cells = ((IFloatArrayParameter) param("fltarr_voltage_detail_cell_voltages")).getFloatArrayValue();
        assertEquals(8, cells.length);
        assertEquals(3.32f, cells[0], 0.001f);
        assertTrue(((IBooleanParameter) param("prm_bln_ignition_in_state")).getBooleanValue());
        assertEquals("2001-01-01", text("prm2_str_date"));
        assertEquals("05:25:54", text("prm2_str_time"));
        assertEquals("0d 00:03:28", text("prm2_str_uptime"));
        assertEquals("0d 00:03:27", text("prm2_str_stage_duration"));
        for (String name : new String[]{"prm2_str_status_description",
                "prm2_str_protection_description", "prm2_str_reduction_description"}) {
            assertEquals(name, "Ok", text(name));
            assertEquals(name, Color.GREEN, ((IStringParameter) param(name)).getColor());
        }
        BlueDashboardView view = dashboard.findViewById(R.id.dashboard_view);
        assertEquals(75.54f, view.getCharge(), 0.001f);
    }

    @Test
    public void wrongChecksumUnknownNameOrCutOffLineChangesNothing() {
        receive(CV1,
                "CV1,0700,FE4E,0128,01E6,001F,03BE,0924,57E4,0000,D6B7,9B",
                "XX1,0700,D1",
                "CV1,0700,FE4E,01");

        assertEquals(16.56f, floatValue("prm_flt_battery_voltage"), 0.001f);
        assertEquals(-43.4f, floatValue("prm_flt_battery_current"), 0.001f);
    }

    @Test
    public void silentSentenceTimesOut() {
        setPollingTenths(1);
        BlueDashboardActivity dashboard = startDashboard();
        BlueDashboardView view = dashboard.findViewById(R.id.dashboard_view);
        receive(BC1);
        ShadowLooper.idleMainLooper();
        assertEquals(75.54f, view.getCharge(), 0.001f);

        // With a 100 ms polling interval a sentence times out after 3 x 100 + 500 ms.
        waitFor(() -> !param("prm_flt_battery_state_of_charge").hasValue());
        ShadowLooper.idleMainLooper();
        assertEquals(0f, view.getCharge(), 0f);
    }

    @Test
    public void polledSentencesAreRequestedWhileConnected() throws Exception {
        setPollingTenths(1);
        RecordingProvider provider = new RecordingProvider();
        CommunicationProviderManager.getInstance().setCommunicationProvider(provider);
        Thread.sleep(500);
        assertTrue(provider.written.isEmpty());

        provider.connected = true;
        waitFor(() -> provider.written.contains("VR1,?,D7\n") && provider.written.contains("BC1,?,E1\n"));
        // BV2 is not a polled sentence in the protocol description.
        assertFalse(provider.written.contains("BV2,?,C7\n"));
    }

    @Test
    public void sentenceWithoutChecksumFieldKeepsItsNameAndFields() throws Exception {
        SentenceDataProcessor sd = SentenceDataProcessor.fromByteArray(ByteBuffer.wrap("BC1,1D82,".getBytes()));
        assertEquals("BC1", new String(sd.getName().array(), 0, sd.getName().limit()));
        assertEquals(1, sd.getNumberOfDataFields());
    }

    private static BlueDashboardActivity startDashboard() {
        return Robolectric.buildActivity(BlueDashboardActivity.class,
                new Intent(Intent.ACTION_MAIN)).setup().get();
    }

    private static void receive(String... lines) {
        for (String line : lines) {
            ProtocolManager.getInstance().onSentenceRawDataReceived(ByteBuffer.wrap(line.getBytes()));
        }
    }

    private static void setPollingTenths(int tenths) {
        SharedPreferencesManager.getSharedPreferences().edit()
                .putInt(Preferences.PREFERENCE_POLLING_TIMEOUT, tenths).commit();
    }

    private static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 5000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out waiting", System.currentTimeMillis() < end);
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    private static IParameter param(String name) {
        return ParametersList.getInstance().getParamByName(name);
    }

    private static float floatValue(String name) {
        assertTrue(name, param(name).hasValue());
        return ((IFloatParameter) param(name)).getFloatValue();
    }

    private static String text(String name) {
        return ((IStringParameter) param(name)).getStringValue();
    }

    /**
     * Device link that records what ProtocolManager writes through it.
     */
    private static class RecordingProvider extends CommunicationProvider {
        final List<String> written = new CopyOnWriteArrayList<>();
        volatile boolean connected = false;

        RecordingProvider() {
            super("Recording");
        }

        @Override
        public boolean isConnected() {
            return connected;
        }

        @Override
        public void write(byte[] data) {
            written.add(new String(data));
        }

        @Override
        public void checkConnectivity(Activity activity) {
        }

        @Override
        public int getDeviceListActivityRequestCode() {
            return 0;
        }

        @Override
        public int[] getListeningActivityRequestCodes() {
            return new int[0];
        }

        @Override
        public Intent getDeviceListIntent(Context context) {
            return null;
        }

        @Override
        public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
        }

        @Override
        public void onActivityResume(Activity activity) {
        }

        @Override
        public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        }

        @Override
        public void stop(Activity activity, boolean acceptClose) {
        }
    }
}
