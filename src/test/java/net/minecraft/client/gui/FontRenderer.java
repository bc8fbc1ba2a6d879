package net.minecraft.client.gui;

/**
 * Test fixture: an empty class for the overlay method's descriptor.
 */
public class FontRenderer
{
}
