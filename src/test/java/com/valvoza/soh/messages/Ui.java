package com.valvoza.soh.messages;

import androidx.appcompat.app.AlertDialog;

import com.valvoza.soh.helper.SettingsHelper;
import com.valvoza.soh.server.Accounts;
import com.valvoza.soh.server.StubServer;

import org.robolectric.shadows.ShadowDialog;

/** What other users do meanwhile, and the confirmations of the message screens. */
final class Ui {

    /** Runs the app's REST calls as another user (their own token), then restores the device's. */
    static void as(StubServer server, Accounts.User u, Runnable calls) {
        String mine = SettingsHelper.accessToken;
        SettingsHelper.accessToken = server.accounts.signIn(u);
        calls.run();
        SettingsHelper.accessToken = mine;
    }

    /** Taps Yes on the confirmation on screen. */
    static void confirm() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    }
}
