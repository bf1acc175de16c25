// Stand-in for Minecraft's I18n. Mixin injections run first; the stand-in client loads no language files,
// so its own answer is the key itself (formatted with the arguments) and false.
package net.minecraft.client.resources.language;

import java.util.IllegalFormatException;

import org.spongepowered.asm.mixin.Mixins;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

public class I18n {
    private I18n() {
    }

    public static String get(String key, Object... args) {
        CallbackInfoReturnable<String> callback = Mixins.atHead(I18n.class, "get", key, args);
        if (callback.isCancelled()) {
            return callback.getReturnValue();
        }
        try {
            return String.format(key, args);
        } catch (IllegalFormatException exception) {
            return "Format error: " + key;
        }
    }

    public static boolean exists(String key) {
        CallbackInfoReturnable<Boolean> callback = Mixins.atHead(I18n.class, "exists", key);
        return callback.isCancelled() ? callback.getReturnValue() : false;
    }
}
