/*
 * Declares the mod entry class, which holds the mod id and a shared logger.
 */
package com.hp.tetra_data_kubejs;

import com.mojang.logging.LogUtils;

import net.minecraftforge.fml.common.Mod;

import org.slf4j.Logger;

@Mod(TetraDataKubejs.MODID)
public class TetraDataKubejs {

    public static final String MODID = "tetra_data_kubejs";

    public static final Logger LOGGER = LogUtils.getLogger();

}
