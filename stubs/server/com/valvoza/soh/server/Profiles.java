package com.valvoza.soh.server;

/**
 * The stub server's own-profile saving, colleges, avatars, phone verification, purchases and app feedback.
 */
public class Profiles {

    final StubServer server;

    Profiles(StubServer server) {
        this.server = server;
    }

    void register() {
    }
}
