/*
 * Tells the coremod loader which transformer to register: getASMTransformerClass returns that one
 * class name, and the other four hooks return null or do nothing.
 */
package com.talritra.ae2countfix;

import java.util.Map;

import cpw.mods.fml.relauncher.IFMLLoadingPlugin;

/**
 * Named by the jar manifest's FMLCorePlugin entry, so the loader registers AE2CountFixTransformer.
 */
public final class AE2CountFixLoadingPlugin implements IFMLLoadingPlugin
{
	@Override
	public String[] getASMTransformerClass()
	{
		// Given as a name, so the loader creates the transformer itself by reflection.
		return new String[] { "com.talritra.ae2countfix.AE2CountFixTransformer" };
	}
	
	@Override
	public String getModContainerClass()
	{
		return null;
	}
	
	@Override
	public String getSetupClass()
	{
		return null;
	}
	
	@Override
	public void injectData(Map<String, Object> data)
	{
	}
	
	@Override
	public String getAccessTransformerClass()
	{
		return null;
	}
}
