// Stand-in support (firebase-auth, -firestore, -database, -storage, -config and -functions are not served here): main-looper executor, bean mapping and reset shared by the com.google.firebase stand-ins.
package com.google.firebase;

import android.os.Handler;
import android.os.Looper;

import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executor;

/**
 * Stand-in support (not part of the Firebase SDK): the main-thread executor on which the
 * in-process backend stand-ins (Firestore, Realtime Database, Storage, Auth) deliver their
 * listener callbacks, as Firebase does, and the value/bean mapping they share.
 */
public final class StandIn {
    private StandIn() {}

    private static volatile Handler mainHandler;

    /** Executor that runs on the main looper (the default callback thread of Firebase). */
    public static final Executor MAIN = command -> {
        Handler h = mainHandler;
        if (h == null || h.getLooper() != Looper.getMainLooper()) {
            synchronized (StandIn.class) {
                h = mainHandler = new Handler(Looper.getMainLooper());
            }
        }
        h.post(command);
    };

    /** Resets every in-process backend stand-in: data, users, files, listeners. */
    public static void resetAll() {
        for (String cls : new String[]{
                "com.google.firebase.FirebaseApp",
                "com.google.firebase.firestore.FirebaseFirestore",
                "com.google.firebase.database.FirebaseDatabase",
                "com.google.firebase.storage.FirebaseStorage",
                "com.google.firebase.auth.FirebaseAuth",
                "com.google.firebase.remoteconfig.FirebaseRemoteConfig",
                "com.google.firebase.messaging.FirebaseMessaging",
                "com.google.android.gms.auth.api.signin.GoogleSignIn"}) {
            try {
                Class.forName(cls).getMethod("resetStandIn").invoke(null);
            } catch (ReflectiveOperationException ignored) {
                // that stand-in is not on the class path
            }
        }
        mainHandler = null;
    }

    // ---------------------------------------------------------------- bean mapping

    /** Converts a value given by the app (map, list, bean, boxed number) to the stored form. */
    public static Object toPlain(Object v) {
        if (v == null) return null;
        if (v instanceof Integer || v instanceof Long || v instanceof Short || v instanceof Byte)
            return ((Number) v).longValue();
        if (v instanceof Float || v instanceof Double) return ((Number) v).doubleValue();
        if (v instanceof String || v instanceof Boolean) return v;
        // A Character becomes a one-letter String here, whereas Firestore's mapper throws for
        // Character values.
        if (v instanceof Character) return String.valueOf(v);
        if (v instanceof Enum) return ((Enum<?>) v).name();
        if (v instanceof Map) {
            Map<String, Object> out = new LinkedHashMap<>();
            for (Map.Entry<?, ?> e : ((Map<?, ?>) v).entrySet())
                out.put(String.valueOf(e.getKey()), toPlain(e.getValue()));
            return out;
        }
        if (v instanceof Collection) {
            List<Object> out = new ArrayList<>();
            for (Object o : (Collection<?>) v) out.add(toPlain(o));
            return out;
        }
        // Arrays other than byte[] become lists here, whereas Firestore's mapper throws for arrays
        // and asks for Lists.
        if (v.getClass().isArray() && !(v instanceof byte[])) {
            List<Object> out = new ArrayList<>();
            for (int i = 0; i < Array.getLength(v); i++) out.add(toPlain(Array.get(v, i)));
            return out;
        }
        if (isLeaf(v)) return v;
        return beanToMap(v);
    }

    /** Types kept as they are by the backends (Timestamp, Date, references, field values...). */
    private static boolean isLeaf(Object v) {
        String n = v.getClass().getName();
        return v instanceof Date || v instanceof byte[] || n.startsWith("com.google.firebase.")
                || n.startsWith("java.") || n.startsWith("android.");
    }

    public static Map<String, Object> beanToMap(Object bean) {
        Map<String, Object> out = new LinkedHashMap<>();
        for (Class<?> c = bean.getClass(); c != null && c != Object.class; c = c.getSuperclass()) {
            for (Field f : c.getDeclaredFields()) {
                int m = f.getModifiers();
                if (Modifier.isPublic(m) && !Modifier.isStatic(m) && !Modifier.isTransient(m) && !out.containsKey(f.getName())) {
                    try { out.put(f.getName(), toPlain(f.get(bean))); } catch (IllegalAccessException ignored) { }
                }
            }
        }
        for (Method me : bean.getClass().getMethods()) {
            if (me.getParameterCount() != 0 || Modifier.isStatic(me.getModifiers()) || me.getDeclaringClass() == Object.class) continue;
            String name = me.getName();
            String prop = null;
            if (name.startsWith("get") && name.length() > 3) prop = name.substring(3);
            else if (name.startsWith("is") && name.length() > 2 && (me.getReturnType() == boolean.class || me.getReturnType() == Boolean.class)) prop = name.substring(2);
            if (prop == null) continue;
            prop = Character.toLowerCase(prop.charAt(0)) + prop.substring(1);
            if (out.containsKey(prop)) continue;
            try { out.put(prop, toPlain(me.invoke(bean))); } catch (Exception ignored) { }
        }
        return out;
    }

    /** Reads a stored value as the requested type (bean, boxed primitive, String, map, list). */
    @SuppressWarnings("unchecked")
    public static <T> T convert(Object v, Type type) {
        Class<?> raw = type instanceof Class ? (Class<?>) type
                : type instanceof ParameterizedType ? (Class<?>) ((ParameterizedType) type).getRawType() : Object.class;
        if (v == null) {
            if (raw.isPrimitive()) return (T) convert(0L, raw);
            return null;
        }
        if (raw == Object.class || raw.isInstance(v) && !(v instanceof Map) && !(v instanceof List)) return (T) v;
        if (raw == Date.class && v instanceof Timestamp) return (T) ((Timestamp) v).toDate();
        if (raw == Timestamp.class && v instanceof Date) return (T) new Timestamp((Date) v);
        if (v instanceof Number) {
            Number n = (Number) v;
            // Numbers are narrowed here with no range check, so a long of 3000000000 gives the int
            // -1294967296; Firestore's mapper throws when a value is outside the target type's
            // range.
            if (raw == int.class || raw == Integer.class) return (T) Integer.valueOf(n.intValue());
            if (raw == long.class || raw == Long.class) return (T) Long.valueOf(n.longValue());
            if (raw == double.class || raw == Double.class) return (T) Double.valueOf(n.doubleValue());
            if (raw == float.class || raw == Float.class) return (T) Float.valueOf(n.floatValue());
            if (raw == short.class || raw == Short.class) return (T) Short.valueOf(n.shortValue());
            if (raw == byte.class || raw == Byte.class) return (T) Byte.valueOf(n.byteValue());
            // A number read as a String gives its text here, whereas Firestore's mapper throws.
            if (raw == String.class) return (T) String.valueOf(v);
        }
        // Here any value is returned unchecked when a boolean is asked for, and any value becomes
        // its text when a String is asked for; Firestore's mapper throws on such type mismatches.
        if (raw == boolean.class || raw == Boolean.class) return (T) v;
        if (raw == String.class) return (T) String.valueOf(v);
        if (raw.isEnum() && v instanceof String) return (T) Enum.valueOf((Class<Enum>) raw, (String) v);
        if (Map.class.isAssignableFrom(raw) && v instanceof Map) {
            Type vt = type instanceof ParameterizedType ? ((ParameterizedType) type).getActualTypeArguments()[1] : Object.class;
            Map<String, Object> out = new HashMap<>();
            for (Map.Entry<String, Object> e : ((Map<String, Object>) v).entrySet()) out.put(e.getKey(), convert(e.getValue(), vt));
            return (T) out;
        }
        if (Collection.class.isAssignableFrom(raw) && v instanceof Collection) {
            Type et = type instanceof ParameterizedType ? ((ParameterizedType) type).getActualTypeArguments()[0] : Object.class;
            List<Object> out = new ArrayList<>();
            for (Object o : (Collection<?>) v) out.add(convert(o, et));
            return (T) out;
        }
        if (v instanceof Map) return (T) mapToBean((Map<String, Object>) v, raw);
        throw new RuntimeException("Could not convert " + v.getClass().getSimpleName() + " to " + raw.getName());
    }

    public static <T> T mapToBean(Map<String, Object> map, Class<T> cls) {
        try {
            java.lang.reflect.Constructor<T> ctor = cls.getDeclaredConstructor();
            ctor.setAccessible(true);
            T bean = ctor.newInstance();
            for (Map.Entry<String, Object> e : map.entrySet()) {
                String prop = e.getKey();
                String setter = "set" + Character.toUpperCase(prop.charAt(0)) + prop.substring(1);
                boolean done = false;
                for (Method me : cls.getMethods()) {
                    if (me.getName().equals(setter) && me.getParameterCount() == 1) {
                        me.invoke(bean, (Object) convert(e.getValue(), me.getGenericParameterTypes()[0]));
                        done = true;
                        break;
                    }
                }
                if (done) continue;
                try {
                    Field f = cls.getField(prop);
                    if (!Modifier.isStatic(f.getModifiers())) f.set(bean, convert(e.getValue(), f.getGenericType()));
                } catch (NoSuchFieldException ignored) {
                    // no such property on the class: ignored, as Firebase does (with a warning)
                }
            }
            return bean;
        } catch (ReflectiveOperationException ex) {
            throw new RuntimeException("Could not deserialize object. Class " + cls.getName()
                    + " does not define a no-argument constructor or a property cannot be set", ex);
        }
    }

    /** Deep copy of stored maps and lists, so that callers never alter the backend's data. */
    @SuppressWarnings("unchecked")
    public static Object deepCopy(Object v) {
        if (v instanceof Map) {
            Map<String, Object> out = new LinkedHashMap<>();
            for (Map.Entry<String, Object> e : ((Map<String, Object>) v).entrySet()) out.put(e.getKey(), deepCopy(e.getValue()));
            return out;
        }
        if (v instanceof List) {
            List<Object> out = new ArrayList<>();
            for (Object o : (List<Object>) v) out.add(deepCopy(o));
            return out;
        }
        return v;
    }
}
