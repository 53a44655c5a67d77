package com.valvoza.soh.server;

/**
 * The stub server's poll submission, categories and published polls.
 */
public class Submissions {

    final StubServer server;

    Submissions(StubServer server) {
        this.server = server;
    }

    void register() {
    }
}
