package base.module;

import java.io.Serializable;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.Vector;

/**
 * One typed message between the client and the chat server: a type name and named fields
 * (strings, numbers, booleans, Vectors and nested messages). The root instance has no type; it
 * creates the messages and knows the named constants. Messages cross the socket serialized.
 */
public class Protocol implements Serializable {
    private static final long serialVersionUID = 1L;
    /**
     * The constant groups. A constant is sent as its position in its group.
     */
    private static final Hashtable CONSTANTS = new Hashtable();

    static {
        // The position in each array is what goes over the wire, so inserting or reordering names
        // shifts every later value.
        CONSTANTS.put("SEARCH_REASON", new String[]{"TALKING", "FRIENDSHIP", "FLIRT", "MEETING", "MARIAGE",
                "EROTIC_TALKING"});
        CONSTANTS.put("SEARCH_OPTION", new String[]{"ONLY_WITH_FOTO", "PREFER_SINGLES"});
        CONSTANTS.put("OTHERS_FIND_ME_WHEN", new String[]{"THEY_ARE_LONGTERM_MEMBERS", "THEY_MATCH_MY_SEARCH_CRITERIA",
                "ONLY_WHILE_I_AM_IN_SEARCH_CHANNEL", "NEVER", "OFTEN"});
    }

    private final String type;
    /**
     * Values must be serializable, as the whole message is written to the socket.
     */
    private final Hashtable fields = new Hashtable();

    /**
     * Creates the root instance.
     */
    public Protocol() {
        // The root's null type matches no isType call.
        this(null);
    }

    private Protocol(String type) {
        this.type = type;
    }

    public Protocol newProtocol(String type) {
        return new Protocol(type);
    }

    /**
     * The position of a named constant in its group, boxed as the arrays hold it, so that
     * Vector.contains finds it; -1 when the name is not in the group.
     */
    public Integer getConstOrdinal(String group, String name) {
        // An unknown group throws NullPointerException; an unknown name gives -1. PREFER_SINGLES
        // in SEARCH_OPTION gives 1.
        return Integer.valueOf(Arrays.asList((String[]) CONSTANTS.get(group)).indexOf(name));
    }

    public boolean isType(String type) {
        // Called on the argument, so a null argument throws.
        return type.equals(this.type);
    }

    public boolean contains(String key) {
        return fields.containsKey(key);
    }

    public Protocol get(String key) {
        // Null when absent; a value of another class throws ClassCastException.
        return (Protocol) fields.get(key);
    }

    public void set(String key, Object value) {
        fields.put(key, value);
    }

    public String getString(String key) {
        return (String) fields.get(key);
    }

    public byte getByte(String key) {
        // Any Number narrows here: an Integer 300 reads as byte 44.
        return ((Number) fields.get(key)).byteValue();
    }

    public short getShort(String key) {
        return ((Number) fields.get(key)).shortValue();
    }

    public int getInt(String key) {
        // An absent key throws NullPointerException on unboxing, as do the other number getters
        // and getBoolean.
        return ((Number) fields.get(key)).intValue();
    }

    /**
     * The number under the key, such as the GENDER that setByte wrote.
     */
    public int getConstAsOrdinal(String key) {
        return getInt(key);
    }

    public boolean getBoolean(String key) {
        return ((Boolean) fields.get(key)).booleanValue();
    }

    public void setByte(String key, byte value) {
        set(key, Byte.valueOf(value));
    }

    public void setShort(String key, short value) {
        set(key, Short.valueOf(value));
    }

    public void setBoolean(String key, boolean value) {
        set(key, Boolean.valueOf(value));
    }

    /**
     * An absent array reads as a new empty Vector, which is not stored.
     */
    public Vector getArray(String key) {
        Vector array = (Vector) fields.get(key);
        // Adding to the returned empty Vector stores nothing; use addToArray.
        return array != null ? array : new Vector();
    }

    public void addToArray(String key, Object value) {
        Vector array = (Vector) fields.get(key);
        if (array == null) {
            // The first element creates and stores the Vector.
            fields.put(key, array = new Vector());
        }
        array.addElement(value);
    }
}
