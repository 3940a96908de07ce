/*
 * Growable builder that collects tagged values in four pairs of parallel arrays, one pair each for
 * int, float, String and boolean, with a count of used slots per pair. Each add method writes at
 * the current count. When a pair is full, it doubles both arrays of that pair together, so tags
 * and values stay index-aligned.
 */
package unnamed;

import java.util.Arrays;

public final class StructInfoBuilder {
    /**
     * The arrays must be given a nonzero length before any add: a null array throws, and doubling
     * a zero-length array leaves it full.
     */
    public int[] intKeys;
    public int[] intValues;
    public int intCount;
    public int[] floatTags;
    public float[] floatValues;
    public int floatCount;
    public int[] stringTags;
    public String[] stringValues;
    public int stringCount;
    public int[] boolTags;
    public boolean[] boolValues;
    public int boolCount;

    /**
     * Argument order differs between the methods: addFloat takes the value first, addIntPair takes
     * key then value, and addString and addBoolean take the tag first.
     */
    public final void addFloat(float value, int tag) {
        int index = this.floatCount;
        // For example, with length 4 and count 4, both arrays grow to 8, the value goes to index
        // 4, and the count becomes 5.
        if (index >= this.floatTags.length) {
            this.floatTags = Arrays.copyOf(this.floatTags, this.floatTags.length * 2);
            this.floatValues = Arrays.copyOf(this.floatValues, this.floatValues.length * 2);
        }
        this.floatTags[index] = tag;
        this.floatValues[index] = value;
        this.floatCount = index + 1;
    }

    public final void addIntPair(int key, int value) {
        int index = this.intCount;
        if (index >= this.intKeys.length) {
            this.intKeys = Arrays.copyOf(this.intKeys, this.intKeys.length * 2);
            this.intValues = Arrays.copyOf(this.intValues, this.intValues.length * 2);
        }
        this.intKeys[index] = key;
        this.intValues[index] = value;
        this.intCount = index + 1;
    }

    public final void addString(int tag, String value) {
        int index = this.stringCount;
        if (index >= this.stringTags.length) {
            this.stringTags = Arrays.copyOf(this.stringTags, this.stringTags.length * 2);
            this.stringValues = Arrays.copyOf(this.stringValues, this.stringValues.length * 2);
        }
        this.stringTags[index] = tag;
        this.stringValues[index] = value;
        this.stringCount = index + 1;
    }

    public final void addBoolean(int tag, boolean value) {
        int index = this.boolCount;
        if (index >= this.boolTags.length) {
            this.boolTags = Arrays.copyOf(this.boolTags, this.boolTags.length * 2);
            this.boolValues = Arrays.copyOf(this.boolValues, this.boolValues.length * 2);
        }
        this.boolTags[index] = tag;
        this.boolValues[index] = value;
        this.boolCount = index + 1;
    }
}
