/*
 * Stand-in for Forge 1.7.10's @Mod annotation, which no registry serves: the members the mod sets.
 */
package cpw.mods.fml.common;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks the class that the loader lists as a mod.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface Mod
{
	String modid();
	
	String name();
	
	String version();
	
	String acceptedMinecraftVersions();
	
	boolean clientSideOnly();
	
	String dependencies();
}
