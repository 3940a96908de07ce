/*
 * Value object wrapping one identifier string, with equality, hashing and text all based on that
 * string alone.
 */
package unnamed;

public final class UserIdentity extends AbstractUser
{

    public final String identifier;

    public UserIdentity(String identifier)
    {
        this.identifier = identifier;
    }

    @Override
    public final boolean equals(Object other)
    {
        if (other == this)
        {
            return true;
        }

        if ((other instanceof AbstractUser))
        {
            // The identifier must be non-null, since equals is called on it directly.
            if (identifier.equals(((UserIdentity) other).identifier)) return true;
        }
        return false;
    }

    @Override
    public final int hashCode()
    {
        // Xoring with 1000003 matches the first step of the hash scheme SessionData uses.
        return identifier.hashCode() ^ 1000003;
    }

    @Override
    public final String toString()
    {
        return BuilderText.appendAndClose(new StringBuilder("User{identifier="), identifier, "}");
    }
}
