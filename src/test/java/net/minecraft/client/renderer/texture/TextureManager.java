package net.minecraft.client.renderer.texture;

/**
 * Test fixture: an empty class for the overlay method's descriptor.
 */
public class TextureManager
{
}
