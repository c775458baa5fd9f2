package com.example.mathiasfabric.client;

import net.minecraft.class_2561;
import net.minecraft.class_437;

/**
 * Live editor for the selected emitter. Until it is written, it is an empty screen.
 */
public final class ChimneySmokeLiveEditorScreen extends class_437 {
    public ChimneySmokeLiveEditorScreen() {
        super(class_2561.method_43470("Sintel Live Editor"));
    }
}
