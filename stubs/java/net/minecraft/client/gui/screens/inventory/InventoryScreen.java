// Stand-in for the game's inventory screen (not the game's code).
package net.minecraft.client.gui.screens.inventory;

import net.minecraft.network.chat.Component;

public class InventoryScreen extends AbstractContainerScreen<Object> {
    public InventoryScreen() {
        super(Component.literal("Inventory"));
    }
}
