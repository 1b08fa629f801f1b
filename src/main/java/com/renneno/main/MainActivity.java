/*
 * Splash screen that decides, within a time limit, whether to show the guide or go to
 * WebViewActivity. One second after creation, a handler message checks the "isfirst" preferences.
 * A first launch goes to GuideActivity; otherwise a signed GET request asks the server whether the
 * guide was updated. On an update, the guide images are prefetched, and the guide opens only if
 * every image is in the disk cache. A negative answer, a parse or network error, or the 10-second
 * timer leads to WebViewActivity, and every exit except the timer's own cancels the timer task.
 */
package com.renneno.main;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;
import com.renneno.kl.R;
import com.renneno.util.Tools;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends Activity {
    private RequestQueue mQueue ;
    private SharedPreferences sp;
    private TimerTask task;
    private Timer timer;
    /**
     * Delay in milliseconds before the first-launch check; the 10-second timeout is counted from
     * the same start in onCreate.
     */
    private static final int DELAYTIME = 1000;

    /**
     * Created with the activity, so it runs on the main thread. It acts only on the what == 0
     * message sent from onCreate.
     */
    private Handler mHandler = new Handler(){
        public void handleMessage(Message msg) {
            if(msg.what == 0){
                boolean isFirst=sp.getBoolean("isFirst", true);
                if(isFirst){
                    // Stops the timeout so it cannot also open WebViewActivity after the guide has
                    // started.
                    task.cancel();
                    Intent intent=new Intent();
                    intent.setClass(MainActivity.this, GuideActivity.class);
                    startActivity(intent);
                    finish();
                }else {
                    getGuidTask();
                }
            }
        };
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        mQueue = Volley.newRequestQueue(this);
        sp = getSharedPreferences("isfirst", MODE_PRIVATE);

        // Timeout fallback: after 10 seconds it cancels every request tagged with this activity
        // (see setTag in getGuidTask) and opens WebViewActivity.
        task = new TimerTask(){
            public void run() {
                mQueue.cancelAll(MainActivity.this);
                goMain();
            }
        };
        timer = new Timer();
        timer.schedule(task, 10000);
        Message msg = mHandler.obtainMessage();
        msg.what = 0;
        mHandler.sendMessageDelayed(msg, DELAYTIME);
    }


    private void getGuidTask() {
        // The defaults "0" and "" are sent until GuideActivity has shown a guide and saved these
        // keys.
        final String original_guide = sp.getString("original_guide", "0");
        final String original_time = sp.getString("original_time", "");


        // 签名串按参数名排序拼接后取MD5
        String sign="channel=yingyongbao|city=170|guide_ctime="+original_time+"|guide_version="+original_guide+"|version=0.2.0|version_num=5|SIGN_SALT_PLACEHOLDER";
        // On a fresh install, the signed string reads "...guide_ctime=|guide_version=0|...", and
        // the same values go into the query. The MD5 of that string is sent as sign.
        String path="http://api.example/index/entry?channel=yingyongbao&version=0.2.0&version_num=5&city=170&" +
                "guide_version="+original_guide+"&guide_ctime="+original_time+"&sign="+Tools.md5(sign);

        JsonObjectRequest request = new JsonObjectRequest(Request.Method.GET,  path, null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject json) {
                        try {
                        	// Any parsed response ends the timeout before its fields are read; a
                        	// JSONException below still falls through to goMain.
                        	task.cancel();
                            String success=json.getString("success");
                            if("true".equals(success)){
                                JSONObject data = json.getJSONObject("data");
                                JSONObject ad  = data.getJSONObject("ad");
                                String is_update = ad.getString("is_update");
                                if("true".equals(is_update)){
                                    // Stored only as now_*; GuideActivity copies them to
                                    // original_* once the guide is shown. If the cache check
                                    // fails, the older version is therefore reported next time.
                                    sp.edit().putString("now_guide", ad.getString("guide_version")).commit();
                                    sp.edit().putString("now_ctime", ad.getString("guide_ctime")).commit();
                                    ImageLoader imageLoader=ImageLoader.getInstance();
                                    DisplayImageOptions options=new DisplayImageOptions.Builder()
                                            .cacheInMemory(true)
                                            .cacheOnDisk(true).build();
                                    JSONArray array = ad.getJSONArray("data");
                                    JSONObject object;
                                    Map<String,String> map;
                                    List<Map<String,String>> list=new ArrayList<Map<String,String>>();
                                    for(int i = 0;i < array.length();i++){
                                    	object = array.getJSONObject(i);
                                        map = new HashMap<String,String>();
                                        map.put("title",object.getString("title"));
                                        map.put("pic",object.getString("pic"));
                                        map.put("url",object.getString("url"));
                                        map.put("open_type", object.getString("open_type"));
                                        // Starts an asynchronous fetch into the memory and disk
                                        // caches, with no listener.
                                        imageLoader.loadImage(object.getString("pic"), options, null);
                                        list.add(map);
                                    }
                                      
                                    try {
										// Volley delivers this callback on the main thread, so the
										// fetches above get 2 seconds before the disk cache is
										// checked, with the screen held meanwhile.
										Thread.sleep(2000);
									} catch (InterruptedException e) {
										e.printStackTrace();
									}
                                      
                                    AppApplication application=(AppApplication)getApplication();
                                    boolean is_ok=true;
                                    JSONObject object_pic;
                                    for(int i = 0;i < array.length(); i++){
                                    	object_pic = array.getJSONObject(i);
                                    	String url=object_pic.getString("pic");
                                    	// Reads the public cache field set up by AppApplication; a
                                    	// single missing file is enough to skip the guide.
                                    	File file=application.diskCache.get(url);
                                    	if(file == null || !file.exists() || file.length() < 0){
                                    		is_ok=false;
                                    	}
                                    }
                                    // With an incomplete cache, the list is still passed along,
                                    // but to WebViewActivity instead of the guide.
                                    if(!is_ok){
                                    	Intent intent=new Intent(MainActivity.this, WebViewActivity.class);
                                        intent.putExtra("data", (Serializable)list);
                                        startActivity(intent);
                                        finish();
                                        return;
                                    }
                                    Intent intent=new Intent(MainActivity.this, GuideActivity.class);
                                    intent.putExtra("data", (Serializable)list);
                                    startActivity(intent);
                                    finish();
                                }else {
                                    goMain();
                                }
                            }else {
                                goMain();
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            goMain();
                        }

                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                task.cancel();
                goMain();
            }
        });
        // This tag lets the timeout task's cancelAll(MainActivity.this) drop the request.
        request.setTag(this);
        mQueue.add(request);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops the pending 10-second task if the activity is destroyed before it fires.
        timer.cancel();
    }

    /**
     * Finishes this screen after starting the next one, so Back does not return to the splash.
     */
    private void goMain() {
        Intent intent=new Intent(MainActivity.this, WebViewActivity.class);
        startActivity(intent);
        finish();
    }
}
