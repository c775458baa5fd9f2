// Stand-in for Minecraft's PersistentStateManager (class_26): states are cached by id and saved as
// <data dir>/<id>.dat holding {data: ...} in the binary form of class_2487.
package net.minecraft;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;
import java.util.function.Function;
import java.util.function.Supplier;

public class class_26 {
    private final Map<String, class_18> loaded = new HashMap<>();
    private final Path directory;

    public class_26(Path directory) {
        this.directory = directory;
    }

    @SuppressWarnings("unchecked")
    public <T extends class_18> T method_17924(Function<class_2487, T> readFunction, Supplier<T> supplier, String id) {
        class_18 state = loaded.get(id);
        if (state == null) {
            Path file = directory.resolve(id + ".dat");
            if (Files.exists(file)) {
                // Files here are uncompressed and carry no DataVersion entry, while Minecraft
                // writes gzip-compressed NBT; a failed read also throws here instead of being
                // logged and replaced by a new state.
                try (DataInputStream in = new DataInputStream(Files.newInputStream(file))) {
                    state = readFunction.apply(class_2487.read(in).method_10562("data"));
                } catch (IOException e) {
                    throw new IllegalStateException("Could not read " + file, e);
                }
            } else {
                state = supplier.get();
            }
            loaded.put(id, state);
        }
        return (T) state;
    }

    public void method_125() {
        for (Map.Entry<String, class_18> entry : loaded.entrySet()) {
            if (!entry.getValue().method_79()) continue;
            class_2487 root = new class_2487();
            root.method_10566("data", entry.getValue().method_75(new class_2487()));
            try {
                Files.createDirectories(directory);
                try (DataOutputStream out = new DataOutputStream(Files.newOutputStream(directory.resolve(entry.getKey() + ".dat")))) {
                    root.write(out);
                }
            } catch (IOException e) {
                throw new IllegalStateException("Could not save " + entry.getKey(), e);
            }
            entry.getValue().method_78(false);
        }
    }
}
