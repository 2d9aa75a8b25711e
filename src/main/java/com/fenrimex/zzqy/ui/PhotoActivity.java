/*
 * Shows one image chosen elsewhere and, on save, shrinks it, writes a JPEG copy into a temporary
 * folder and uploads that copy. The image path comes from the "path" intent extra; the save button
 * runs createBitmap, saveMyBitmap and then uploadPhotoWithRetrofit in that order, with
 * mProgressDialog open throughout. Upload outcomes come back as messages to mHandler: UPLOAD_OVER
 * with a true status returns the server file path to the caller through setResult and clears the
 * temporary folder, while code 2002 reports failure and keeps the screen open.
 */
package com.fenrimex.zzqy.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.fenrimex.zzqy.R;
import com.fenrimex.zzqy.config.MyConstant;
import com.fenrimex.zzqy.config.Url;
import com.fenrimex.zzqy.http.RetrofitManager;
import com.fenrimex.zzqy.photo.PhotoUploadTask;
import com.fenrimex.zzqy.util.BitmapUtil;
import com.fenrimex.zzqy.util.ToastUtil;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.download.ImageDownloader;
import com.socks.library.KLog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Response;

/**
 * 上传图片
 **/
@SuppressLint("NewApi")
public class PhotoActivity extends Activity implements View.OnClickListener {

    private ImageView mImageView;
    private Button mSave, mCancel;
    private Bitmap mBitmap;
    /**
     * Replaced in init by the intent's path extra; the initial text is never used as a file path.
     */
    private String mPath = "CropImageActivity";
    public int screenWidth = 0;
    public int screenHeight = 0;
    /**
     * Evaluated once when the Activity is constructed, so later changes to Url.HOUZUI do not
     * affect it.
     */
    public String URL = Url.uploadUrl();

    /**
     * Holds compressed copies awaiting upload; the whole folder is removed after a successful
     * upload.
     */
    private String imagePath = Environment.getExternalStorageDirectory()
            .getAbsolutePath() + "/img_interim/";

    private ProgressBar mProgressBar;
    private ProgressDialog mProgressDialog;
    /**
     * Together these bound the images that may be decoded at full size, in landscape or portrait.
     */
    private static final int MAX_IMAGE_WIDTH = 4000;
    private static final int MAX_IMAGE_HEIGHT = 3000;

    private String fileUploadLocale;
    /**
     * Message codes for mHandler; 2002 to 2005 are used as bare literals below, and UPLOAD_OVER is
     * also sent by PhotoUploadTask.
     */
    public static final int SHOW_PROGRESS = 2000;
    public static final int REMOVE_PROGRESS = 2001;
    public static final int UPLOAD_OVER = 2006;

    /**
     * Created on the main thread during construction, so every message it handles runs on the UI
     * thread and may touch views.
     */
    private Handler mHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case SHOW_PROGRESS:
                    mProgressBar.setVisibility(View.VISIBLE);
                    break;

                case REMOVE_PROGRESS:
                    // Drops any SHOW_PROGRESS still queued, so the bar is not shown again after
                    // being hidden.
                    mHandler.removeMessages(SHOW_PROGRESS);
                    mProgressBar.setVisibility(View.INVISIBLE);
                    break;
                case 2002:
                    // Failure path for non-200 replies, unparsable bodies and network errors.
                    mProgressDialog.dismiss();
                    Toast.makeText(PhotoActivity.this, "上传失败!!", Toast.LENGTH_LONG)
                            .show();
                    break;
                case 2003:
                    mProgressDialog.show();
                    break;
                case 2004:
                    mProgressDialog.dismiss();
                    Toast.makeText(PhotoActivity.this, "上传成功!!", Toast.LENGTH_LONG)
                            .show();
                    finish();
                    break;
                case 2005:
                    Bundle descBundle = msg.getData();
                    // A missing desc becomes an empty string, so fileUploadLocale is never null
                    // after this message.
                    fileUploadLocale = descBundle.getString("desc");
                    if (fileUploadLocale == null) {
                        fileUploadLocale = "";
                    }
                    break;
                case UPLOAD_OVER:
                    mProgressDialog.dismiss();
                    Bundle bundle = msg.getData();
                    KLog.e("upload", bundle.toString());
                    String status = bundle.getString("status");
                    String errorMsg = bundle.getString("errorMsg");
                    String filePath = bundle.getString("filePath");
                    // Only the exact text true counts as success; any other non-null status shows
                    // a toast and leaves the screen open so the user can retry.
                    if (status.equals("true")) {
                        Intent intent = new Intent();
                        intent.putExtra("path", filePath);
                        intent.putExtra("status", status);
                        intent.putExtra("errorMsg", errorMsg);
                        setResult(RESULT_OK, intent);
                        File deleteFile = new File(imagePath);
                        if (deleteFile.exists()) {
                            File[] files = deleteFile.listFiles();
                            if (files != null) {
                                // Files are deleted first because File.delete cannot remove a
                                // folder that still has entries.
                                for (File child : files) {
                                    child.delete();
                                }
                            }
                            deleteFile.delete();
                        }
                        finish();
                    } else {
                        Toast.makeText(PhotoActivity.this, "上传失败!!!", Toast.LENGTH_SHORT).show();
                    }
                    break;
            }
        }
    };

    @SuppressLint("NewApi")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.showphoto);
        // Built before init so the save button always finds the dialog ready.
        mProgressDialog = new ProgressDialog(this);
        mProgressDialog.setCanceledOnTouchOutside(false);
        // Back can close the dialog, but touches outside it cannot.
        mProgressDialog.setCancelable(true);
        mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        mProgressDialog.setMessage("正在提交...");
        init();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    private void init() {
        // Screen size must be known before a save, since createBitmap scales to it.
        getWindowWH();
        mPath = getIntent().getStringExtra("path");
        mImageView = findViewById(R.id.gl_modify_avatar_image);
        mSave = findViewById(R.id.gl_modify_avatar_save);
        mCancel = findViewById(R.id.gl_modify_avatar_cancel);
        mSave.setOnClickListener(this);
        mCancel.setOnClickListener(this);
        // ImageLoader needs a file scheme URI rather than a bare path.
        String uri = ImageDownloader.Scheme.FILE.wrap(mPath);
        ImageLoader.getInstance().displayImage(uri, mImageView);
        // Added after setContentView so the bar is overlaid, centered, on the layout.
        addProgressbar();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    // 获取屏幕宽高
    private void getWindowWH() {
        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        screenWidth = dm.widthPixels;
        screenHeight = dm.heightPixels;
    }

    /* 按钮Click事件 */
    @Override
    public void onClick(final View v) {
        switch (v.getId()) {
            case R.id.gl_modify_avatar_cancel:
                finish();
                break;
            case R.id.gl_modify_avatar_save:
                // The same dialog is reused, so its text is reset from the one set in onCreate.
                mProgressDialog.setMessage("正在上传...");
                mProgressDialog.show();
                // Screen width and height are the target size; see createBitmap for when they
                // apply.
                mBitmap = createBitmap(mPath, screenWidth, screenHeight);
                if (mBitmap == null) {
                    mProgressDialog.dismiss();
                    ToastUtil.show(this, "图片压缩出错!");
                    return;
                }
                // Keeps the source file name, so each upload overwrites an earlier copy with the
                // same name; a path without a slash gives the whole path.
                String filename = mPath
                        .substring(mPath.lastIndexOf("/") + 1);
                File file = saveMyBitmap(filename, mBitmap);
                if (mBitmap != null) {
                    // The bitmap is freed right after writing, since only the saved file is
                    // uploaded.
                    mBitmap.recycle();
                    mBitmap = null;
                }
                if (file == null) {
                    mProgressDialog.dismiss();
                    ToastUtil.show(this, "图片保存出错!");
                    return;
                }
                // The pattern yields local time as year-month-day hours:minutes:seconds in 24-hour
                // form.
                SimpleDateFormat formatter = new SimpleDateFormat(
                        "yyyy-MM-dd HH:mm:ss");
                Date curDate = new Date(System.currentTimeMillis());
                String fileUploadDate = formatter.format(curDate);
                uploadPhotoWithRetrofit(file, fileUploadDate);

                break;
            default:
                break;

        }
    }

    /**
     * 请求网络上传图片
     * <p>
     * 已被retrofit替代，方法保留
     */
    private void uploadPhoto(File file, String fileUploadDate) {
        // Runs the AsyncTask variant, which reports to mHandler with the same UPLOAD_OVER and 2002
        // codes.
        PhotoUploadTask photoUploadTask = new PhotoUploadTask(PhotoActivity.this,
                URL, file, mHandler, fileUploadDate);
        photoUploadTask.execute("");
    }

    /**
     * retrofit上传网络图片   替代uploadPhoto方法
     */
    private void uploadPhotoWithRetrofit(File file, String fileUploadDate) {
        // Field names and values match PhotoUploadTask, so the server sees the same form from both
        // upload paths.
        RequestBody requestNo = RequestBody.create(MediaType.parse("multipart/form-data"), "123456789");
        RequestBody channelCode = RequestBody.create(MediaType.parse("multipart/form-data"), "1010101010");
        RequestBody encryptValue = RequestBody.create(MediaType.parse("multipart/form-data"), "ENCRYPT_VALUE_PLACEHOLDER");
        RequestBody fileUploadDateBody = RequestBody.create(MediaType.parse("multipart/form-data"), fileUploadDate);
        RequestBody uploadFileName = RequestBody.create(MediaType.parse("multipart/form-data"), "DBFile");
        RequestBody clientId = RequestBody.create(MediaType.parse("multipart/form-data"), MyConstant.clientId);

        // The whole saved file becomes the body of the file part, which is named after the saved
        // copy.
        RequestBody requestImgFile = RequestBody.create(MediaType.parse("multipart/form-data"), file);
        KLog.e(BitmapUtil.getFileSize(file));
        MultipartBody.Part requestImgPart = MultipartBody.Part.createFormData("file", file.getName(), requestImgFile);

        Call<ResponseBody> call = RetrofitManager.getInstance().uploadPhoto(requestNo, channelCode, encryptValue,
                fileUploadDateBody, uploadFileName, requestImgPart, clientId);
        call.enqueue(new retrofit2.Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                try {
                    // Any non-200 code counts as failure without reading the body.
                    if (response.code() == 200) {
                        Message msg = mHandler.obtainMessage();
                        msg.what = UPLOAD_OVER;
                        // The body must contain status, errorMsg and filePath; a missing key
                        // throws JSONException and is reported as 2002.
                        JSONObject json = new JSONObject(response.body().string());
                        Bundle bundle = new Bundle();
                        bundle.putString("status", json.getString("status"));
                        bundle.putString("errorMsg", json.getString("errorMsg"));
                        bundle.putString("filePath", json.getString("filePath"));
                        msg.setData(bundle);
                        mHandler.sendMessage(msg);
                    } else {
                        mHandler.sendEmptyMessage(2002);
                    }
                } catch (JSONException e) {
                    KLog.e("解析错误");
                    mHandler.sendEmptyMessage(2002);
                } catch (IOException e) {
                    KLog.e("IO错误");
                    mHandler.sendEmptyMessage(2002);
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                // Connection errors and cancellations land here and show the same failure toast.
                mHandler.sendEmptyMessage(2002);
            }
        });
    }


    /**
     * Kept invisible until a SHOW_PROGRESS message arrives.
     */
    protected void addProgressbar() {
        mProgressBar = new ProgressBar(this);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        params.gravity = Gravity.CENTER;
        addContentView(mProgressBar, params);
        mProgressBar.setVisibility(View.INVISIBLE);
    }

    /**
     * Decodes srcPath either at full size or downsampled; returns null when decoding throws or
     * when BitmapFactory cannot decode the file.
     */
    private static Bitmap createBitmap(String srcPath, int w, int h) {
        Bitmap bit = null;
        try {
            BitmapFactory.Options newOpts = new BitmapFactory.Options();
            // The first pass reads only outWidth and outHeight without allocating pixels.
            newOpts.inJustDecodeBounds = true;
            newOpts.inPreferredConfig = Bitmap.Config.RGB_565;
            // 只读取图片尺寸
            BitmapFactory.decodeFile(srcPath, newOpts);
            int width = newOpts.outWidth;
            int height = newOpts.outHeight;
            // Full decoding is allowed when the sides fit under 4000 by 3000 in either orientation
            // and BitmapUtil.getFileSize reports less than 1.5; for example 3500 by 2800 passes,
            // 4200 by 2000 does not.
            if (((height < MAX_IMAGE_HEIGHT && width < MAX_IMAGE_WIDTH)
                    || (height < MAX_IMAGE_WIDTH && width < MAX_IMAGE_HEIGHT))
                    && BitmapUtil.getFileSize(new File(srcPath)) < 1.5) {
                bit = BitmapFactory.decodeFile(srcPath);
            } else {
                double zoomScale;
                int destWidth;
                int destHeight;
                // When both sides reach the screen size, the longer side sets the scale: a 4000 by
                // 3000 image on a 1080 by 1920 screen gives zoomScale 4000/1080, about 3.70, with
                // destWidth 1080 and destHeight 810.
                if (width >= w && height >= h) {

                    if (width > height) {
                        zoomScale = (double) width / w;
                        destWidth = w;
                        destHeight = (int) (height / zoomScale);

                    } else {
                        zoomScale = (double) height / h;
                        destHeight = h;
                        destWidth = (int) (width / zoomScale);

                    }
                } else {
                    // Smaller images get zoomScale 0, so inSampleSize becomes 5.
                    zoomScale = 0;
                    destWidth = width;
                    destHeight = height;
                }
                BitmapFactory.Options newOpts2 = new BitmapFactory.Options();
                // BitmapFactory rounds inSampleSize down to a power of two, so 3.70 gives 8 and 5
                // gives 4; the 4000 by 3000 example decodes at 500 by 375.
                newOpts2.inSampleSize = (int) zoomScale + 5;
                newOpts2.inJustDecodeBounds = false;
                newOpts2.outHeight = destHeight;
                newOpts2.outWidth = destWidth;
                bit = BitmapFactory.decodeFile(srcPath, newOpts2);
            }
        } catch (Exception e) {
            KLog.e("image", "获取图片异常:" + e.getMessage());
            return null;
        }
        return bit;
    }

    /**
     * Writes bit as JPEG at quality 80 into imagePath under filename, replacing any file of that
     * name; returns null if writing throws IOException.
     */
    public File saveMyBitmap(String filename, Bitmap bit) {
        File dir = new File(imagePath);
        if (!dir.exists()) {
            dir.mkdirs();
        }
        File f = new File(imagePath + filename);
        try {
            f.createNewFile();
            FileOutputStream fOut = new FileOutputStream(f);
            bit.compress(Bitmap.CompressFormat.JPEG, 80, fOut);
            fOut.flush();
            fOut.close();
        } catch (IOException e) {
            f = null;
        }
        return f;
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

}
