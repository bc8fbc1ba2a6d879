package appeng.client.render;

import net.minecraft.client.gui.FontRenderer;
import net.minecraft.client.renderer.texture.TextureManager;
import net.minecraft.item.ItemStack;

/**
 * Test fixture for the AE2 target: draws its own count when the count is non-zero and no text is
 * passed.
 */
public class AppEngRenderItem
{
	public long storedCount;
	public boolean countDrawn;
	
	public void renderItemOverlayIntoGUI(FontRenderer font, TextureManager textures, ItemStack stack, int x, int y, String text)
	{
		long count = storedCount;
		if (count != 0 && text == null)
			countDrawn = true;
	}
}
