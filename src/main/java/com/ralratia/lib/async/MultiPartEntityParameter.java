package com.ralratia.lib.async;

/**
 * One part of a multi-part request: a name, a value (String, byte[] or File) and, for raw bytes,
 * the file name to send it under.
 */
public class MultiPartEntityParameter {
    private final String name;
    private final Object value;
    private final String filename;

    /**
     * @throws IllegalArgumentException if the name is null or empty, or the value is null.
     */
    public MultiPartEntityParameter(String name, Object value, String filename) {
        if (name == null || name.isEmpty() || value == null) {
            throw new IllegalArgumentException("Multi-part entity name and value must not be null: " + name);
        }
        this.name = name;
        this.value = value;
        this.filename = filename;
    }

    public String getName() {
        return name;
    }

    public Object getValue() {
        return value;
    }

    public String getFilename() {
        return filename;
    }
}
