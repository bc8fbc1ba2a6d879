/*
 * Checks the plugin the way the loader uses it. The single name it returns is instantiated by
 * reflection and run over the AE2 fixture set to Java 6. The result must stop drawing its own
 * count for a stored 100 with text.
 */
package com.talritra.ae2countfix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import net.minecraft.launchwrapper.IClassTransformer;

import org.junit.Test;
import org.objectweb.asm.Opcodes;

public class AE2CountFixLoadingPluginTest
{
	@Test
	public void namedTransformerPatchesTheAe2Overlay() throws Exception
	{
		String[] names = new AE2CountFixLoadingPlugin().getASMTransformerClass();
		assertEquals(1, names.length);
		
		// Created by name, as the loader creates it.
		IClassTransformer transformer = (IClassTransformer)Class.forName(names[0]).newInstance();
		String target = AE2CountFixTransformerTest.AE2_TARGET;
		byte[] patched = transformer.transform(target, target, AE2CountFixTransformerTest.classBytes(target, Opcodes.V1_6));
		
		assertFalse(AE2CountFixTransformerTest.drawsCount(AE2CountFixTransformerTest.define(target, patched), 100, "100"));
	}
}
