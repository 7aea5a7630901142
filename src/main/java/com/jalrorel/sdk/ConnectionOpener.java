/*
 * Opens a connection through the Connector API with the given URL and access mode.
 */
package com.jalrorel.sdk;

import java.io.IOException;

import javax.microedition.io.Connection;
import javax.microedition.io.Connector;

final class ConnectionOpener {
    ConnectionOpener() {
    }

    static final Connection open(String url, int mode) throws IOException {
        return Connector.open(url, mode);
    }
}
