/*
 * Returns the schema for a protobuf message class, building it on the first request and caching
 * one per class in a concurrent map. The class is checked against GeneratedMessageLite and the
 * class held in com.google.protobuf.l.a. Then the factory's provider supplies a MessageInfo, and
 * two flag bits plus the GeneratedMessageLite check choose how the schema is built. Because the
 * result is published with putIfAbsent, concurrent callers end up with the same instance.
 */
package unnamed;

import com.google.protobuf.GeneratedMessageLite;

import java.util.concurrent.ConcurrentHashMap;

public final class SchemaRegistry {

    public static final SchemaRegistry INSTANCE = new SchemaRegistry();

    /**
     * Raw map from message Class to MessageSchema; this class only adds entries.
     */
    public final ConcurrentHashMap schemaCache = new ConcurrentHashMap<>();
    /**
     * Its provider field is cast to SchemaProvider when a MessageInfo is needed.
     */
    public final SchemaFactory schemaFactory = new SchemaFactory(1);

    public final MessageSchema getSerializer(Class messageType) {
        NullChecks.checkNotNull(messageType, "messageType");
        ConcurrentHashMap cache = schemaCache;
        MessageSchema cachedSchema = (MessageSchema) cache.get(messageType);
        // A cache hit returns at once, and everything below runs only for a class not yet cached.
        if (cachedSchema == null) {
            SchemaFactory factory = schemaFactory;
            factory.getClass();
            Class maybeRegisterSchema = com.google.protobuf.l.a;
            if (!GeneratedMessageLite.class.isAssignableFrom(messageType)) {
                maybeRegisterSchema = com.google.protobuf.l.a;
                // A non-lite class is rejected, with a logged error and null, only when the class
                // in com.google.protobuf.l.a is non-null and is not a supertype of messageType.
                if (maybeRegisterSchema != null && !maybeRegisterSchema.isAssignableFrom(messageType)) {
                    LogUtil.logError("Message classes must extend GeneratedMessageV3 or GeneratedMessageLite");
                    return null;
                }
            }
            MessageInfo messageInfo = ((SchemaProvider) factory.provider).messageInfoFor(messageType);
            MessageSchema schema;
            // Bit 2 of the flags takes this branch whatever bit 1 holds. For example, flags 3 and
            // 2 land here, while flags 1 and 0 fall through to the tests below.
            if ((messageInfo.flags & 2) == 2) {
                if (GeneratedMessageLite.class.isAssignableFrom(messageType)) {
                    com.google.protobuf.p internalExt = com.google.protobuf.l.d;
                    ExtensionSchema extensionSchema = ExtensionSchemas.fullExtensionSchema;
                    com.google.protobuf.a defaultInstance = messageInfo.defaultInstance;
                    schema = new com.google.protobuf.k(internalExt, extensionSchema, defaultInstance);
                } else {
                    com.google.protobuf.n internalExt2 = com.google.protobuf.l.b;
                    ExtensionSchema extensionSchema2 = ExtensionSchemas.liteExtensionSchema;
                    // A null liteExtensionSchema ends the lookup with RuntimeChecks.fail and a
                    // null return, and nothing is cached, so callers must handle null.
                    if (extensionSchema2 == null) {
                        RuntimeChecks.fail("Protobuf runtime is not correctly loaded.");
                        return null;
                    }
                    com.google.protobuf.a defaultInstance2 = messageInfo.defaultInstance;
                    schema = new com.google.protobuf.k(internalExt2, extensionSchema2, defaultInstance2);
                }
            } else if (GeneratedMessageLite.class.isAssignableFrom(messageType)) {
                // For GeneratedMessageLite subclasses, bit 1 decides whether fullExtensionSchema
                // or null is passed as the extension schema.
                if ((messageInfo.flags & 1) == 1) {
                    schema = com.google.protobuf.j.C(messageInfo, StructuralFactories.liteFactory, MemoryAccessor.liteAccessor, com.google.protobuf.l.d, ExtensionSchemas.fullExtensionSchema, MapSchemas.liteSchema);
                } else {
                    schema = com.google.protobuf.j.C(messageInfo, StructuralFactories.liteFactory, MemoryAccessor.liteAccessor, com.google.protobuf.l.d, null, MapSchemas.liteSchema);
                }
            } else if ((messageInfo.flags & 1) == 1) {
                StructuralFactory structuralFactory = StructuralFactories.standardFactory;
                UnsafeMemoryAccessor memoryAccessor = MemoryAccessor.standardAccessor;
                com.google.protobuf.n internalExt3 = com.google.protobuf.l.b;
                ExtensionSchema extensionSchema3 = ExtensionSchemas.liteExtensionSchema;
                if (extensionSchema3 == null) {
                    RuntimeChecks.fail("Protobuf runtime is not correctly loaded.");
                    return null;
                }
                schema = com.google.protobuf.j.C(messageInfo, structuralFactory, memoryAccessor, internalExt3, extensionSchema3, MapSchemas.standardSchema);
            } else {
                // With neither bit set, no extension schema is passed and com.google.protobuf.l.c
                // is used.
                schema = com.google.protobuf.j.C(messageInfo, StructuralFactories.standardFactory, MemoryAccessor.standardAccessor, com.google.protobuf.l.c, null, MapSchemas.standardSchema);
            }
            // If another thread stored a schema first, that one is returned and the schema built
            // here is discarded.
            MessageSchema existingSchema = (MessageSchema) cache.putIfAbsent(messageType, schema);
            return existingSchema != null ? existingSchema : schema;
        }
        return cachedSchema;
    }
}
