/*
 * Prepares shared state before any activity runs. The constructor publishes the instance
 * statically so getContext works from the start. onCreate then initialises preferences, loads the
 * serial protocol description from a JSON asset into ProtocolManager and registers its parameters,
 * adds the composite parameters to ParametersList, and starts logging, USB feature detection and
 * lifecycle tracking. The protocol is set before registerParameters is called, and the composite
 * parameters are registered after the protocol ones.
 */
package eu.quamedex.emusevgui.core.app;

import android.app.Application;
import android.content.Context;
import android.content.res.AssetManager;

import eu.quamedex.emusevgui.core.communication.CommunicationLogger;
import eu.quamedex.emusevgui.core.communication.usbandroid.UsbAndroidCommunicationProvider;
import eu.quamedex.emusevgui.core.parameters.ParametersList;
import eu.quamedex.emusevgui.core.parameters.composite.DateParameter;
import eu.quamedex.emusevgui.core.parameters.composite.PowerParameter;
import eu.quamedex.emusevgui.core.parameters.composite.ProtectionParameter;
import eu.quamedex.emusevgui.core.parameters.composite.ReductionParameter;
import eu.quamedex.emusevgui.core.parameters.composite.StageDurationParameter;
import eu.quamedex.emusevgui.core.parameters.composite.StatusParameter;
import eu.quamedex.emusevgui.core.parameters.composite.TimeParameter;
import eu.quamedex.emusevgui.core.parameters.composite.UptimeParameter;
import eu.quamedex.emusevgui.core.preference.SharedPreferencesManager;
import eu.quamedex.emusevgui.core.protocol.DataDeserializer;
import eu.quamedex.emusevgui.core.protocol.IDataField;
import eu.quamedex.emusevgui.core.protocol.Protocol;
import eu.quamedex.emusevgui.core.protocol.ProtocolManager;
import eu.quamedex.emusevgui.core.utils.IOUtils;
import eu.quamedex.emusevgui.core.utils.graphics.BitmapCacheManager;

import com.google.gson.GsonBuilder;

import java.io.IOException;
import java.io.InputStream;

public class EmusBmsApplication extends Application {

    private static EmusBmsApplication sInstance;


    public EmusBmsApplication() {
        sInstance = this;
    }

    public static Context getContext() {
        return sInstance;
    }

    public static EmusBmsApplication getInstance() {
        return sInstance;
    }

    // Deserializes the protocol description JSON from the assets folder
    private Protocol parseJSONToProtocol() {
        GsonBuilder gsonBuilder = new GsonBuilder();
        // Gson cannot build an interface type by itself, so DataDeserializer is registered to
        // create each IDataField found in the JSON.
        gsonBuilder.registerTypeAdapter(IDataField.class, new DataDeserializer());
        return  gsonBuilder.create()
                .fromJson(loadJSONFromAsset(), Protocol.class);

    }

    public  String loadJSONFromAsset() {
        String json = null;
        try {
            AssetManager am = getApplicationContext().getAssets();
            InputStream in = am.open("serial_protocol.json");
            // Reads the whole asset with one read into a buffer sized by available() and decodes
            // it as UTF-8; an IOException is printed and null is returned.
            int size = in.available();
            byte[] buffer = new byte[size];
            in.read(buffer);
            in.close();
            json = new String(buffer, "UTF-8");
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
        return json;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Preferences are initialised first, ahead of the protocol and parameter setup.
        SharedPreferencesManager.init(this);
        ProtocolManager manager = ProtocolManager.getInstance();
        manager.setProtocol(parseJSONToProtocol());
        manager.registerParameters();


        // An exception from one registration is printed and skips every registration after it,
        // while earlier ones stay registered.
        try {
            ParametersList list = ParametersList.getInstance();
            list.registerParameter(new PowerParameter());
            list.registerParameter(new DateParameter());
            list.registerParameter(new TimeParameter());
            list.registerParameter(new UptimeParameter());
            list.registerParameter(new StageDurationParameter());
            list.registerParameter(new ProtectionParameter());
            list.registerParameter(new ReductionParameter());
            list.registerParameter(new StatusParameter());
        } catch (Exception e) {
            e.printStackTrace();
        }
        CommunicationLogger.getInstance().init(this);
        UsbAndroidCommunicationProvider.checkFeatureAvailable(this);
        // Clear bitmap cache every upgrade
        if (IOUtils.isAppUpdated(this)) {
            BitmapCacheManager.getInstance().clearCache(this);
        }

		// The listener is created without keeping a reference here.
		new AppLifecycleListener(this);


    }

}
