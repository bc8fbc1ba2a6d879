package net.minecraft.item;

/**
 * Test fixture: an empty class for the overlay method's descriptor.
 */
public class ItemStack
{
}
