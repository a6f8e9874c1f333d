package dk.lorlelia.app.model;

/**
 * Data from server, for estate types
 */
public class EstateType {
    /**
     * This is a plain Gson target, so the field names must match the JSON keys.
     */
    public int id;
    public String original_name;
}
