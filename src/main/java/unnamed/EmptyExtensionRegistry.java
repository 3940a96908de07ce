/*
 * A single shared instance of an ExtensionRegistryLite subclass that adds nothing beyond INSTANCE.
 */
package unnamed;

public final class EmptyExtensionRegistry extends ExtensionRegistryLite
{
    @SuppressWarnings("StaticInitializerReferencesSubClass")
    public static final EmptyExtensionRegistry INSTANCE = new EmptyExtensionRegistry();
}
