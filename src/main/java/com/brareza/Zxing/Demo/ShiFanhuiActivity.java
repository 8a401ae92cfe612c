package com.brareza.Zxing.Demo;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import java.util.HashMap;

import jk.himoli.com.cn.R;
import net.tellatra.util.Util;
import net.tortavia.app.AppContext;
import net.velsaro.app.api.AjaxXml;

import org.json.JSONObject;

/**
 * Opened with a scanned string in the "code" extra; it reads a service id out of it, subscribes to
 * that service, shows the server's answer and closes. It sets no layout.
 */
public class ShiFanhuiActivity extends Activity {
    private AppContext app;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        app=(AppContext) getApplication();

        Intent intent0=getIntent();
        String code=intent0.getStringExtra("code");
        // The code must contain "action=fuwu" (at any position, as CaptureActivity forwards it) and
        // also contain "fuwuid=" followed by the id; otherwise the activity closes.
        String[] parts=code.split("fuwuid=");
        if(code.indexOf("action=fuwu")>=0 && parts.length>1){
            loadfuwuData(true, AjaxXml.getInt(parts[1], 0));
        } else {
            finish();
        }

        System.out.println("intent:"+code);
    }
    /**
     * 后台提交服务记录，结果发给handler
     */
    private void loadfuwuData(final boolean isRefresh,final int fuwuid) {
        new Thread() {
            public void run() {
                Message msg = handler.obtainMessage(1);
                // The cache key is per user, for example "getfuwu" followed by the login uid.
                String cacheKey = "getfuwu" + app.getLoginUid();
                final HashMap<String , Object> params=new HashMap<String , Object>(){
                    {
                        put("action", "savefuwu");
                        put("userid", app.getLoginUid());
                        put("fuwuid", fuwuid);
                        put("pic", "all");
                    }
                };
                try {
                    msg.obj = app.getJSONObject(cacheKey, "http://api.healthapp.example/action/json_201411/apppush.jsp", isRefresh, params);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                handler.sendMessage(msg);
            }
        }.start();
    }

    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    Util.toastS(ShiFanhuiActivity.this, msg.obj == null ? getString(R.string.connection_error)
                            : ((JSONObject) msg.obj).optString("msg", getString(R.string.connection_error)));
                    finish();
                    break;
                default:
                    super.handleMessage(msg);
            }
        }
    };
}
