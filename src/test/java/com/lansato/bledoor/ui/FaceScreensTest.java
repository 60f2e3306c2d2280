/*
 * Tests FaceIdentifyListActivity. It shows the face pictures the cloud holds for a visitor,
 * uploads new ones taken from the album or the camera, and leads to the screen that grants face
 * opening. The camera permission decides whether the screen stays open, so every test opens the
 * screen through list(), which grants or withholds the permission first. Picture input is faked in
 * two ways: FakeMedia, a content provider that answers every query with one stored file path, and
 * JPEG files written to external storage.
 */
package com.lansato.bledoor.ui;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.lansato.bledoor.AppTest;
import com.lansato.bledoor.FakeContacts;
import com.lansato.bledoor.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileOutputStream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class FaceScreensTest extends AppTest {
    /**
     * The visitor whose pictures are listed; the fake cloud starts with two pictures for this
     * account.
     */
    private static final String VISITOR = "13800000002";

    /** The phone's picture store: the file path of each picture. */
    public static class FakeMedia extends FakeContacts {
        /**
         * Static because Robolectric creates the provider instance itself; tests set it directly,
         * and call() sets it from the scanned file.
         */
        static String path;

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            // Every query gets one row with the DATA column whatever the URI or selection, so the
            // screen resolves any picked picture to this one file.
            MatrixCursor cursor = new MatrixCursor(new String[]{MediaStore.Images.Media.DATA});
            cursor.addRow(new Object[]{path});
            return cursor;
        }

        /**
         * The media scan Android runs on a camera's file:// output for an app that targets less than 30:
         * the file becomes the picture that query reads, under a media URI of its own.
         */
        @Override
        public Bundle call(String method, String arg, Bundle extras) {
            // Storing the scanned path makes the next query return the file that was just scanned.
            path = arg;
            Bundle out = new Bundle();
            out.putParcelable(Intent.EXTRA_STREAM, Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, Uri.encode(arg)));
            return out;
        }
    }

    @Before
    public void account() {
        signIn("13800000001", "123456");
    }

    /**
     * The permission is granted before setup because the screen checks it while starting and asks
     * for it otherwise. The controller is returned so callers can drive the lifecycle.
     */
    private ActivityController<FaceIdentifyListActivity> list(boolean camera) {
        if (camera) {
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        }
        Intent intent = new Intent(context(), FaceIdentifyListActivity.class).putExtra("authUsername", VISITOR)
                .putExtra("mgUsername", "13900000000").putExtra("serialNumber", "M1001");
        return Robolectric.buildActivity(FaceIdentifyListActivity.class, intent).setup();
    }

    private FaceIdentifyListActivity open(boolean camera) {
        return list(camera).get();
    }

    private int pictures(FaceIdentifyListActivity activity) {
        GridView grid = activity.findViewById(R.id.gridview);
        // The grid has no adapter until the cloud has answered, and that case counts as zero
        // pictures.
        return grid.getAdapter() == null ? 0 : grid.getAdapter().getCount();
    }

    private File picture(String name) throws Exception {
        File file = new File(Environment.getExternalStorageDirectory(), name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            // An 800x600 bitmap written as JPEG at quality 90 gives the screen a real, decodable
            // image file.
            Bitmap.createBitmap(800, 600, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        return file;
    }

    /** Picks an entry of the add-picture menu and returns what it started. */
    private Intent add(FaceIdentifyListActivity activity, int entry) {
        // img_test opens a dialog whose list holds the add-picture entries: entry 0 starts the
        // camera and entry 1 the album, as the tests assert.
        activity.findViewById(R.id.img_test).performClick();
        shadowOf(find(dialogView(), ListView.class)).performItemClick(entry);
        // The picker can be started after the click returns, so this waits until a request is
        // queued; the get call then removes that request from the queue.
        waitFor(() -> shadowOf(activity).peekNextStartedActivityForResult() != null);
        return shadowOf(activity).getNextStartedActivityForResult().intent;
    }

    private void upload() {
        // The upload button sits in the popup window the screen shows once a picture has been
        // chosen.
        shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.btn_upload).performClick();
    }

    @Test
    public void listShowsThePicturesAndOpensOne() throws Exception {
        FaceIdentifyListActivity activity = open(true);
        // The two pictures the cloud holds for the visitor appear first.
        waitFor(() -> pictures(activity) == 2);
        View title = activity.getSupportActionBar().getCustomView();
        assertEquals(VISITOR, ((TextView) title.findViewById(R.id.tv_middle)).getText().toString());
        GridView grid = activity.findViewById(R.id.gridview);
        grid.getAdapter().getView(0, null, grid).performClick();
        Intent large = shadowOf(activity).getNextStartedActivity();
        assertEquals(ImageShowActivity.class.getName(), large.getComponent().getClassName());
        assertEquals("face_13800000002_1.png", large.getStringExtra("imageName"));
        title.findViewById(R.id.img_back).performClick();
        assertTrue(activity.isFinishing());

        // A stored wrong password makes the cloud refuse the listing, which the new screen reports
        // with a toast.
        signIn("13800000001", "bad");
        open(true);
        waitForToast("账号密码错误");

        signIn("13800000001", "123456");
        // A 300 ms cloud delay keeps the request open while the screen is paused and resumed;
        // every loading dialog must still close afterwards.
        cloud.latency = 300;
        list(true).pause().resume();
        waitFor(() -> ShadowDialog.getShownDialogs().stream().noneMatch(Dialog::isShowing));
        // A separate server answers with a manager entry that has an empty users array, so the
        // screen lists no pictures.
        HttpServer server = answering("{\"status\":1,\"data\":{\"pms\":[{\"users\":[]}]}}");
        FaceIdentifyListActivity none = open(true);
        waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
        assertEquals(0, pictures(none));
        server.stop(0);
    }

    @Test
    public void picturesAreAddedFromTheAlbumAndTheCamera() throws Exception {
        FaceIdentifyListActivity activity = open(true);
        waitFor(() -> pictures(activity) == 2);
        FakeMedia.path = picture("album.jpg").getPath();
        Robolectric.setupContentProvider(FakeMedia.class, "media");
        Intent album = add(activity, 1);
        assertEquals(Intent.ACTION_GET_CONTENT, album.getAction());
        shadowOf(activity).receiveResult(album, Activity.RESULT_OK,
                new Intent().setData(Uri.parse("content://media/external/images/media/7")));
        upload();
        waitForToast("上传成功");
        // After the upload succeeds the list is fetched again and shows three pictures.
        waitFor(() -> pictures(activity) == 3);

        Intent camera = add(activity, 0);
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        // A JPEG is written under the file name FakeMedia.path holds now, so the camera's output
        // file exists before the result arrives.
        picture(new File(FakeMedia.path).getName());
        shadowOf(activity).receiveResult(camera, Activity.RESULT_OK, null);
        Intent crop = shadowOf(activity).getNextStartedActivityForResult().intent;
        // A camera result leads to a crop request, and the crop result is what brings up the
        // upload popup.
        assertEquals("com.android.camera.action.CROP", crop.getAction());
        shadowOf(activity).receiveResult(crop, Activity.RESULT_OK, null);
        // With the cloud stopped the upload fails with the network toast and the count stays at
        // three; the cloud is started again afterwards.
        cloud.stop();
        upload();
        waitForToast("上传失败，请检查网络");
        assertEquals(3, pictures(activity));
        cloud.start(0);
    }

    @Test
    public void deniedCameraClosesAndGrantOpensFaceOpening() throws Exception {
        FaceIdentifyListActivity denied = open(false);
        // Without the permission the screen requests CAMERA and finishes when the request is
        // denied.
        assertEquals(Manifest.permission.CAMERA, shadowOf(denied).getLastRequestedPermission().requestedPermissions[0]);
        denied.onRequestPermissionsResult(0, new String[]{Manifest.permission.CAMERA}, new int[]{PackageManager.PERMISSION_DENIED});
        assertTrue(denied.isFinishing());

        FaceIdentifyListActivity activity = open(true);
        // Menu item 1 starts FaceIdentifyActivity for the visitor. Its grant button stores the
        // visitor as faceUsers in the first manager authorisation in the cloud state, then
        // finishes.
        shadowOf(activity).clickMenuItem(1);
        Intent grant = shadowOf(activity).getNextStartedActivity();
        assertEquals(VISITOR, grant.getStringExtra("authUsername"));
        FaceIdentifyActivity screen = Robolectric.buildActivity(FaceIdentifyActivity.class, grant).setup().get();
        screen.findViewById(R.id.btn_grant).performClick();
        waitForToast("授权成功");
        assertTrue(screen.isFinishing());
        assertEquals(VISITOR, cloud.state().getJSONArray("managerAuths").getJSONObject(0).getString("faceUsers"));
    }
}
