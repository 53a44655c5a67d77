package com.valvoza.soh.server;

/**
 * The stub server's follows, ignores, people lists, public profiles, agreement and stats.
 */
public class People {

    final StubServer server;

    People(StubServer server) {
        this.server = server;
    }

    void register() {
    }
}
