package unnamed;

import java.util.function.Function;

// `Function` is the built-in java.util.function interface
public final class FieldExtractor implements Function {
    @Override
    public final Object apply(Object o) {
        // Casts its input, so a non-FieldHolder argument throws ClassCastException.
        return ((FieldHolder) o).value;
    }
}
