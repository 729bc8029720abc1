// Stand-in for Minecraft's resource manager: serves assets/<namespace>/<path> from the packs, highest
// first: folders in <gameDir>/resourcepacks/ (id file/<name>), each mod's resources (id = mod id), then
// the stand-in's own vanilla pack (id vanilla); merges every pack's assets/*/lang/en_us.json.
package net.minecraft.server.packs.resources;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.IOException;
import java.io.Reader;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileSystemAlreadyExistsException;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Stream;

import net.fabricmc.loader.api.FabricLoader;
import net.fabricmc.loader.api.ModContainer;
import net.minecraft.resources.Identifier;

public class MultiPackResourceManager implements ResourceManager {
    private record Pack(String id, Path root) {
    }

    private final List<Pack> packs = new ArrayList<>();

    public MultiPackResourceManager(Path gameDir) throws IOException {
        Path resourcePacks = gameDir.resolve("resourcepacks");
        if (Files.isDirectory(resourcePacks)) {
            try (Stream<Path> dirs = Files.list(resourcePacks)) {
                // Every folder here is used, sorted by name; Minecraft applies only the packs
                // selected in the options and also reads zip packs.
                dirs.filter(Files::isDirectory).sorted().forEach(dir -> packs.add(new Pack("file/" + dir.getFileName(), dir)));
            }
        }
        for (ModContainer mod : FabricLoader.getInstance().getAllMods()) {
            packs.add(new Pack(mod.getMetadata().getId(), mod.getRootPaths().get(0)));
        }
        packs.add(new Pack("vanilla", vanillaRoot()));
    }

    private static Path vanillaRoot() throws IOException {
        try {
            java.net.URI uri = MultiPackResourceManager.class.getResource("/standin/vanilla/").toURI();
            if ("jar".equals(uri.getScheme())) {
                try {
                    FileSystems.newFileSystem(uri, Map.of());
                } catch (FileSystemAlreadyExistsException ignored) {
                    // Already open.
                }
            }
            return Path.of(uri);
        } catch (URISyntaxException e) {
            throw new IOException(e);
        }
    }

    @Override
    public Optional<Resource> getResource(Identifier id) {
        for (Pack pack : packs) {
            Path file = pack.root().resolve("assets").resolve(id.getNamespace()).resolve(id.getPath());
            if (Files.isRegularFile(file)) {
                return Optional.of(new Resource(pack.id(), file));
            }
        }
        return Optional.empty();
    }

    /** The en_us strings of every pack, higher packs overriding lower ones. */
    public Map<String, String> loadLanguage() throws IOException {
        Map<String, String> strings = new HashMap<>();
        for (int i = packs.size() - 1; i >= 0; i--) {
            Path assets = packs.get(i).root().resolve("assets");
            if (!Files.isDirectory(assets)) {
                continue;
            }
            try (Stream<Path> namespaces = Files.list(assets)) {
                // Only en_us is read here; Minecraft also loads the selected language over it.
                for (Path lang : namespaces.map(ns -> ns.resolve("lang/en_us.json")).filter(Files::isRegularFile).sorted().toList()) {
                    try (Reader reader = Files.newBufferedReader(lang, StandardCharsets.UTF_8)) {
                        strings.putAll(new Gson().fromJson(reader, new TypeToken<Map<String, String>>() { }.getType()));
                    }
                }
            }
        }
        return strings;
    }
}
