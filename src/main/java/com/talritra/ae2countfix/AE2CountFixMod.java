/*
 * Declares a client-side-only Forge mod with no members of its own, loaded after ae2wct.
 */
package com.talritra.ae2countfix;

import cpw.mods.fml.common.Mod;

@Mod(
    modid = "ae2countfix",
    name = "AE2 Count Overlay Fix",
    version = "1.0.1",
    acceptedMinecraftVersions = "[1.7.10]",
    clientSideOnly = true,
    dependencies = "after:ae2wct"
)
public final class AE2CountFixMod
{
}
