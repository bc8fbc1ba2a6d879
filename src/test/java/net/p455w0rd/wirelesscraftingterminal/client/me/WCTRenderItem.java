package net.p455w0rd.wirelesscraftingterminal.client.me;

import net.minecraft.client.gui.FontRenderer;
import net.minecraft.client.renderer.texture.TextureManager;
import net.minecraft.item.ItemStack;

/**
 * Test fixture for the WCT target: draws its own count whenever the count is non-zero.
 */
public class WCTRenderItem
{
	public long storedCount;
	public boolean countDrawn;
	
	public void func_94148_a(FontRenderer font, TextureManager textures, ItemStack stack, int x, int y, String text)
	{
		long count = storedCount;
		if (count != 0)
			countDrawn = true;
	}
}
