package eu.quamedex.emusevgui.core.parameters;

/**
 * Result of a name lookup plus registration; id stays UNDEFINED_PARAMETER_ID and param stays
 * null when the name is unknown.
 */
public class ParameterDescriptor {
    public int id = IParameter.UNDEFINED_PARAMETER_ID;
    public IParameter param = null;

    public boolean isValid() {
        return id >= 0 && param != null;
    }
}
