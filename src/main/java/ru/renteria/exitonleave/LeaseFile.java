/*
 * Supplies the launcher lease token from the JSON file named by the renteria.leaseFile property,
 * caching it until forget clears the cache.
 */
package ru.renteria.exitonleave;

import com.mojang.logging.LogUtils;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.atomic.AtomicReference;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.Logger;

final class LeaseFile {

    private static final Logger LOGGER = LogUtils.getLogger();
    /**
     * Matches a "token" field whose value is exactly 43 characters from letters, digits,
     * underscore and hyphen.
     */
    private static final Pattern TOKEN_JSON = Pattern.compile(
        "\"token\"\\s*:\\s*\"([A-Za-z0-9_-]{43})\""
    );
    private static final AtomicReference<String> REMEMBERED =
        new AtomicReference<>(null);

    private LeaseFile() {
    }

    static String read() {
        String token = REMEMBERED.get();
        if (token != null) {
            return token;
        }
        // Concurrent first calls all return the first stored result, although readOnce may run
        // more than once.
        REMEMBERED.compareAndSet(null, readOnce());
        return REMEMBERED.get();
    }

    static void forget() {
        REMEMBERED.set(null);
    }

    // Reads the token once and deletes the lease file afterwards.
    private static String readOnce() {
        String file = System.getProperty("renteria.leaseFile", "").trim();
        // Returns "" when the property is unset, the file is unreadable or no token matches; "" is
        // also cached.
        if (file.isEmpty()) return "";
        Path path = Path.of(file);
        try {
            String json = Files.readString(path, StandardCharsets.UTF_8);
            // The file is deleted before matching, so it is removed even without a valid token.
            Files.deleteIfExists(path);
            Matcher match = TOKEN_JSON.matcher(json);
            return match.find() ? match.group(1) : "";
        } catch (Exception error) {
            LOGGER.warn("Could not read launcher lease file: {}", error.getMessage());
            return "";
        }
    }

}
