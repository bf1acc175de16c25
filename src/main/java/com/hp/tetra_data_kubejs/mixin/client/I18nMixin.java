/*
 * Lets script-defined translations take over client I18n lookups. Both exists and get ask
 * TetraClientTranslationHelper first and fall through to the normal lookup only when it has no
 * answer.
 */
package com.hp.tetra_data_kubejs.mixin.client;

import com.hp.tetra_data_kubejs.client.TetraClientTranslationHelper;

import net.minecraft.client.resources.language.I18n;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(I18n.class)
public class I18nMixin {
	@Inject(method = "exists", at = @At("HEAD"), cancellable = true)
	private static void tetraDataKubejs$checkScriptTranslation(String key, CallbackInfoReturnable<Boolean> cir) {
		if (TetraClientTranslationHelper.hasCustomTranslation(key)) {
			cir.setReturnValue(true);
		}
	}

	@Inject(method = "get", at = @At("HEAD"), cancellable = true)
	private static void tetraDataKubejs$resolveScriptTranslation(String key, Object[] args, CallbackInfoReturnable<String> cir) {
		// A null result means there is no custom translation, so get continues as usual. Otherwise
		// the helper's text is returned and the normal lookup is skipped.
		String translated = TetraClientTranslationHelper.translate(key, args);
		if (translated != null) {
			cir.setReturnValue(translated);
		}
	}
}
