/*
 * Stand-in for LaunchWrapper and FML's coremod loading, which no registry serves. It does their
 * part for one coremod jar, no more: registers the transformers of the plugin that the manifest
 * names, lists the jar's @Mod classes, and runs a main class whose classes pass through the
 * transformers.
 */
package net.minecraft.launchwrapper;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.jar.Attributes;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.jar.Manifest;

import cpw.mods.fml.common.Mod;
import cpw.mods.fml.relauncher.IFMLLoadingPlugin;

/**
 * Arguments: the mod jar, a folder or jar of game classes, a main class and its arguments.
 */
public final class Launch
{
	public static void main(String[] args) throws Exception
	{
		if (args.length < 3)
		{
			System.err.println("Usage: Launch <mod jar> <game classes folder or jar> <main class> [arguments]");
			System.exit(2);
		}
		
		File modFile = new File(args[0]);
		ClassLoader modLoader = new URLClassLoader(new URL[] { modFile.toURI().toURL() }, Launch.class.getClassLoader());
		final List<IClassTransformer> transformers = new ArrayList<IClassTransformer>();
		
		try (JarFile modJar = new JarFile(modFile))
		{
			Manifest manifest = modJar.getManifest();
			Attributes attributes = manifest == null ? new Attributes() : manifest.getMainAttributes();
			
			String pluginName = attributes.getValue("FMLCorePlugin");
			if (pluginName != null)
			{
				IFMLLoadingPlugin plugin = (IFMLLoadingPlugin)Class.forName(pluginName, true, modLoader).newInstance();
				HashMap<String, Object> data = new HashMap<String, Object>();
				data.put("coremodLocation", modFile);
				plugin.injectData(data);
				
				for (String name : plugin.getASMTransformerClass())
				{
					transformers.add((IClassTransformer)Class.forName(name, true, modLoader).newInstance());
					System.out.println("Registered transformer " + name);
				}
			}
			
			if (Boolean.parseBoolean(attributes.getValue("FMLCorePluginContainsFMLMod")))
			{
				for (Enumeration<JarEntry> entries = modJar.entries(); entries.hasMoreElements();)
				{
					String entry = entries.nextElement().getName();
					if (!entry.endsWith(".class"))
						continue;
					
					String className = entry.substring(0, entry.length() - 6).replace('/', '.');
					Mod mod = Class.forName(className, false, modLoader).getAnnotation(Mod.class);
					if (mod != null)
						System.out.println("Found mod " + mod.modid() + " (" + className + "): name " + mod.name() +
								", version " + mod.version() + ", Minecraft " + mod.acceptedMinecraftVersions() +
								", client side only " + mod.clientSideOnly() + ", dependencies " + mod.dependencies());
				}
			}
		}
		
		// Game classes are read here and pass through every transformer before they are defined.
		ClassLoader gameLoader = new URLClassLoader(new URL[] { new File(args[1]).toURI().toURL() }, modLoader)
		{
			@Override
			protected Class<?> findClass(String name) throws ClassNotFoundException
			{
				URL url = findResource(name.replace('.', '/') + ".class");
				if (url == null)
					throw new ClassNotFoundException(name);
				
				byte[] bytes;
				try (InputStream in = url.openStream())
				{
					ByteArrayOutputStream out = new ByteArrayOutputStream();
					byte[] buffer = new byte[8192];
					for (int n; (n = in.read(buffer)) > 0;)
						out.write(buffer, 0, n);
					bytes = out.toByteArray();
				}
				catch (IOException ex)
				{
					throw new ClassNotFoundException(name, ex);
				}
				
				for (IClassTransformer transformer : transformers)
					bytes = transformer.transform(name, name, bytes);
				return defineClass(name, bytes, 0, bytes.length);
			}
		};
		
		Class.forName(args[2], true, gameLoader).getMethod("main", String[].class)
				.invoke(null, (Object)Arrays.copyOfRange(args, 3, args.length));
	}
}
