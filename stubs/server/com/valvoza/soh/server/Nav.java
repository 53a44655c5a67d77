package com.valvoza.soh.server;

/**
 * The stub server's representatives, system status and the rules, privacy and info pages.
 */
public class Nav {

    final StubServer server;

    Nav(StubServer server) {
        this.server = server;
    }

    void register() {
    }
}
