package unnamed;

public final class SingleCharMatcher extends CharMatcher {
    public final char character;

    public SingleCharMatcher(char c) {
        this.character = c;
    }

    @Override
    public final boolean matches(char c) {
        return c == this.character;
    }

    @Override
    public final String toString() {
        StringBuilder sb = new StringBuilder("CharMatcher.is('");
        char[] data = "\\u\0\0\0\0".toCharArray();
        char ch = this.character;
        for (int i = 0; i < 4; i++) {
            int index = ch & 15;
            ch = (char) (ch >> 4);
            data[5 - i] = "0123456789ABCDEF".charAt(index);
        }
        String unicode = String.copyValueOf(data);
        sb.append(unicode);
        sb.append("')");
        return sb.toString();
    }
}
