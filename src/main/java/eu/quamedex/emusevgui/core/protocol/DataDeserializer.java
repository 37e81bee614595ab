package eu.quamedex.emusevgui.core.protocol;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;

import java.lang.reflect.Type;

/**
 * Builds each data field of the protocol description as the class its "Type" names.
 */
public class DataDeserializer implements JsonDeserializer<IDataField> {

    @Override
    public IDataField deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context)
            throws JsonParseException {
        // A missing "Type" key makes get return null, so getAsString throws NullPointerException.
        String type = json.getAsJsonObject().get("Type").getAsString();
        switch (type) {
            case "HexDec":
                // Asking for the concrete class, not IDataField, keeps Gson from calling this
                // deserializer again.
                return context.deserialize(json, HexDec.class);
            case "HexBitBool":
                return context.deserialize(json, HexBitBool.class);
            case "HexDecByteArray":
                return context.deserialize(json, HexDecByteArray.class);
            case "Str":
                return context.deserialize(json, Str.class);
            default:
                // One unknown type fails the whole description.
                throw new JsonParseException("Unknown data field type: " + type);
        }
    }
}
