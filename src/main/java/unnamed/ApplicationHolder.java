/*
 * Keeps the Application given at construction and returns it cast to whichever Application subtype
 * the caller asks for.
 */
package unnamed;

import android.app.Application;

/**
 * Base class that holds the {@link Application}.
 */
public abstract class ApplicationHolder extends ApplicationAwareBase {

    private final Application application;

    public ApplicationHolder(Application application) {
        this.application = application;
    }

    /**
     * The cast is unchecked, so asking for the wrong subtype fails at the caller's assignment.
     */
    @SuppressWarnings("unchecked")
    public <T extends Application> T getApplication() {
        return (T) application;
    }
}
