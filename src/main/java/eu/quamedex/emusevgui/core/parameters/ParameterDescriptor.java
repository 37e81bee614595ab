package eu.quamedex.emusevgui.core.parameters;

/**
 * Result of a name lookup plus registration; id stays -1 and param stays null when the name is
 * unknown.
 */
public class ParameterDescriptor {
    public int id = -1;
    public IParameter param = null;

    public boolean isValid() {
        return id >= 0 && param != null;
    }
}
