/*
 * Tests the certification screen, where the user uploads an avatar, enters name, phone, code and
 * income, and adds photos of bank statements and a house certificate. A ContentProvider registered
 * under the MediaStore authority answers call with a file Uri. answer plays the outside camera or
 * crop activity by writing a small JPEG to the intent's EXTRA_OUTPUT path and returning RESULT_OK.
 * Submissions end at Backend's user_cert.php, whose stored maps the tests inspect, and the SMS
 * code is read back with type 4.
 */
package com.cydero.seeklove2;

import android.Manifest;
import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.os.Bundle;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.graphics.drawable.RoundedBitmapDrawable;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Map;

import backend.Backend;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class SpecialActivityTest extends AppTestCase {

    /** The device's media scanner, which keeps a scanned file's Uri as it is. */
    public static class MediaScanner extends ContentProvider {
        @Override
        public Bundle call(String method, String path, Bundle extras) {
            Bundle out = new Bundle();
            out.putParcelable(Intent.EXTRA_STREAM, Uri.fromFile(new File(path)));
            return out;
        }

        @Override
        public boolean onCreate() {
            return true;
        }

        /**
         * The other operations do nothing: query, getType and insert give null, and delete and
         * update report 0 rows.
         */
        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            return null;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    @Before
    public void mountStorage() {
        // JUnit runs the superclass's @Before methods first, so Backend is already running when
        // this runs.
        Robolectric.setupContentProvider(MediaScanner.class, MediaStore.AUTHORITY);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    }

    /** Plays the camera's or the crop app's part: writes a JPEG where the intent asks; returns OK. */
    private static void answer(Activity screen) throws Exception {
        Intent intent = shadowOf(screen).getNextStartedActivity();
        // The screen must have put an output Uri in the intent; without one this fails with a null
        // pointer.
        Uri output = intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        try (FileOutputStream out = new FileOutputStream(output.getPath())) {
            // A 40×30 bitmap compressed at quality 90 is enough to make a valid JPEG file.
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        // No data intent is returned, so the screen must read the file from the path it chose.
        shadowOf(screen).receiveResult(intent, Activity.RESULT_OK, null);
    }

    private static void takePhoto(Activity screen, int target) throws Exception {
        screen.findViewById(target).performClick();
        // Picks the camera item in the image-source dialog.
        clickText(dialogWith("选择图片"), "拍照");
        answer(screen);
    }

    /** Takes the avatar with the camera, crops it and waits for the upload's toast. */
    private static void uploadAvatar(Activity screen) throws Exception {
        // takePhoto's answer covers the camera, and the second answer covers the crop activity the
        // screen is expected to start next.
        takePhoto(screen, R.id.img_personal_user_photo);
        answer(screen);
        assertEquals("头像上传成功", toast());
    }

    private static SpecialActivity openWithCamera() throws Exception {
        // Granted before the screen opens so that taking a photo does not ask for permission;
        // avatarUploadShowsPhotoAndCheckingBadge covers the request.
        shadowOf(app()).grantPermissions(Manifest.permission.CAMERA);
        return openAs(1001, R.id.btn_main_special);
    }

    private static void sendCode(SpecialActivity screen, String phone) throws Exception {
        ((EditText) screen.findViewById(R.id.et_phone)).setText(phone);
        screen.findViewById(R.id.btn_get).performClick();
        // Type 4 is the key user_cert.php checks the code against and removes on success.
        waitUntil(() -> !screen.findViewById(R.id.btn_get).isEnabled());
        ((EditText) screen.findViewById(R.id.et_code)).setText(Backend.smsCode(phone, 4));
    }

    @Test
    public void fullSubmissionReachesReview() throws Exception {
        SpecialActivity screen = openWithCamera();
        uploadAvatar(screen);
        ((EditText) screen.findViewById(R.id.et_name)).setText("王小明");
        sendCode(screen, "13912345678");
        screen.findViewById(R.id.et_income).performClick();
        // Confirming without a choice must keep the picker's first value, which the submission
        // later sends as real_income "1".
        clickText(dialogWith("请选择年收入"), "确定");
        assertEquals("5万以下", ((TextView) screen.findViewById(R.id.et_income)).getText().toString());
        takePhoto(screen, R.id.btn_bank);
        takePhoto(screen, R.id.btn_house);
        screen.findViewById(R.id.btn_submit).performClick();
        // toast resets after each read, so the second call waits for a new toast: first the notice
        // before upload, then the desc Backend returns with code 200.
        assertEquals("图片数据较大，请耐心等候...", toast());
        assertEquals("资料已提交，请等待审核", toast());
        // Backend started empty, so index 0 is the only submission.
        Map<String, Object> cert = Backend.certifications().get(0);
        assertEquals("王小明", cert.get("real_name"));
        assertEquals("1", cert.get("real_income"));
        // Parts sent with a filename arrive as byte[] through Backend's multipart parsing; plain
        // fields arrive as Strings.
        assertTrue(cert.get("bank_st_img") instanceof byte[] && cert.get("house_cert_img") instanceof byte[]);
    }

    @Test
    public void submitChecksRunInOrder() throws Exception {
        SpecialActivity screen = openWithCamera();
        screen.findViewById(R.id.btn_submit).performClick();
        assertEquals("请先上传头像", toast());
        uploadAvatar(screen);
        // The order in which the screen must report missing fields. Each step fills in only the
        // field just reported, so the next submit reaches the next check.
        String[] steps = {"姓名格式不正确", "手机格式不正确", "请输入验证码", "请上传银行流水截图", "请上传房产证照片"};
        for (String expected : steps) {
            screen.findViewById(R.id.btn_submit).performClick();
            assertEquals(expected, toast());
            switch (expected) {
                case "姓名格式不正确":
                    ((EditText) screen.findViewById(R.id.et_name)).setText("王小明");
                    break;
                case "手机格式不正确":
                    ((EditText) screen.findViewById(R.id.et_phone)).setText("13912345678");
                    break;
                // A made-up code passes the screen's own checks but not the server's, which leads
                // to the error toast at the end.
                case "请输入验证码":
                    ((EditText) screen.findViewById(R.id.et_code)).setText("123456");
                    break;
                case "请上传银行流水截图":
                    takePhoto(screen, R.id.btn_bank);
                    break;
            }
        }
        takePhoto(screen, R.id.btn_house);
        screen.findViewById(R.id.btn_submit).performClick();
        assertEquals("图片数据较大，请耐心等候...", toast());
        // user_cert.php answers with this desc and code 402 when the code does not match, and it
        // stores nothing.
        assertEquals("验证码错误", toast());
        assertTrue(Backend.certifications().isEmpty());
    }

    @Test
    public void avatarUploadShowsPhotoAndCheckingBadge() throws Exception {
        // The camera permission is not granted yet, so choosing the camera must first ask for it.
        SpecialActivity screen = openAs(1001, R.id.btn_main_special);
        screen.findViewById(R.id.img_personal_user_photo).performClick();
        clickText(dialogWith("选择图片"), "拍照");
        // The request code must be 19 for the permission request made from this screen.
        assertEquals(19, shadowOf(screen).getLastRequestedPermission().requestCode);
        shadowOf(app()).grantPermissions(Manifest.permission.CAMERA);
        uploadAvatar(screen);
        final ImageView photo = (ImageView) screen.findViewById(R.id.img_personal_user_photo);
        waitUntil(() -> photo.getDrawable() instanceof RoundedBitmapDrawable);
        ImageView badge = (ImageView) screen.findViewById(R.id.img_personal_photo_status);
        // Backend set head_image_status to "1" on upload, and the badge must come from the
        // checking drawable.
        assertEquals(R.drawable.ic_head_checking, shadowOf(badge.getDrawable()).getCreatedFromResId());
        assertEquals("1", Backend.user(1001).getString("head_image_status"));
        // The user saved in the app_user preferences must also reach status "1"; this is polled
        // rather than read once.
        waitUntil(() -> "1".equals(new JSONObject(app().getSharedPreferences("app_user", 0).getString("user", "{}")).optString("head_image_status")));
        // Backend builds head_image from baseUrl, "/uploads/" and a random name, and the app's
        // user must hold that same URL.
        assertEquals(Backend.user(1001).getString("head_image"), AppUser.getInstance().getUser().getAvatarUrl());
    }
}
