/*
 * Covers changing the profile avatar on phone and tablet. The avatar chooser is opened, a gallery
 * or camera photo is handed back as an activity result, and the server receives the upload.
 * galleryPhoto writes a sideways JPEG, pick chooses a chooser item, and assertUprightUpload
 * decodes the stored upload to check its size. setUp resets FileProvider's cached roots, signs in,
 * and reports a camera and storage permission before each test.
 */
package com.valvoza.soh.profile;

import android.Manifest;
import android.app.Activity;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.widget.ImageView;

import androidx.core.content.FileProvider;

import com.valvoza.soh.R;
import com.valvoza.soh.ServerTestBase;
import com.valvoza.soh.activity.profile.ProfileActivity;
import com.valvoza.soh.activity.tablet.TabletActivity;
import com.valvoza.soh.server.Accounts;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

/** Job 4: a new avatar from the gallery (or the camera), turned upright, uploaded, and shown from its avatar_url. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = AvatarTest.DecodingMediaStore.class)
public class AvatarTest extends ServerTestBase {

    /** getBitmap decoding the stream as the platform does, not Robolectric's placeholder bitmap. */
    @Implements(MediaStore.Images.Media.class)
    public static class DecodingMediaStore {
        /**
         * Replacing the shadowed getBitmap lets the app read the photo's real pixels. The size
         * checks then measure the app's own rotation and scaling.
         */
        @Implementation
        protected static Bitmap getBitmap(ContentResolver cr, Uri url) throws Exception {
            try (InputStream in = cr.openInputStream(url)) {
                return BitmapFactory.decodeStream(in);
            }
        }
    }

    Accounts.User user;

    @Before
    public void setUp() throws Exception {
        // FileProvider keeps its roots in a static map; each test here has a new files directory.
        Field roots = FileProvider.class.getDeclaredField("sCache");
        // sCache is private, so reflection opens it. Clearing it makes the next FileProvider
        // lookup use the current test's directory.
        roots.setAccessible(true);
        ((Map<?, ?>) roots.get(null)).clear();
        user = signIn("ivan", "secret1");
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .setSystemFeature(PackageManager.FEATURE_CAMERA, true);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
    }

    /** A 400x200 gallery photo whose EXIF says to turn it 90 degrees. */
    private Uri galleryPhoto() throws Exception {
        Bitmap wide = Bitmap.createBitmap(400, 200, Bitmap.Config.ARGB_8888);
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "gallery.jpg");
        try (FileOutputStream out = new FileOutputStream(file)) {
            wide.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        ExifInterface exif = new ExifInterface(file.getAbsolutePath());
        // ORIENTATION_ROTATE_90 asks readers to turn the image a quarter turn, so the upright
        // photo is 200 wide and 400 high before any scaling.
        exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(ExifInterface.ORIENTATION_ROTATE_90));
        exif.saveAttributes();
        return Uri.fromFile(file);
    }

    /** Chooses "Select from Gallery" in the avatar dialog and answers the picker with the photo. */
    private void pickFromGallery(Activity host) throws Exception {
        pick(1);
        ShadowActivity.IntentForResult pick = shadowOf(host).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
        // The picker's answer carries the photo's file URI as its data.
        shadowOf(host).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(galleryPhoto()));
    }

    /** The uploaded image is upright (the 400x200 photo turned to portrait) and at most 800 pixels high. */
    private void assertUprightUpload() {
        waitFor(() -> server.profiles.avatars.containsKey(user.id));
        byte[] jpeg = server.profiles.avatars.get(user.id);
        Bitmap uploaded = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
        // Worked through: the 400x200 gallery photo, turned by its EXIF, becomes 200x400 and is
        // scaled to 800 high, giving 400x800. The 300x600 camera photo is already portrait and
        // scales to the same 400x800.
        assertEquals(400, uploaded.getWidth());
        assertEquals(800, uploaded.getHeight());
    }

    /** The phone's profile list with the avatar chooser opened from its header. */
    private ProfileActivity tapHeaderAvatar() {
        ProfileActivity list = Robolectric.buildActivity(ProfileActivity.class).setup().get();
        // Row 0 of the profile list is the header with the large avatar, and tapping it opens the
        // chooser dialog.
        list.getListAdapter().getView(0, null, list.getListView()).findViewById(R.id.large_avatar_image).performClick();
        return list;
    }

    @Test
    public void phoneProfileHeaderUploadsGalleryPhoto() throws Exception {
        ProfileActivity list = tapHeaderAvatar();
        pickFromGallery(list);
        assertUprightUpload();
        // After the upload, the app stores the large avatar URL the server now reports and then
        // fetches that image.
        waitFor(() -> stored().avatarLargeUrl.equals(user.text("avatar_large_url")));
        waitFor(() -> server.profiles.avatarFetches > 0);
    }

    @Test
    public void phoneCameraPhotoIsUploaded() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        ProfileActivity list = tapHeaderAvatar();
        // Item 0 starts a capture that writes to the EXTRA_OUTPUT URI the app supplies.
        pick(0);
        ShadowActivity.IntentForResult capture = shadowOf(list).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.intent.getAction());
        Bitmap tall = Bitmap.createBitmap(300, 600, Bitmap.Config.ARGB_8888);
        Uri output = capture.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // The photo is written to that URI and the result comes back with no data, so the app has
        // to read the image from the output URI.
        try (java.io.OutputStream out = list.getContentResolver().openOutputStream(output)) {
            tall.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        shadowOf(list).receiveResult(capture.intent, Activity.RESULT_OK, null);
        assertUprightUpload();
    }

    @Test
    @Config(qualifiers = "sw600dp")
    public void tabletProfileAvatarUploadsGalleryPhoto() throws Exception {
        TabletActivity tablet = Robolectric.buildActivity(TabletActivity.class).setup().get();
        tap(tablet, R.id.profile_button);
        waitFor(() -> tablet.findViewById(R.id.profile_avatar_image) != null);
        // a camera photo that can't be read is not uploaded
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        tap(tablet, R.id.profile_avatar_image);
        pick(0);
        shadowOf(tablet).receiveResult(shadowOf(tablet).getNextStartedActivityForResult().intent, Activity.RESULT_OK, null);
        // The progress dialog closes without any upload being stored.
        waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
        assertFalse(server.profiles.avatars.containsKey(user.id));
        tap(tablet, R.id.profile_avatar_image);
        pickFromGallery(tablet);
        assertUprightUpload();
        ImageView avatar = tablet.findViewById(R.id.profile_avatar_image);
        // The avatar view's tag matching avatar_url shows the new avatar is on screen, and the
        // stored profile holds the same URL.
        waitFor(() -> user.text("avatar_url").equals(avatar.getTag()));
        assertEquals(user.text("avatar_url"), stored().avatarUrl);
        waitFor(() -> server.profiles.avatarFetches > 0);
    }
}
