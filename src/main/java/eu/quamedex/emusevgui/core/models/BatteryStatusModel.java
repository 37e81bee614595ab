/*
 * Holds one battery status reading: a float value, its symbol string and an int image resource id.
 * Only the value has a setter, so the symbol and image stay as given to the constructor.
 */
package eu.quamedex.emusevgui.core.models;

public class BatteryStatusModel {
    private float statusValue;
    private String statusValueSymbol;
    private int imageResourceId;

    /**
     * The int value widens to float when stored, and getStatusValue returns that float.
     */
    public BatteryStatusModel(int value, String symbol, int imageResId) {
        statusValue = value;
        statusValueSymbol = symbol;
        imageResourceId = imageResId;
    }

    public int getImageResourceId() {
        return imageResourceId;
    }

    public float getStatusValue() {
        return statusValue;
    }

    public String getStatusValueSymbol() {
        return statusValueSymbol;
    }

    public void setStatusValue(float value) {
        statusValue = value;
    }
}
