/*
 * Tests the transformer on compiled fixture classes. Each fixture is read at a chosen class
 * version, transformed, and defined in a fresh loader so the JVM verifies it; its overlay method
 * is then called by reflection. For both targets, the patched method must skip its own count for a
 * stored 100 with text passed, yet draw it for 99 or with no text. Inputs it must leave alone come
 * back as the very same array: other classes, already patched bytes, the AE2 target at Java 7, a
 * target without the method and unreadable bytes. Null gives null.
 */
package com.talritra.ae2countfix;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.lang.reflect.Method;

import org.junit.Test;
import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.Opcodes;

public class AE2CountFixTransformerTest
{
	static final String AE2_TARGET = "appeng.client.render.AppEngRenderItem";
	static final String WCT_TARGET = "net.p455w0rd.wirelesscraftingterminal.client.me.WCTRenderItem";
	
	private final AE2CountFixTransformer transformer = new AE2CountFixTransformer();
	
	@Test
	public void ae2OverlaySkipsItsCountAbove99WhenATextIsPassed() throws Exception
	{
		Class<?> patched = define(AE2_TARGET, transformer.transform(AE2_TARGET, AE2_TARGET, classBytes(AE2_TARGET, Opcodes.V1_6)));
		
		assertFalse(drawsCount(patched, 100, "100"));
		assertTrue(drawsCount(patched, 99, "99"));
		assertTrue(drawsCount(patched, 100, null));
		// A count of 0 already fails the fixture's own non-zero check, so it stays undrawn.
		assertFalse(drawsCount(patched, 0, null));
	}
	
	@Test
	public void wctOverlayAsksShouldSuppressWirelessCount() throws Exception
	{
		byte[] patchedBytes = transformer.transform(WCT_TARGET, WCT_TARGET, classBytes(WCT_TARGET, Opcodes.V1_8));
		Class<?> patched = define(WCT_TARGET, patchedBytes);
		
		assertFalse(drawsCount(patched, 100, "100"));
		assertTrue(drawsCount(patched, 99, "99"));
		// The WCT fixture draws any non-zero count, so with no text even 500 is still drawn.
		assertTrue(drawsCount(patched, 500, null));
		// Transforming patched bytes again returns them as given, so the patch is not applied a
		// second time.
		assertSame(patchedBytes, transformer.transform(WCT_TARGET, WCT_TARGET, patchedBytes));
	}
	
	@Test
	public void classesItMustNotPatchComeBackUnchanged() throws Exception
	{
		String otherName = "net.minecraft.item.ItemStack";
		byte[] other = classBytes(otherName, Opcodes.V1_6);
		assertSame(other, transformer.transform(otherName, otherName, other));
		assertNull(transformer.transform(AE2_TARGET, AE2_TARGET, null));
		
		byte[] patched = transformer.transform(AE2_TARGET, AE2_TARGET, classBytes(AE2_TARGET, Opcodes.V1_6));
		assertSame(patched, transformer.transform(AE2_TARGET, AE2_TARGET, patched));
		
		byte[] java7 = classBytes(AE2_TARGET, Opcodes.V1_7);
		// Unlike the WCT target at Java 8, the AE2 target at Java 7 is left as given.
		assertSame(java7, transformer.transform(AE2_TARGET, AE2_TARGET, java7));
		
		// A target without the overlay method.
		assertSame(other, transformer.transform(AE2_TARGET, AE2_TARGET, other));
		
		byte[] unreadable = { 1, 2, 3 };
		assertSame(unreadable, transformer.transform(AE2_TARGET, AE2_TARGET, unreadable));
	}
	
	/**
	 * Reads a compiled test class and rewrites its class version, frames kept.
	 */
	static byte[] classBytes(String name, final int version) throws IOException
	{
		ClassWriter writer = new ClassWriter(0);
		// The dotted name becomes a resource path, e.g. appeng.client.render.AppEngRenderItem
		// becomes /appeng/client/render/AppEngRenderItem.class.
		new ClassReader(AE2CountFixTransformerTest.class.getResourceAsStream("/" + name.replace('.', '/') + ".class"))
				.accept(new ClassVisitor(Opcodes.ASM5, writer)
				{
					@Override
					public void visit(int oldVersion, int access, String className, String signature, String superName, String[] interfaces)
					{
						super.visit(version, access, className, signature, superName, interfaces);
					}
				}, 0);
		return writer.toByteArray();
	}
	
	/**
	 * Defines the bytes in a fresh class loader, so the JVM verifies them.
	 */
	static Class<?> define(final String name, final byte[] bytes) throws ClassNotFoundException
	{
		return new ClassLoader(AE2CountFixTransformerTest.class.getClassLoader())
		{
			{
				// The class is defined at construction, so loadClass finds it already loaded here
				// and does not fall back to the parent's unpatched fixture.
				defineClass(name, bytes, 0, bytes.length);
			}
		}.loadClass(name);
	}
	
	/**
	 * Calls the fixture's overlay method with a stored count and a text, and tells whether it drew
	 * its own count.
	 */
	static boolean drawsCount(Class<?> type, long count, String text) throws Exception
	{
		Object item = type.newInstance();
		type.getField("storedCount").setLong(item, count);
		// Each fixture declares just the overlay method, called with null font, textures and
		// stack, position 0, 0 and the given text.
		for (Method method : type.getDeclaredMethods())
			method.invoke(item, null, null, null, 0, 0, text);
		return type.getField("countDrawn").getBoolean(item);
	}
}
