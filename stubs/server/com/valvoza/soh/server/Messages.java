package com.valvoza.soh.server;

/**
 * The stub server's private messages, notifications and device registration.
 */
public class Messages {

    final StubServer server;

    Messages(StubServer server) {
        this.server = server;
    }

    void register() {
    }
}
