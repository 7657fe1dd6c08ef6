/*
 * Declares the Forge mod tetra_data_kubejs and the shared logger its classes write warnings to.
 */
package com.hp.tetra_data_kubejs;

import net.minecraftforge.fml.common.Mod;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 模组入口。
 */
@Mod("tetra_data_kubejs")
public class TetraDataKubejs {
    public static final Logger LOGGER = LoggerFactory.getLogger("tetra_data_kubejs");
}
