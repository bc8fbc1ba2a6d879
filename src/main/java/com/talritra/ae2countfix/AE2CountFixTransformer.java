/*
 * Rewrites the item overlay method of two renderer classes so that a nonzero count above 99 with a
 * non-null string argument takes the same jump as a zero count. transform matches the class by
 * name, parses it into a tree, finds the method by name and exact descriptor, and passes it to one
 * of two patchers. It writes new bytes only when a patcher reports a change. The appeng patcher
 * inlines the test as bytecode and strips every frame. The WCT patcher inserts a call to
 * shouldSuppressWirelessCount. Both patchers return false once their guard is present, and any
 * error keeps the original bytes.
 */
package com.talritra.ae2countfix;

import java.util.ListIterator;

import net.minecraft.launchwrapper.IClassTransformer;

import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.tree.AbstractInsnNode;
import org.objectweb.asm.tree.ClassNode;
import org.objectweb.asm.tree.FrameNode;
import org.objectweb.asm.tree.InsnList;
import org.objectweb.asm.tree.InsnNode;
import org.objectweb.asm.tree.JumpInsnNode;
import org.objectweb.asm.tree.LabelNode;
import org.objectweb.asm.tree.LdcInsnNode;
import org.objectweb.asm.tree.MethodInsnNode;
import org.objectweb.asm.tree.MethodNode;
import org.objectweb.asm.tree.VarInsnNode;

public final class AE2CountFixTransformer implements IClassTransformer
{
	/**
	 * Each entry is compared against both the raw and the transformed class name.
	 */
	private static final String[] TARGETS = {
			"appeng.client.render.AppEngRenderItem",
			"net.p455w0rd.wirelesscraftingterminal.client.me.WCTRenderItem"
	};
	
	/**
	 * Uses the slash-separated form because it is compared with ClassNode.name.
	 */
	private static final String WCT_TARGET_INTERNAL = "net/p455w0rd/wirelesscraftingterminal/client/me/WCTRenderItem";
	/**
	 * In an instance method with these parameters, slot 0 is this, slots 1 to 5 are FontRenderer,
	 * TextureManager, ItemStack and the two ints, so the String sits in slot 6, which both
	 * patchers load.
	 */
	private static final String OVERLAY_DESC = "(Lnet/minecraft/client/gui/FontRenderer;Lnet/minecraft/client/renderer/texture/TextureManager;Lnet/minecraft/item/ItemStack;IILjava/lang/String;)V";
	
	@Override
	public byte[] transform(String name, String transformedName, byte[] basicClass)
	{
		// A null array means there is no class to patch, so it is passed through untouched.
		if (basicClass == null || !isTarget(name, transformedName))
			return basicClass;
		
		try
		{
			ClassReader reader = new ClassReader(basicClass);
			ClassNode classNode = new ClassNode(Opcodes.ASM5);
			// Flags 0 keep frames and debug nodes, so the WCT patch can leave its frames as they
			// are.
			reader.accept(classNode, 0);
			
			boolean patched = false;
			boolean isWct = WCT_TARGET_INTERNAL.equals(classNode.name);
			
			// Apart from the WCT target, only Java 6 or older classes are patched.
			if (!isWct && classNode.version > Opcodes.V1_6)
				return basicClass;
			
			for (MethodNode method : classNode.methods)
			{
				if ((method.name.equals("func_94148_a") || method.name.equals("renderItemOverlayIntoGUI"))
						&& OVERLAY_DESC.equals(method.desc))
				{
					// Only the first method matching both name and descriptor is patched.
					patched = isWct ? patchWirelessCountCondition(method) : patchCountCondition(method);
					break;
				}
			}
			
			if (!patched)
				return basicClass;
			
			// COMPUTE_MAXS is needed because the inserted LLOAD plus a long constant raise the
			// operand stack by four slots. Passing the reader lets the writer reuse the original
			// constant pool.
			ClassWriter writer = new ClassWriter(reader, ClassWriter.COMPUTE_MAXS);
			classNode.accept(writer);
			return writer.toByteArray();
		}
		catch (Throwable ex)
		{
			// Catching Throwable means a failed patch leaves the class loading unpatched instead
			// of failing its load.
			System.err.println("[AE2 Count Fix] Could not patch " + name + ": " + ex);
			return basicClass;
		}
	}
	
	private static boolean isTarget(String name, String transformedName)
	{
		for (String target : TARGETS)
		{
			if (target.equals(name) || target.equals(transformedName))
				return true;
		}
		return false;
	}
	
	private static boolean patchCountCondition(MethodNode method)
	{
		for (AbstractInsnNode insn = method.instructions.getFirst(); insn != null; insn = insn.getNext())
		{
			// The site sought is LLOAD n, LCONST_0, LCMP, IFEQ, that is, a test of whether the
			// count long is zero.
			if (insn.getOpcode() != Opcodes.LCMP)
				continue;
			
			AbstractInsnNode prevOp = previousOpcode(insn);
			AbstractInsnNode prevPrevOp = previousOpcode(prevOp);
			AbstractInsnNode nextOp = nextOpcode(insn);
			
			if (!isInsn(prevOp, Opcodes.LCONST_0) ||
					!(prevPrevOp instanceof VarInsnNode) ||
					prevPrevOp.getOpcode() != Opcodes.LLOAD ||
					!(nextOp instanceof JumpInsnNode) ||
					nextOp.getOpcode() != Opcodes.IFEQ)
				continue;
			
			// The local holding the count is remembered so the guard can reload it.
			int varIndex = ((VarInsnNode)prevPrevOp).var;
			JumpInsnNode branch = (JumpInsnNode)nextOp;
			
			// Looks six real instructions past the IFEQ to detect an old check or an earlier
			// guard. At the end of the method nextOpcode yields null, which the checks treat as a
			// non-match.
			AbstractInsnNode step1 = nextOpcode(branch);
			AbstractInsnNode step2 = nextOpcode(step1);
			AbstractInsnNode step3 = nextOpcode(step2);
			AbstractInsnNode step4 = nextOpcode(step3);
			AbstractInsnNode step5 = nextOpcode(step4);
			AbstractInsnNode step6 = nextOpcode(step5);
			
			// Drop an existing "string != null" jump to the same label; the guard below replaces it.
			if (isVar(step1, Opcodes.ALOAD, 6) &&
					step2 instanceof JumpInsnNode &&
					step2.getOpcode() == Opcodes.IFNONNULL &&
					((JumpInsnNode)step2).label == branch.label)
			{
				method.instructions.remove(step1);
				method.instructions.remove(step2);
				
				// Re-read the following instructions after the removal.
				step1 = nextOpcode(branch);
				step2 = nextOpcode(step1);
				step3 = nextOpcode(step2);
				step4 = nextOpcode(step3);
				step5 = nextOpcode(step4);
				step6 = nextOpcode(step5);
			}
			
			// Guard already present: nothing to do.
			if (isVar(step1, Opcodes.LLOAD, varIndex) &&
					step2 instanceof LdcInsnNode &&
					Long.valueOf(99L).equals(((LdcInsnNode)step2).cst) &&
					step3 != null &&
					step3.getOpcode() == Opcodes.LCMP &&
					step4 instanceof JumpInsnNode &&
					step4.getOpcode() == Opcodes.IFLE &&
					isVar(step5, Opcodes.ALOAD, 6) &&
					step6 instanceof JumpInsnNode &&
					step6.getOpcode() == Opcodes.IFNONNULL &&
					((JumpInsnNode)step6).label == branch.label)
				return false;
			
			// Only take the branch for a non-null string when the count is above 99.
			LabelNode endLabel = new LabelNode();
			InsnList insns = new InsnList();
			
			insns.add(new VarInsnNode(Opcodes.LLOAD, varIndex));
			insns.add(new LdcInsnNode(99L));
			insns.add(new InsnNode(Opcodes.LCMP));
			insns.add(new JumpInsnNode(Opcodes.IFLE, endLabel));
			insns.add(new VarInsnNode(Opcodes.ALOAD, 6));
			insns.add(new JumpInsnNode(Opcodes.IFNONNULL, branch.label));
			insns.add(endLabel);
			
			// Inserted directly after the IFEQ, so the guard runs only when the count is nonzero.
			method.instructions.insert(branch, insns);
			
			// Old frames no longer match the changed code, so they are removed.
			ListIterator<?> it = method.instructions.iterator();
			while (it.hasNext())
			{
				if (it.next() instanceof FrameNode)
					it.remove();
			}
			
			// Only the first matching site in the method is changed.
			return true;
		}
		
		return false;
	}
	
	private static boolean patchWirelessCountCondition(MethodNode method)
	{
		for (AbstractInsnNode insn = method.instructions.getFirst(); insn != null; insn = insn.getNext())
		{
			if (insn.getOpcode() != Opcodes.LCMP)
				continue;
			
			AbstractInsnNode prevOp = previousOpcode(insn);
			AbstractInsnNode prevPrevOp = previousOpcode(prevOp);
			AbstractInsnNode nextOp = nextOpcode(insn);
			
			if (!isInsn(prevOp, Opcodes.LCONST_0) ||
					!(prevPrevOp instanceof VarInsnNode) ||
					prevPrevOp.getOpcode() != Opcodes.LLOAD ||
					!(nextOp instanceof JumpInsnNode) ||
					nextOp.getOpcode() != Opcodes.IFEQ)
				continue;
			
			int varIndex = ((VarInsnNode)prevPrevOp).var;
			JumpInsnNode branch = (JumpInsnNode)nextOp;
			
			// Four lookahead instructions are enough to recognise an earlier inserted call and its
			// IFNE.
			AbstractInsnNode step1 = nextOpcode(branch);
			AbstractInsnNode step2 = nextOpcode(step1);
			AbstractInsnNode step3 = nextOpcode(step2);
			AbstractInsnNode step4 = nextOpcode(step3);
			
			// Guard already present: nothing to do.
			if (isVar(step1, Opcodes.LLOAD, varIndex) &&
					isVar(step2, Opcodes.ALOAD, 6) &&
					step3 instanceof MethodInsnNode &&
					step3.getOpcode() == Opcodes.INVOKESTATIC &&
					((MethodInsnNode)step3).owner.equals("com/talritra/ae2countfix/AE2CountFixTransformer") &&
					((MethodInsnNode)step3).name.equals("shouldSuppressWirelessCount") &&
					step4 instanceof JumpInsnNode &&
					step4.getOpcode() == Opcodes.IFNE &&
					((JumpInsnNode)step4).label == branch.label)
				return false;
			
			// Take the branch whenever shouldSuppressWirelessCount returns true.
			InsnList insns = new InsnList();
			// Pushes the long and then the String, in the order the descriptor
			// (JLjava/lang/String;)Z expects.
			insns.add(new VarInsnNode(Opcodes.LLOAD, varIndex));
			insns.add(new VarInsnNode(Opcodes.ALOAD, 6));
			insns.add(new MethodInsnNode(Opcodes.INVOKESTATIC,
					"com/talritra/ae2countfix/AE2CountFixTransformer",
					"shouldSuppressWirelessCount",
					"(JLjava/lang/String;)Z",
					false));
			insns.add(new JumpInsnNode(Opcodes.IFNE, branch.label));
			
			// Adds no new jump target, and the stack is empty again at the existing label, so the
			// frames already there stay valid.
			method.instructions.insert(branch, insns);
			return true;
		}
		
		return false;
	}
	
	/**
	 * Public and static because the rewritten renderer calls it from another package. Example: 100
	 * with a non-null string gives true, 99 gives false.
	 */
	public static boolean shouldSuppressWirelessCount(long storedCount, String formattedCount)
	{
		return storedCount > 99L && formattedCount != null;
	}
	
	/**
	 * Skips labels, line numbers and frames, whose opcode is -1, so matching sees only real
	 * instructions.
	 */
	private static AbstractInsnNode previousOpcode(AbstractInsnNode node)
	{
		if (node == null)
			return null;
		
		AbstractInsnNode out = node.getPrevious();
		while (out != null && out.getOpcode() < 0)
			out = out.getPrevious();
		return out;
	}
	
	/**
	 * Mirrors previousOpcode in the forward direction, and both return null for a null input or
	 * when the list runs out.
	 */
	private static AbstractInsnNode nextOpcode(AbstractInsnNode node)
	{
		if (node == null)
			return null;
		
		AbstractInsnNode out = node.getNext();
		while (out != null && out.getOpcode() < 0)
			out = out.getNext();
		return out;
	}
	
	private static boolean isInsn(AbstractInsnNode node, int opcode)
	{
		return node != null && node.getOpcode() == opcode;
	}
	
	private static boolean isVar(AbstractInsnNode node, int opcode, int varIndex)
	{
		return node instanceof VarInsnNode &&
				node.getOpcode() == opcode &&
				((VarInsnNode)node).var == varIndex;
	}
}
