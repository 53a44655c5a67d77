package com.valvoza.soh.server;

/**
 * The stub server's polls, votes, tallies, results and pivots.
 */
public class Polls {

    final StubServer server;

    Polls(StubServer server) {
        this.server = server;
    }

    void register() {
    }
}
