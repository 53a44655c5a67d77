package com.valvoza.soh.submit;

import android.app.Activity;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.valvoza.soh.ServerTestBase;
import com.valvoza.soh.server.Accounts;
import com.valvoza.soh.server.Polls;

import org.robolectric.shadows.ShadowDialog;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

/** Accounts and polls for the submit tests, and what a user does on the poll entry, target, preview and share screens. */
abstract class SubmitTestBase extends ServerTestBase {

    /** Signs in a user followed by one account per gender given (the first one a parent), the device holding the fresh profile. */
    static Accounts.User signInFollowed(String name, String... followerGenders) throws Exception {
        Accounts.User me = signIn(name, "secret1");
        for (int i = 0; i < followerGenders.length; i++) {
            Accounts.User f = server.accounts.create(name + "-fan" + i, "pw", false);
            f.fields.put("gender", followerGenders[i]);
            f.fields.put("householdstatus", i == 0 ? "Married (w/kids)" : "Single (no kids)");
            server.people.follow(f, me);
        }
        store(me);
        return me;
    }

    static Polls.Poll lastPoll() {
        return server.polls.polls.get(server.polls.polls.size() - 1);
    }

    /** The texts of the views with this id in the list's rows. */
    static List<String> rowTexts(ListView list, int id) {
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            View t = list.getChildAt(i).findViewById(id);
            if (t instanceof TextView) texts.add(((TextView) t).getText().toString());
        }
        return texts;
    }

    /** The row of the list whose view with this id shows the text. */
    static View rowShowing(ListView list, int id, String text) {
        for (int i = 0; i < list.getChildCount(); i++) {
            View t = list.getChildAt(i).findViewById(id);
            if (t instanceof TextView && text.contentEquals(((TextView) t).getText())) return list.getChildAt(i);
        }
        throw new AssertionError("no row shows " + text);
    }

    /** Picks the item of the list alert on screen (a popup such as "Pick Photo"). */
    static void pick(String item) {
        AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
        ListView items = d.getListView();
        for (int i = 0; i < items.getAdapter().getCount(); i++) {
            if (item.equals(items.getAdapter().getItem(i).toString())) {
                items.performItemClick(null, i, i);
                return;
            }
        }
        throw new AssertionError("no item " + item);
    }

    /** Waits until the progress dialog on screen is gone. */
    static void processed() {
        waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
    }

    /** A gallery photo: a JPEG file of the given size, as a file Uri. */
    static Uri photo(File dir, String name, int width, int height) throws Exception {
        File f = new File(dir, name);
        ImageIO.write(new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB), "jpg", f);
        return Uri.fromFile(f);
    }

    static ViewGroup content(Activity a) {
        return a.findViewById(android.R.id.content);
    }
}
