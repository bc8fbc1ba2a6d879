/*
 * Stand-in for Forge 1.7.10's IFMLLoadingPlugin, which no registry serves: the five methods the
 * loader calls on a coremod's plugin.
 */
package cpw.mods.fml.relauncher;

import java.util.Map;

/**
 * The class that a coremod jar's FMLCorePlugin manifest entry names.
 */
public interface IFMLLoadingPlugin
{
	/**
	 * Class names of the transformers to register.
	 */
	String[] getASMTransformerClass();
	
	String getModContainerClass();
	
	String getSetupClass();
	
	void injectData(Map<String, Object> data);
	
	String getAccessTransformerClass();
}
