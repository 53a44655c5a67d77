package com.valvoza.soh.server;

/**
 * The stub server's comments, replies, likes and flags.
 */
public class Comments {

    final StubServer server;

    Comments(StubServer server) {
        this.server = server;
    }

    void register() {
    }
}
