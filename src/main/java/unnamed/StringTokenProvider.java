package unnamed;

public interface StringTokenProvider {

    /**
     * Returns a token for the given path; how it is built is left to implementations.
     */
    public Token2 provideToken(String path);
}
