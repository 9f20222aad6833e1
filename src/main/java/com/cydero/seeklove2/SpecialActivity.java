/*
 * Runs a real-name certification screen: the user uploads an avatar, enters name, phone, SMS code
 * and income, and attaches a bank statement and a property certificate image before submitting.
 * Clicks go through onClick to pickers, the SMS request or the submit check. Image choice flows
 * from showPhotoChooser to openCamera or openGallery, and onActivityResult maps the returned
 * request code back to the avatar, bank or house slot. Avatar images are cropped into avatarUri
 * and uploaded at once. Bank and house images are compressed and kept as URIs until submit. The
 * avatarUploaded, bankUri and houseUri fields gate submitCertification, and one lazily created
 * LoadingDialog is shared by both uploads.
 */
package com.cydero.seeklove2;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.cj.lib.app.http.AsyncHttpHelper;
import com.cydero.seeklove2.application.LokApp;
import com.cydero.seeklove2.util.AppAsyncHttpHelper;
import com.cydero.seeklove2.util.ApplicationUtil;
import com.cydero.seeklove2.util.ImageHelper;
import com.cydero.seeklove2.widget.HelpDialog;
import com.cydero.seeklove2.widget.LoadingDialog;
import com.cydero.seeklove2.widget.PhotoDialog;
import com.cydero.seeklove2.widget.PickerDialog;
import com.cydero.seeklove2.widget.TimerButton;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public class SpecialActivity extends BaseActivity implements View.OnClickListener {
    private ImageButton backButton;
    private TextView titleView;
    private ImageView userPhotoView;
    private ImageView photoStatusView;
    private EditText nameEdit;
    private EditText phoneEdit;
    private EditText codeEdit;
    private TextView incomeView;
    private ImageView bankImage;
    private ImageView houseImage;
    private TimerButton codeButton;

    /**
     * Created on first use by uploadAvatar or submitCertification and reused after that.
     * onAvatarUploadResult dismisses it without a null check, so it relies on uploadAvatar having
     * created it first.
     */
    private LoadingDialog loadingDialog;
    /**
     * Target file for both camera capture and crop output. launchCamera or the gallery branch of
     * onActivityResult sets it. cropImage then writes its result here, and uploadAvatar reads the
     * file.
     */
    private Uri avatarUri = null;
    /**
     * Set to a fresh file URI before the camera opens, then replaced by the compressed image's
     * URI. submitCertification requires it to be non-null.
     */
    private Uri bankUri = null;
    private Uri houseUri = null;

    /**
     * Slot ids passed through the photo chooser. They never reach startActivityForResult
     * themselves: openGallery and launchCamera translate them into the PHOTO_ACTION codes. A value
     * matching none of the three launches nothing.
     */
    private final int avatarRequest = 16;
    private final int bankRequest = 17;
    private final int houseRequest = 18;
    /**
     * True when the stored avatar status is pending or approved, or after a successful upload.
     * submitCertification refuses to continue while it is false.
     */
    private boolean avatarUploaded = false;

    /**
     * Request codes for camera and gallery launches. They must stay distinct from each other and
     * from 19, which onActivityResult reads as "avatar crop finished".
     */
    public static final int PHOTO_ACTION_CAMERA_BANK = 20;
    public static final int PHOTO_ACTION_CAMERA_HOUSE = 21;
    public static final int PHOTO_ACTION_GALLERY_BANK = 22;
    public static final int PHOTO_ACTION_GALLERY_HOUSE = 23;
    public static final int PHOTO_ACTION_CAMERA_AVATAR = 24;
    public static final int PHOTO_ACTION_GALLERY_AVATAR = 25;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_special);

        backButton = (ImageButton) findViewById(R.id.header_img_btn_back);
        titleView = (TextView) findViewById(R.id.header_tv_title);

        userPhotoView = (ImageView) findViewById(R.id.img_personal_user_photo);
        photoStatusView = (ImageView) findViewById(R.id.img_personal_photo_status);
        nameEdit = (EditText) findViewById(R.id.et_name);
        phoneEdit = (EditText) findViewById(R.id.et_phone);
        codeEdit = (EditText) findViewById(R.id.et_code);
        bankImage = (ImageView) findViewById(R.id.img_bank);
        houseImage = (ImageView) findViewById(R.id.img_house);
        incomeView = (TextView) findViewById(R.id.et_income);
        codeButton = (TimerButton) findViewById(R.id.btn_get);

        titleView.setText("实名认证");
        backButton.setOnClickListener(this);
        incomeView.setOnClickListener(this);
        codeButton.setOnClickListener(this);
        userPhotoView.setOnClickListener(this);
        findViewById(R.id.img_help).setOnClickListener(this);
        findViewById(R.id.btn_bank).setOnClickListener(this);
        findViewById(R.id.btn_house).setOnClickListener(this);
        findViewById(R.id.btn_submit).setOnClickListener(this);

        // A switch on a String throws NullPointerException if the status is null. Statuses "0" and
        // "2" leave avatarUploaded false, so the user must upload first. "1" and "3" load the
        // remote avatar into userPhotoView. Any other value matches no case and keeps the false
        // default.
        switch (AppUser.getInstance().getUser().getAvatarStatus()){
            case "0"://从未上传
                ImageHelper.loadCircleImage("",photoStatusView,R.drawable.ic_head_never_upload);
                avatarUploaded = false;
                break;
            case "1"://审核中
                ImageHelper.loadCircleImage(AppUser.getInstance().getUser().getAvatarUrl(),userPhotoView,R.drawable.ic_head_loading);
                ImageHelper.loadCircleImage("",photoStatusView,R.drawable.ic_head_checking);
                avatarUploaded = true;
                break;
            case "2"://审核未通过
                ImageHelper.loadCircleImage("", photoStatusView, R.drawable.ic_head_fail);
                avatarUploaded = false;
                break;
            case "3"://审核通过
                ImageHelper.loadCircleImage(AppUser.getInstance().getUser().getAvatarUrl(),userPhotoView,R.drawable.ic_head_loading);
                avatarUploaded = true;
                break;
        }
    }

    /**
     * Sends the uid, the trimmed phone number and type "4" only after the phone passes
     * isPhoneValid. The loading dialog shown here comes from ApplicationUtil and is dismissed by
     * onSmsResult, not by the shared loadingDialog field.
     */
    private void requestSmsCode() {
        if (isPhoneValid()) {// 手机号合法
            AsyncHttpHelper.RequestParams params = new AsyncHttpHelper.RequestParams();
            params.put("uid", String.valueOf(AppUser.getInstance().getUser().getId()));
            params.put("phone", phoneEdit.getText().toString().trim());
            params.put("type", "4");
            ApplicationUtil.createLoadingDialog(this).show();
            AppAsyncHttpHelper.httpsPost("/app/user/send_sms.php", params, new AsyncHttpHelper.OnHttpListener() {
                @Override
                public void onHttpListener(boolean result, Object data) {
                    onSmsResult(result, (JSONObject) data);
                }
            });
        } else {
            ApplicationUtil.showToast(this, "手机格式不正确");
        }
    }

    /**
     * Success needs three checks to pass: the network result, code 200, and data.result equal to
     * 1. Only then does the code button start its countdown. The dialog is dismissed first, so a
     * JSONException leaves the screen without a toast and only prints the stack trace.
     */
    private void onSmsResult(boolean result, JSONObject json) {
        ApplicationUtil.dismissLoadingDialog();
        if (result) {
            // Defaulting to -1 sends a reply without a code to the desc toast branch, the same as
            // any other non-200 code.
            int code = json.optInt("code", -1);
            if (code == 200) {
                // 操作成功
                try {
                    JSONObject data = json.getJSONObject("data");
                    int value = data.getInt("result");
                    if(value == 1){
                        //验证码发送成功
                        ApplicationUtil.hideKeyboard(this, codeButton.getWindowToken());
                        // 2 * 60 * 1000 = 120000 ms, so the button counts down for two minutes
                        // before it can request another code.
                        codeButton.setDuration(2 * 60 * 1000);
                        codeButton.startCountDown();
                    }else{
                        ApplicationUtil.showToast(this,json.optString("desc", "服务器异常"));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }else{
                ApplicationUtil.showToast(this,json.optString("desc", "服务器异常"));
            }
        }else{
            ApplicationUtil.showToast(this,"网络异常");
        }
    }

    /** 手机号是否合法 */
    private boolean isPhoneValid(){
        String phone = phoneEdit.getText().toString().trim();
        // Accepts exactly 11 digits beginning with 1. For example, "13812345678" matches, while
        // "+8613812345678" fails on the leading '+' and its length. Spaces around the number are
        // trimmed before matching.
        Pattern pattern = Pattern.compile("^1\\d{10}$");
        Matcher matcher = pattern.matcher(phone);
        return matcher.matches();
    }

    /**
     * Options come from the "income" config array, and the picker preselects whatever label
     * incomeView already shows. The picker is given incomeView as its target label.
     * uploadCertification later maps that displayed label back to a config value.
     */
    private void showIncomePicker() {
        String title = getResources().getString(R.string.earning_picker_dialog_title);
        String[] data = LokApp.getInstance().getUserConfigManager().getConfigArray("income");
        int index = findIndex(data, incomeView.getText().toString());

        PickerDialog dialog = new PickerDialog(this);
        dialog.attachTargetLabel(incomeView);
        dialog.setTitle(title);
        dialog.initData(data);
        dialog.setValue(index);
        dialog.show();

    }

    /**
     * Returns the index of the first exact match. It returns 0 when the target is empty or not
     * found, so an unmatched label preselects the first option. With data {"A","B","C"}, target
     * "C" gives 2 and target "D" gives 0. An empty array also gives 0.
     */
    private int findIndex(String[] data, String target) {
        int index = 0;
        if (TextUtils.isEmpty(target)) {
            return index;
        }
        int size = data.length;
        for (int count = 0; count < size; count++) {
            if (data[count].equals(target)) {
                index = count;
                break;
            }
        }
        return index;
    }

    private  void pickAvatar(){
        showPhotoChooser(avatarRequest);
    }

    private void pickBankStatement() {
        showPhotoChooser(bankRequest);
    }

    private void pickHouseCert() {
        showPhotoChooser(houseRequest);
    }

    /**
     * The slot code is captured as final by the listener, so it is still known when the user taps.
     * Position 0 opens the camera, and every other position opens the gallery.
     */
    private void showPhotoChooser(final int requestCode) {
        PhotoDialog dialog = new PhotoDialog(this);
        dialog.setTitle("选择图片")
                .setItems(new String[]{"拍照", "相册"})
                .setOnActionClickListener(new PhotoDialog.OnActionClickListener() {
                    @Override
                    public void onActionClick(int position) {
                        if (position == 0) {//拍照
                            openCamera(requestCode);
                        } else {    //相册
                            openGallery(requestCode);
                        }
                    }
                })
                .show();
    }

    /**
     * Wraps ACTION_GET_CONTENT in a chooser and adds a MediaStore ACTION_PICK as an extra initial
     * intent. Both content pickers and gallery apps are therefore offered, and either must return
     * an image type.
     */
    private void openGallery(int requestCode) {
        Intent getIntent = new Intent(Intent.ACTION_GET_CONTENT);
        getIntent.setType("image/*");
        Intent pickIntent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        pickIntent.setType("image/*");
        Intent chooserIntent = Intent.createChooser(getIntent, "Select Image");
        chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, new Intent[]{pickIntent});
        // Translates the slot into its gallery request code, so onActivityResult knows which field
        // the picked image belongs to.
        if (requestCode == bankRequest){
            startActivityForResult(chooserIntent, PHOTO_ACTION_GALLERY_BANK);
        }else if(requestCode == houseRequest){
            startActivityForResult(chooserIntent, PHOTO_ACTION_GALLERY_HOUSE);
        }else if(requestCode == avatarRequest){
            startActivityForResult(chooserIntent,PHOTO_ACTION_GALLERY_AVATAR);
        }
    }

    /**
     * Opens the camera directly only when the permission is already granted. Otherwise it asks for
     * the permission with code 19, either directly or after a rationale dialog when the system
     * says one should be shown. On that path this method does not open the camera.
     */
    private void openCamera(final int requestCode) {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.CAMERA)) {
                new AlertDialog.Builder(this)
                        .setMessage("You need to allow access to Camera")
                        .setPositiveButton("Allow", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Here 19 is a permission request code. Its answer goes to
                                // onRequestPermissionsResult, not to onActivityResult, where 19
                                // means a finished crop.
                                ActivityCompat.requestPermissions(SpecialActivity.this, new String[]{Manifest.permission.CAMERA}, 19);
                            }
                        })
                        .setNegativeButton("Cancel", null)
                        .create()
                        .show();
            } else {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA}, 19);
            }
        } else {
            launchCamera(requestCode);
        }
    }

    /**
     * Requires hasSDCard before doing anything.
     */
    private void launchCamera(int requestCode) {
        if (ApplicationUtil.hasSDCard()) {
            //图像捕获的意图
            Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            if (requestCode == bankRequest) {
                // A fresh URI is stored before launch because, with EXTRA_OUTPUT, the camera
                // writes the full image there. The camera branches of onActivityResult then read
                // the image from this field, not from the returned Intent.
                bankUri = ImageHelper.createOriginalImageUri();
                intent.putExtra(MediaStore.EXTRA_OUTPUT, bankUri);
                startActivityForResult(intent, PHOTO_ACTION_CAMERA_BANK);
            } else if (requestCode == houseRequest) {
                houseUri = ImageHelper.createOriginalImageUri();
                intent.putExtra(MediaStore.EXTRA_OUTPUT, houseUri);
                startActivityForResult(intent, PHOTO_ACTION_CAMERA_HOUSE);
            }else if(requestCode == avatarRequest){
                avatarUri = ImageHelper.createOriginalImageUri();
                intent.putExtra(MediaStore.EXTRA_OUTPUT,avatarUri);
                startActivityForResult(intent,PHOTO_ACTION_CAMERA_AVATAR);
            }
        } else {
            ApplicationUtil.showToast(this, "SD卡权限获取失败");
        }
    }

    /**根据Uri来获取文件路劲*/
    private String getPathFromUri(Uri uri) {
        Cursor cursor = managedQuery(uri, new String[]{MediaStore.Images.Media.DATA}, null, null, null);
        String path = "";
        if (cursor != null) {
            int columnIndex = cursor.getColumnIndex(MediaStore.Images.Media.DATA);
            if (columnIndex != -1) {
                cursor.moveToFirst();
                path = cursor.getString(columnIndex);
            }
        }
        return path;
    }

    /**
     * Sends the image to the system crop action with a 1:1 aspect and the given output size. The
     * result is always written as JPEG to avatarUri, whatever the input URI is. return-data is
     * false, so the image comes back as a file instead of a bitmap extra. Callers pass 400, 400
     * and 19, so the result arrives as code 19.
     */
    private void cropImage(Uri imagePath, int outputX, int outputY, int requestCode) {
        Intent intent = new Intent("com.android.camera.action.CROP");
        intent.setDataAndType(imagePath, "image/*");
        intent.putExtra("crop", "true");
        intent.putExtra("aspectX", 1);
        intent.putExtra("aspectY", 1);
        intent.putExtra("outputX", outputX);
        intent.putExtra("outputY", outputY);
        intent.putExtra("scale", true);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, avatarUri);
        intent.putExtra("return-data", false);
        intent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString());
        intent.putExtra("noFaceDetection", true);
        startActivityForResult(intent, requestCode);
    }

    /**
     * Uploads the cropped file as the "image" field. RequestParams.put declares
     * FileNotFoundException. When it is thrown, the failure toast is shown and the dialog closes,
     * since no callback will arrive to close it.
     */
    private void uploadAvatar(){
        if(avatarUri == null){
            ApplicationUtil.showToast(this,"未知操作(-1,-2)");
            return;
        }
        try {
            if(loadingDialog == null){
                loadingDialog = new LoadingDialog(this);
            }
            loadingDialog.show();
            AsyncHttpHelper.RequestParams params = new AsyncHttpHelper.RequestParams();
            // The URI's path is used directly as a local file path.
            params.put("image",new File(avatarUri.getPath()));
            AppAsyncHttpHelper.httpsPost("/app/user/upload.php", params, new AsyncHttpHelper.OnHttpListener() {
                @Override
                public void onHttpListener(boolean result, Object data) {
                    onAvatarUploadResult(result, (JSONObject) data);
                }
            });
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            ApplicationUtil.showToast(this, "上传头像失败，请重新上传");
            if(loadingDialog != null){
                loadingDialog.dismiss();
            }
        }
    }

    /**
     * Success needs a true network result, code 200 and data.result equal to 1. The returned image
     * URL and status go into AppUser. Saving the user and deleting the crop file run on
     * executorService, while the avatar views update on the calling thread.
     */
    private void onAvatarUploadResult(boolean result,JSONObject json){
        loadingDialog.dismiss();
        if(result){
            // Without a default, a missing code reads as 0 and takes the desc toast branch.
            if(json.optInt("code") == 200){
                try {
                    JSONObject data = json.getJSONObject("data");
                    int success = data.getInt("result");
                    if(success == 1){
                        final JSONObject msg = data.getJSONObject("msg");
                        final String headImage = msg.optString("head_image", "");
                        final String headImageStatus = msg.optString("head_image_status","");
                        //异步更新本地用户信息
                        ApplicationUtil.executorService.execute(new Runnable() {
                            @Override
                            public void run() {
                                AppUser.getInstance().getUser().setAvatarUrl(headImage);
                                AppUser.getInstance().getUser().setAvatarStatus(headImageStatus);
                                AppUser.getInstance().saveUser();
                                ImageHelper.deleteCropImageByUri(avatarUri);
                            }
                        });
                        ImageHelper.loadCircleImage(headImage, userPhotoView, R.drawable.ic_head_loading);
                        ImageHelper.loadCircleImage("",photoStatusView,R.drawable.ic_head_checking);
                        ApplicationUtil.showToast(this, "头像上传成功");
                        avatarUploaded = true;
                    }else{
                        ApplicationUtil.showToast(this, "上传头像失败，请重新上传");
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }else{
                ApplicationUtil.showToast(this, json.optString("desc", "服务器异常"));
            }
        }else{
            ApplicationUtil.showToast(this, "网络连接不可用");
        }
    }

    /**
     * Checks run in order, and the first failure shows a toast and returns: avatar, name, phone,
     * code, bank image, then house image. The name is not trimmed, so spaces count toward its
     * two-character minimum. The loading dialog opened here is closed by onCertificationResult or
     * by a catch block in uploadCertification.
     */
    private void submitCertification() {
        if (!avatarUploaded) {
            ApplicationUtil.showToast(this,"请先上传头像");
            return;
        }

        String name = nameEdit.getText().toString();
        if (TextUtils.isEmpty(name) || name.length() < 2) {
            ApplicationUtil.showToast(this, "姓名格式不正确");
            return;
        }
        if(!isPhoneValid()){
            ApplicationUtil.showToast(this, "手机格式不正确");
            return;
        }
        String code = codeEdit.getText().toString();
        if (TextUtils.isEmpty(code)) {
            ApplicationUtil.showToast(this, "请输入验证码");
            return;
        }
        // Both the URI and the preview are needed. For example, launchCamera sets bankUri before
        // capture, so if the camera is then cancelled, the URI exists but no image was ever shown.
        // The drawable check catches that case.
        if (bankUri == null || bankImage.getDrawable() == null) {
            ApplicationUtil.showToast(this, "请上传银行流水截图");
            return;
        }
        if (houseUri == null || houseImage.getDrawable() == null) {
            ApplicationUtil.showToast(this, "请上传房产证照片");
            return;
        }
        if(loadingDialog == null){
            loadingDialog = new LoadingDialog(this);
        }
        loadingDialog.show();
        ApplicationUtil.showToast(this,"图片数据较大，请耐心等候...");
        uploadCertification();
    }

    /** 上传实名认证数据 */
    private void uploadCertification() {
        try {
            String name = nameEdit.getText().toString();
            String phone = phoneEdit.getText().toString().trim();
            String code = codeEdit.getText().toString();
            // Converts the displayed income label back into its config value, so the server
            // receives the value and not the text.
            String income = LokApp.getInstance().getUserConfigManager().getConfigValue("income", incomeView.getText().toString());
            AsyncHttpHelper.RequestParams params = new AsyncHttpHelper.RequestParams();
            params.put("real_name", name);
            params.put("real_phone", phone);
            params.put("code", code);
            params.put("real_income", income);
            // Both URIs hold plain paths, either from getPathFromUri or from compression, so
            // getPath gives the file location.
            File bank = new File(bankUri.getPath());
            File house = new File(houseUri.getPath());
            params.put("bank_st_img", bank);
            params.put("house_cert_img", house);
            AppAsyncHttpHelper.httpsPost("/app/user/user_cert.php", params, new AsyncHttpHelper.OnHttpListener() {
                @Override
                public void onHttpListener(boolean result, Object data) {
                    onCertificationResult(result, (JSONObject) data);
                }

            });
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            ApplicationUtil.showToast(this, "未知操作(-1,-2)");
            if(loadingDialog != null){
                loadingDialog.dismiss();
            }
        } catch (NullPointerException e){
            e.printStackTrace();
            ApplicationUtil.showToast(this,"未知操作(-1,-1)");
            if(loadingDialog != null){
                loadingDialog.dismiss();
            }
        }
    }

    /** 实名认证数据上传结果 */
    private void onCertificationResult(boolean result, JSONObject payload) {
        if(loadingDialog != null){
            loadingDialog.dismiss();
        }
        if (result) {
            ApplicationUtil.showToast(this, payload.optString("desc"), Toast.LENGTH_LONG);
        } else {
            ApplicationUtil.showToast(this, "网络连接不可用");
        }
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        switch (id) {
            case R.id.header_img_btn_back:
                finish();
                break;
            case R.id.img_personal_user_photo:
                pickAvatar();
                break;
            case R.id.btn_get:
                requestSmsCode();
                break;
            case R.id.et_income:
                showIncomePicker();
                break;
            case R.id.btn_bank:
                pickBankStatement();
                break;
            case R.id.btn_house:
                pickHouseCert();
                break;
            case R.id.img_help:
                showHelp();
                break;
            case R.id.btn_submit:
                submitCertification();
                break;
        }
    }

    private void showHelp() {
        new HelpDialog(this).show();
    }

    /**
     * Only RESULT_OK is handled, so a cancelled capture leaves every field as it was, including a
     * URI preset by launchCamera. Avatar images go to crop (code 19) and are then uploaded. Bank
     * and house images are compressed and shown as a preview.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == RESULT_OK) {//RESULT_OK = -1,RESULT_CANCEL = 0;
            switch (requestCode) {
                //获取图片回调
                case PHOTO_ACTION_GALLERY_AVATAR:
                    if (data == null) {
                        ApplicationUtil.showToast(this, "图片获取异常");
                        break;
                    }
                    // The source URI is taken from the returned Intent through
                    // ApplicationUtil.getUri.
                    Uri avatarSourceUri = ApplicationUtil.getUri(this, data);
                    // A fresh output file is created so the crop writes to a new file rather than
                    // over the gallery source.
                    avatarUri = ImageHelper.createOriginalImageUri();
                    cropImage(avatarSourceUri, 400, 400, 19);
                    break;
                case PHOTO_ACTION_CAMERA_AVATAR:
                    // The returned Intent is not read, because the camera already wrote to
                    // avatarUri. Crop then reads and writes that same URI, replacing the captured
                    // photo.
                    cropImage(avatarUri, 400, 400, 19);
                    break;


                case PHOTO_ACTION_GALLERY_BANK:
                    if (data == null) {
                        ApplicationUtil.showToast(this, "图片获取异常");
                        break;
                    }
                    Uri bankSourceUri = ApplicationUtil.getUri(this, data);
                    Log.d("*-*-", "onActivityResult: bankUri = " + bankSourceUri);
                    // Uri.parse on a bare file path gives a URI with no scheme whose getPath is
                    // that path. compressOriginalImage and uploadCertification depend on this.
                    bankUri = Uri.parse(getPathFromUri(bankSourceUri));
                    // 压缩图片
                    bankUri = ImageHelper.compressOriginalImage(bankUri);
                    bankImage.setImageURI(bankUri);
                    Log.d("*-*-", "onActivityResult: " + bankUri);
                    break;
                case PHOTO_ACTION_CAMERA_BANK:
                    // 压缩图片
                    bankUri = ImageHelper.compressOriginalImage(bankUri);
                    // 显示
                    bankImage.setImageURI(bankUri);
                    Log.d("*-*-", "onActivityResult: mBankUri = " + bankUri);
                    break;
                case PHOTO_ACTION_GALLERY_HOUSE:
                    if (data == null) {
                        ApplicationUtil.showToast(this, "图片获取异常");
                        break;
                    }
                    Uri houseSourceUri = ApplicationUtil.getUri(this, data);
                    Log.d("*-*-", "onActivityResult: houseUri = " + houseSourceUri);
                    houseUri = Uri.parse(getPathFromUri(houseSourceUri));
                    houseUri = ImageHelper.compressOriginalImage(houseUri);
                    houseImage.setImageURI(houseUri);
                    Log.d("*-*-", "onActivityResult: " + houseUri);
                    break;
                case PHOTO_ACTION_CAMERA_HOUSE:
                    houseUri = ImageHelper.compressOriginalImage(houseUri);
                    houseImage.setImageURI(houseUri);
                    Log.d("*-*-", "onActivityResult: mHouseUri = " + houseUri);
                    break;
                // Code 19 is the one cropImage callers pass, so the avatar is uploaded only after
                // a crop that returned RESULT_OK.
                case 19:
                    // 头像裁剪完成后上传
                    uploadAvatar();
                    break;
            }
        }
    }
}
