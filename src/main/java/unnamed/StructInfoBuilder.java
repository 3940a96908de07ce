package unnamed;

import java.util.Arrays;

public final class StructInfoBuilder {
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

    public final void addFloat(float f, int i) {
        int i2 = this.floatCount;
        if (i2 >= this.floatTags.length) {
            this.floatTags = Arrays.copyOf(this.floatTags, this.floatTags.length * 2);
            this.floatValues = Arrays.copyOf(this.floatValues, this.floatValues.length * 2);
        }
        this.floatTags[i2] = i;
        this.floatValues[i2] = f;
        this.floatCount = i2 + 1;
    }

    public final void addIntPair(int i, int i2) {
        int i3 = this.intCount;
        if (i3 >= this.intKeys.length) {
            this.intKeys = Arrays.copyOf(this.intKeys, this.intKeys.length * 2);
            this.intValues = Arrays.copyOf(this.intValues, this.intValues.length * 2);
        }
        this.intKeys[i3] = i;
        this.intValues[i3] = i2;
        this.intCount = i3 + 1;
    }

    public final void addString(int i, String str) {
        int i2 = this.stringCount;
        if (i2 >= this.stringTags.length) {
            this.stringTags = Arrays.copyOf(this.stringTags, this.stringTags.length * 2);
            this.stringValues = Arrays.copyOf(this.stringValues, this.stringValues.length * 2);
        }
        this.stringTags[i2] = i;
        this.stringValues[i2] = str;
        this.stringCount = i2 + 1;
    }

    public final void addBoolean(int i, boolean z) {
        int i2 = this.boolCount;
        if (i2 >= this.boolTags.length) {
            this.boolTags = Arrays.copyOf(this.boolTags, this.boolTags.length * 2);
            this.boolValues = Arrays.copyOf(this.boolValues, this.boolValues.length * 2);
        }
        this.boolTags[i2] = i;
        this.boolValues[i2] = z;
        this.boolCount = i2 + 1;
    }
}
