/*
 * Uploads one image file as a multipart POST on a background thread and reports the outcome
 * through a Handler. onPreExecute shows a spinner, doInBackground sends fixed form fields plus the
 * file and the upload date and returns the response body as JSON text, and onPostExecute turns
 * that text into an UPLOAD_OVER message carrying status, errorMsg and filePath, or code 2002 when
 * those keys are missing. The context must be an Activity, since it is cast to one when the
 * spinner is closed.
 */
package com.fenrimex.zzqy.photo;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.widget.TextView;

import com.fenrimex.zzqy.config.MyConstant;
import com.fenrimex.zzqy.ui.PhotoActivity;

import java.io.File;
import java.io.IOException;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.ParseException;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The String argument of execute is ignored; only the constructor fields drive the request.
 */
public class PhotoUploadTask extends AsyncTask<String, TextView, String> {
    private String url;
    private Handler handler;
    private File f;
    private Context context;
    private String fileUploadDate, fileUploadLocale;
    private ProgressDialog dialog = null;

    /**
     * fileUploadDate is sent verbatim as the fileUploadDate form field.
     */
    public PhotoUploadTask(Context context, String url, File f, Handler handler,
            String fileUploadDate) {

        this.url = url;
        this.f = f;
        this.handler = handler;
        this.context = context;
        this.fileUploadDate = fileUploadDate;
    }

    public PhotoUploadTask(Context context, String url, File f, Handler handler,
            String fileUploadDate, String fileUploadLocale) {

        this.url = url;
        this.f = f;
        this.handler = handler;
        this.context = context;
        this.fileUploadDate = fileUploadDate;
        this.fileUploadLocale = fileUploadLocale;
    }

    @Override
    protected void onPreExecute() {

        // A new dialog is made for each execution, bound to the given context.
        dialog = new ProgressDialog(context);
        dialog.setMessage("正在上传...");
        dialog.setIndeterminate(false);
        dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        dialog.show();
    }

    @Override
    protected String doInBackground(String... params) {
        // Starts empty so that any failure below yields the text {} rather than null.
        JSONObject json = new JSONObject();
        HttpClient client = new DefaultHttpClient();
        HttpPost httpPost = new HttpPost(url);
        HttpResponse response = null;
        HttpEntity entity = null;
        FileBody fileBody;
        try {
            fileBody = new FileBody(f);
            // These fixed values match those in PhotoActivity.uploadPhotoWithRetrofit field for
            // field.
            StringBody requestNo = new StringBody("123456789");
            StringBody fileUploadDate = new StringBody(this.fileUploadDate);
            StringBody clientId = new StringBody(MyConstant.clientId);
            StringBody channelCode = new StringBody("1010101010");
            StringBody encryptValue = new StringBody(
                    "ENCRYPT_VALUE_PLACEHOLDER");
            StringBody uploadFileName = new StringBody("DBFile");
            MultipartEntity reqEntity = new MultipartEntity();
            reqEntity.addPart("requestNo", requestNo);
            reqEntity.addPart("channelCode", channelCode);
            reqEntity.addPart("encryptValue", encryptValue);
            reqEntity.addPart("fileUploadDate", fileUploadDate);
            reqEntity.addPart("uploadFileName", uploadFileName);
            reqEntity.addPart("file", fileBody);
            reqEntity.addPart("clientId", clientId);
            httpPost.setEntity(reqEntity);

            // Network or encoding errors are only logged; response stays null and the empty JSON
            // object is returned.
            response = client.execute(httpPost);
        } catch (ClientProtocolException e) {

            e.printStackTrace();

        } catch (Exception e) {
            e.printStackTrace();
        }

        if (response != null) {

            int statusCode = response.getStatusLine().getStatusCode();
            // Only a 200 reply is parsed; other codes also fall through to the empty object.
            if (statusCode == HttpStatus.SC_OK) {

                entity = response.getEntity();
                String result;
                try {
                    // UTF-8 is used when the response declares no charset of its own.
                    result = EntityUtils.toString(entity, HTTP.UTF_8);
                    // If the body is not valid JSON, json keeps its earlier empty value.
                    json = new JSONObject(result);
                } catch (ParseException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }
        }
        return json.toString();
    }

    @Override
    protected void onPostExecute(String result) {
        super.onPostExecute(result);
        try {
            // A failed upload arrives here as {}, so getString("status") throws and code 2002 is
            // sent instead of UPLOAD_OVER.
            JSONObject json = new JSONObject(result);
            Message msg = new Message();
            msg.what = PhotoActivity.UPLOAD_OVER;
            Bundle bundle = new Bundle();
            bundle.putString("status", json.getString("status"));
            bundle.putString("errorMsg", json.getString("errorMsg"));
            bundle.putString("filePath", json.getString("filePath"));
            msg.setData(bundle);
            // The handler receives the message on its own thread, which for PhotoActivity is the
            // main thread.
            handler.sendMessage(msg);

        } catch (JSONException e) {
            e.printStackTrace();
            handler.sendEmptyMessage(2002);
        }
        if (context != null && !((Activity) context).isFinishing()) {
            dialog.dismiss();
        }
    }

}
