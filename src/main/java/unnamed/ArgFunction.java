/*
 * Base for a named function with a fixed argument list and a nullable flag; subclasses compute
 * invoke from a list of arguments.
 */
package unnamed;

import java.util.Collections;
import java.util.List;

public abstract class ArgFunction {

    public final List args;
    public final String name;
    public final boolean nullable;

    public ArgFunction(List list, String name, boolean nullable) {
        this.name = name;
        this.args = Collections.unmodifiableList(list);
        this.nullable = nullable;
    }

    public abstract Object invoke(List list);
}
