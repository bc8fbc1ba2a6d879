/*
 * Stand-in for LaunchWrapper's IClassTransformer, which no registry serves: the one method the
 * mod implements.
 */
package net.minecraft.launchwrapper;

/**
 * Rewrites a class's bytes before the class is defined. Returns the bytes to define.
 */
public interface IClassTransformer
{
	byte[] transform(String name, String transformedName, byte[] basicClass);
}
