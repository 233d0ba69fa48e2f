// Stand-in for the platform's config store: one JSON file per document id, with optimistic locking on a revision number.
package com.vi.configstore.core;

import com.google.gson.ExclusionStrategy;
import com.google.gson.FieldAttributes;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.vi.configstore.core.interfaces.IDocumentStore;
import com.vi.configstore.document.VIDocument;
import com.vi.configstore.exceptions.ConfigStoreException;
import com.vi.configstore.exceptions.DocumentConflictException;
import com.vi.configstore.exceptions.NoDocumentException;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;

/**
 * Documents live in {@code <vi.config.dir>/<id>.json} (default folder data/config). A file written by hand
 * needs no "revision" (it counts as 0). A save must carry the revision of the stored copy, otherwise it is
 * a conflict; it then stores revision + 1 and sets that revision on the saved object.
 */
public class ConfigStore implements IDocumentStore {
    /** Serialises saves within this JVM. */
    private static final Object LOCK = new Object();

    /** Thrift structs carry an "__isset_bitfield"; it is not part of the document. */
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().disableHtmlEscaping()
            .setExclusionStrategies(new ExclusionStrategy() {
                @Override
                public boolean shouldSkipField(FieldAttributes f) {
                    return f.getName().startsWith("__isset");
                }

                @Override
                public boolean shouldSkipClass(Class<?> clazz) {
                    return false;
                }
            }).create();

    private final Path dir;

    public ConfigStore() {
        this.dir = Paths.get(System.getProperty("vi.config.dir", "data/config"));
    }

    private Path file(String id) {
        return dir.resolve(id + ".json");
    }

    @Override
    public boolean checkDocumentExists(String id, Class<? extends VIDocument> type) {
        return id != null && Files.isRegularFile(file(id));
    }

    @Override
    public <T extends VIDocument> T getDocumentById(String id, Class<T> type) throws NoDocumentException, ConfigStoreException {
        if (id == null || !Files.isRegularFile(file(id))) {
            throw new NoDocumentException("No document with id " + id + " in " + dir.toAbsolutePath());
        }
        T doc;
        try {
            doc = GSON.fromJson(Files.readString(file(id), StandardCharsets.UTF_8), type);
        } catch (IOException | JsonParseException e) {
            throw new ConfigStoreException("Unable to read document " + id + ": " + e.getMessage(), e);
        }
        if (doc == null) {
            throw new ConfigStoreException("Document " + id + " is empty");
        }
        if (doc.getId() == null) {
            doc.setId(id);
        }
        return doc;
    }

    @Override
    public void saveOrUpdate(VIDocument document) throws DocumentConflictException, ConfigStoreException {
        String id = document.getId();
        if (id == null || id.isEmpty()) {
            throw new ConfigStoreException("Document has no id");
        }
        synchronized (LOCK) {
            Path target = file(id);
            try {
                if (Files.isRegularFile(target)) {
                    JsonObject stored = GSON.fromJson(Files.readString(target, StandardCharsets.UTF_8), JsonObject.class);
                    long storedRevision = stored != null && stored.has("revision") ? stored.get("revision").getAsLong() : 0L;
                    if (storedRevision != document.getRevision()) {
                        throw new DocumentConflictException("Document " + id + " has revision " + storedRevision
                                + ", the save carries revision " + document.getRevision());
                    }
                }
                long previous = document.getRevision();
                document.setRevision(previous + 1);
                try {
                    Files.createDirectories(dir);
                    Path tmp = Files.createTempFile(dir, id, ".tmp");
                    Files.writeString(tmp, GSON.toJson(document), StandardCharsets.UTF_8);
                    Files.move(tmp, target, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
                } catch (IOException | RuntimeException e) {
                    document.setRevision(previous);
                    throw e;
                }
            } catch (IOException | JsonParseException | IllegalStateException e) {
                throw new ConfigStoreException("Unable to save document " + id + ": " + e.getMessage(), e);
            }
        }
    }
}
