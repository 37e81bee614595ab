package eu.quamedex.emusevgui.core.protocol;

import com.google.gson.annotations.SerializedName;

import eu.quamedex.emusevgui.core.parameters.IParameter;
import eu.quamedex.emusevgui.core.parameters.ParametersList;

import java.nio.ByteBuffer;

/**
 * Base data field: a named parameter whose changes are announced through ParametersList. Subclasses
 * decode the value and set mHasValue before calling onFieldReceived here.
 */
public class DataField implements IDataField, IParameter {

    @SerializedName("Number")
    private int mNumber;

    @SerializedName("Name")
    private String mName;

    @SerializedName("Title")
    private String mTitle;

    protected boolean mHasValue = false;

    /**
     * Stays UNDEFINED_PARAMETER_ID until setParameterId gives the id that the ParametersList
     * notifications use.
     */
    private int mParamId = UNDEFINED_PARAMETER_ID;

    public DataField() {
    }

    public DataField(int number, String name, String title) {
        mNumber = number;
        mName = name;
        mTitle = title;
    }

    @Override
    public void deregisterParameter() {
        ParametersList.getInstance().unregisterParameter(this);
    }

    @Override
    public int getFieldNumber() {
        return mNumber;
    }

    @Override
    public String getParamName() {
        return mName;
    }

    /**
     * The human label of the field.
     */
    public String getValueMeaning() {
        return mTitle;
    }

    @Override
    public boolean hasValue() {
        return mHasValue;
    }

    @Override
    public void onFieldReceived(ByteBuffer rawData) {
        // An unregistered field keeps id -1, which ParametersList ignores.
        ParametersList.getInstance().onParamDataChanged(mParamId);
    }

    @Override
    public void onFieldTimedOut() {
        // Clears the value before notifying, so listeners read hasValue false rather than the old
        // value.
        mHasValue = false;
        ParametersList.getInstance().onParamDataChanged(mParamId);
    }

    /**
     * Unnamed fields stay out of the list; a refused registration is logged so the other fields
     * still register.
     */
    @Override
    public void registerParameter() {
        if (mName == null) {
            return;
        }
        try {
            ParametersList.getInstance().registerParameter(this);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void setParameterId(int parameterId) {
        mParamId = parameterId;
    }
}
