// Stand-in for the Mixin transformer. Instead of rewriting bytecode it reads each mixin config (package, mixins,
// client) and the stand-in host classes call in at their injection points: @Inject handlers run at HEAD or RETURN
// with the target's arguments, the callback, then the captured locals; @Accessor interfaces are answered by a Proxy
// that reads the named field of the real object.
package org.spongepowered.asm.mixin;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.spongepowered.asm.mixin.gen.Accessor;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;
import org.spongepowered.asm.mixin.injection.callback.LocalCapture;

public final class Mixins {
    private static final Set<String> CONFIGS = new HashSet<>();
    private static final Map<Class<?>, List<Class<?>>> ACCESSORS = new HashMap<>();
    private static final Map<String, List<Method>> INJECTIONS = new HashMap<>();
    private static final Map<Class<?>, Object> HANDLER_INSTANCES = new HashMap<>();

    private Mixins() {
    }

    public static synchronized void addConfiguration(String config, ClassLoader loader, boolean client) {
        if (!CONFIGS.add(config)) {
            return;
        }
        JsonObject json;
        try (InputStream stream = loader.getResourceAsStream(config)) {
            if (stream == null) {
                throw new IllegalStateException("Mixin config " + config + " was not found");
            }
            json = JsonParser.parseReader(new InputStreamReader(stream, StandardCharsets.UTF_8)).getAsJsonObject();
        } catch (IOException exception) {
            throw new UncheckedIOException(exception);
        }
        List<String> names = new ArrayList<>();
        // Mixin also applies a config's "server" list on a dedicated server; this stub reads only
        // "mixins" and, for a client, "client".
        for (String side : client ? List.of("mixins", "client") : List.of("mixins")) {
            if (json.has(side)) {
                json.getAsJsonArray(side).forEach(name -> names.add(name.getAsString()));
            }
        }
        for (String name : names) {
            try {
                apply(Class.forName(json.get("package").getAsString() + "." + name, false, loader));
            } catch (ClassNotFoundException exception) {
                throw new IllegalStateException("Mixin " + name + " of " + config + " was not found", exception);
            }
        }
    }

    private static void apply(Class<?> mixin) {
        Mixin annotation = mixin.getAnnotation(Mixin.class);
        if (annotation == null) {
            throw new IllegalStateException(mixin.getName() + " is not annotated with @Mixin");
        }
        for (Class<?> target : annotation.value()) {
            if (mixin.isInterface()) {
                ACCESSORS.computeIfAbsent(target, ignored -> new ArrayList<>()).add(mixin);
            }
            for (Method handler : mixin.getDeclaredMethods()) {
                Inject inject = handler.getAnnotation(Inject.class);
                if (inject == null) {
                    continue;
                }
                for (String method : inject.method()) {
                    // Only bare method names match here; Mixin also accepts selectors with
                    // descriptors, which this check rejects.
                    if (Arrays.stream(target.getDeclaredMethods()).noneMatch(candidate -> candidate.getName().equals(method))) {
                        throw new IllegalStateException("@Inject " + handler.getName() + " targets " + method + ", which " + target.getName() + " does not have");
                    }
                    handler.setAccessible(true);
                    // Only the first @At is used, whereas Mixin injects at every listed point.
                    INJECTIONS.computeIfAbsent(key(target, method, inject.at()[0].value()), ignored -> new ArrayList<>()).add(handler);
                }
            }
        }
    }

    private static String key(Class<?> target, String method, String at) {
        return target.getName() + "#" + method + "@" + at;
    }

    public static <R> CallbackInfoReturnable<R> atHead(Class<?> target, String method, Object... args) {
        return inject(target, method, "HEAD", null, args, new Object[0]);
    }

    public static <R> R atReturn(Class<?> target, String method, R returnValue, Object[] args, Object... locals) {
        return inject(target, method, "RETURN", returnValue, args, locals).getReturnValue();
    }

    private static <R> CallbackInfoReturnable<R> inject(Class<?> target, String method, String at, R returnValue, Object[] args, Object[] locals) {
        List<Method> handlers;
        synchronized (Mixins.class) {
            handlers = List.copyOf(INJECTIONS.getOrDefault(key(target, method, at), List.of()));
        }
        for (Method handler : handlers) {
            Inject inject = handler.getAnnotation(Inject.class);
            CallbackInfoReturnable<R> callback = new CallbackInfoReturnable<>(method, inject.cancellable(), returnValue);
            List<Object> handlerArgs = new ArrayList<>(Arrays.asList(args));
            handlerArgs.add(callback);
            // Every capture mode here passes locals and fails hard on a mismatch; Mixin's
            // CAPTURE_FAILSOFT skips the injection and PRINT only prints the locals.
            if (inject.locals() != LocalCapture.NO_CAPTURE) {
                handlerArgs.addAll(Arrays.asList(locals));
            }
            checkSignature(handler, handlerArgs);
            try {
                // Non-static handlers share one instance of the mixin class; Mixin merges them
                // into the target, so they run on the target object.
                handler.invoke(Modifier.isStatic(handler.getModifiers()) ? null : handlerInstance(handler.getDeclaringClass()), handlerArgs.toArray());
            } catch (IllegalAccessException exception) {
                throw new IllegalStateException(exception);
            } catch (InvocationTargetException exception) {
                throw exception.getCause() instanceof RuntimeException runtime ? runtime : new IllegalStateException(exception.getCause());
            }
            if (callback.isCancelled()) {
                return callback;
            }
        }
        return new CallbackInfoReturnable<>(method, false, returnValue);
    }

    // Like CAPTURE_FAILHARD: a handler whose parameters do not match what the target offers fails at once
    private static void checkSignature(Method handler, List<Object> handlerArgs) {
        Class<?>[] types = handler.getParameterTypes();
        boolean matches = types.length == handlerArgs.size();
        for (int i = 0; matches && i < types.length; i++) {
            matches = handlerArgs.get(i) == null || types[i].isInstance(handlerArgs.get(i));
        }
        if (!matches) {
            throw new IllegalStateException("Injection handler " + handler + " does not match its target's arguments and locals");
        }
    }

    private static synchronized Object handlerInstance(Class<?> mixin) {
        return HANDLER_INSTANCES.computeIfAbsent(mixin, type -> {
            try {
                var constructor = type.getDeclaredConstructor();
                constructor.setAccessible(true);
                return constructor.newInstance();
            } catch (ReflectiveOperationException exception) {
                throw new IllegalStateException(exception);
            }
        });
    }

    @SuppressWarnings("unchecked")
    public static <T> T withAccessors(Class<T> target, T instance) {
        List<Class<?>> accessors;
        synchronized (Mixins.class) {
            accessors = List.copyOf(ACCESSORS.getOrDefault(target, List.of()));
        }
        if (accessors.isEmpty()) {
            return instance;
        }
        List<Class<?>> interfaces = new ArrayList<>(accessors);
        interfaces.add(0, target);
        return (T) Proxy.newProxyInstance(accessors.get(0).getClassLoader(), interfaces.toArray(Class<?>[]::new), (proxy, method, args) -> {
            Accessor accessor = method.getAnnotation(Accessor.class);
            // Every @Accessor reads its field here, even one shaped as a setter, which Mixin turns
            // into a field write.
            if (accessor != null) {
                Field field = instance.getClass().getDeclaredField(accessor.value());
                field.setAccessible(true);
                return field.get(instance);
            }
            try {
                return method.invoke(instance, args);
            } catch (InvocationTargetException exception) {
                throw exception.getCause();
            }
        });
    }
}
