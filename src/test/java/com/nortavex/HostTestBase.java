package com.nortavex;

import java.nio.file.Path;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.io.TempDir;

import standin.Host;

/**
 * Each test opens a fresh world on the stand-in host, with the player logged in; the host loads the
 * mod once per JVM, the way Forge would at game start.
 */
public abstract class HostTestBase {
    @TempDir
    protected Path worldDir;
    protected Host host;

    @BeforeEach
    void openWorld() {
        host = Host.open(worldDir.resolve("world"));
    }

    @AfterEach
    void closeWorld() {
        if (host.isRunning()) {
            host.stop();
        }
    }
}
