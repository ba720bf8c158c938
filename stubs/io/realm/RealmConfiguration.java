// Stand-in for Realm (io.realm), whose native library is Android-only: which in-memory store a
// Realm opens (its file name in the directory Realm.init gave), its encryption key and the model
// classes its modules allow.
package io.realm;

import io.realm.annotations.RealmModule;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class RealmConfiguration {
    final String path;
    final byte[] key;
    private final Set<Class<?>> schema;

    private RealmConfiguration(Builder builder) {
        path = new File(builder.directory, builder.name).getPath();
        key = builder.key;
        schema = builder.schema;
    }

    /** Without modules every model class may be stored, as with Realm's default module. */
    void checkSchema(Class<?> type) {
        if (!schema.isEmpty() && !schema.contains(type)) {
            throw new IllegalArgumentException(type.getSimpleName() + " is not part of the schema for this Realm");
        }
    }

    public static class Builder {
        private final File directory = Realm.directory();
        private String name = "default.realm";
        private byte[] key;
        private final Set<Class<?>> schema = new HashSet<>();

        public Builder name(String filename) {
            if (filename == null || filename.isEmpty()) {
                throw new IllegalArgumentException("A non-empty filename must be provided");
            }
            name = filename;
            return this;
        }

        /** An in-memory store is created at the version it is opened with: there is nothing to migrate. */
        public Builder schemaVersion(long schemaVersion) {
            if (schemaVersion < 0) {
                throw new IllegalArgumentException("Realm schema version numbers must be 0 (zero) or higher. Yours was: " + schemaVersion);
            }
            return this;
        }

        public Builder encryptionKey(byte[] key) {
            if (key == null || key.length != 64) {
                throw new IllegalArgumentException("The provided key must be 64 bytes");
            }
            this.key = key.clone();
            return this;
        }

        /** The model classes each module's @RealmModule names. */
        public Builder modules(Object baseModule, Object... additionalModules) {
            // Repeated calls add to the classes already allowed, unlike Realm, whose modules()
            // replaces the modules set before.
            List<Object> modules = new ArrayList<>(Arrays.asList(additionalModules));
            modules.add(0, baseModule);
            for (Object module : modules) {
                RealmModule annotation = module.getClass().getAnnotation(RealmModule.class);
                if (annotation == null) {
                    throw new IllegalArgumentException(module.getClass().getName() + " is not a RealmModule");
                }
                schema.addAll(Arrays.asList(annotation.classes()));
            }
            return this;
        }

        /** Never run: see RealmMigration. */
        public Builder migration(RealmMigration migration) {
            if (migration == null) {
                throw new IllegalArgumentException("A non-null migration must be provided");
            }
            return this;
        }

        /** A store in memory has no free space to reclaim. */
        public Builder compactOnLaunch() {
            return this;
        }

        public RealmConfiguration build() {
            return new RealmConfiguration(this);
        }
    }
}
