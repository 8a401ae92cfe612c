/*
 * Shows the logged-in user's avatar, nickname and account on a menu screen, and routes each menu
 * row click to another screen, a share action or a logout. onCreate fills the header from
 * AppContext's login info. It also registers a broadcast receiver that updates the header when the
 * profile broadcast arrives, and onDestroy unregisters it, so the two calls must stay paired. The
 * invite row saves a screenshot to external storage, copies a download link to the clipboard and
 * offers both through a share chooser. Logout asks for confirmation, clears the session state,
 * opens the login screen and finishes the hosting parent activity.
 */
package net.tortavia.app.ui;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.text.ClipboardManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

import jk.himoli.com.cn.R;

import net.tortavia.app.AppContext;
import net.tellatra.util.Util;
import net.velsaro.app.bean.User;
import net.velsaro.app.common.BitmapManager;
import net.velsaro.app.common.ImageUtils;
import net.velsaro.app.common.StringUtils;

public class More extends BaseActivity {

    private AppContext app;
    private User user;

    private ImageView ivIcon;
    private TextView tvNick;
    private TextView tvAccount;
    private BitmapManager bmpManager;

    private BroadcastReceiver mReceiver;

    /**
     * The name is fixed, so each invite overwrites the previous screenshot at the root of external
     * storage.
     */
    private static final String IMAGE_FILE_NAME = "tmp_yishihu_icon.jpg";// 临时文件名


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        app = (AppContext) getApplication();
        user = app.getLoginInfo();

        // Decoded once and handed to BitmapManager as its default bitmap for the avatar view.
        Bitmap defaultBm = BitmapFactory.decodeResource(this.getResources(), R.drawable.logo_default1);
        bmpManager = new BitmapManager(defaultBm);

        // The layout must be set before the findViewById calls below, or they return null.
        setContentView(R.layout.more);

        ivIcon = (ImageView)findViewById(R.id.more_iv_icon);
        tvNick = (TextView)findViewById(R.id.more_tv_nick);
        tvAccount = (TextView)findViewById(R.id.more_tv_account);

        String imgUrl = user.getFace();
        if (!StringUtils.isEmpty(imgUrl) && imgUrl.startsWith("http://")) {
            bmpManager.loadBitmap(imgUrl, ivIcon);
        }

        tvNick.setText(user.getName());
        tvAccount.setText(user.getAccount());

        // Broadcasts on this action carry an int "action" extra that selects what changed; a
        // missing extra reads as 0, matches no case and is ignored.
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("jk.tortavia.com.cn.PROFILE");
        mReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                switch (intent.getIntExtra("action", 0)) {
                case 131079: { // 昵称已更新
                    // Re-reads the whole login info rather than taking the name from the intent,
                    // so the nickname shown is whatever AppContext now holds.
                    user = app.getLoginInfo();
                    tvNick.setText(user.getName());
                }
                break;
                case 131080: { // 头像已更新
                    String url = intent.getStringExtra("url");
                    if (!StringUtils.isEmpty(url) && url.startsWith("http://")) {
                        bmpManager.loadBitmap(url, ivIcon);
                    }
                }
                break;
                }
            }
        };
        // Registered for the activity's lifetime; onDestroy unregisters this same instance.
        registerReceiver(mReceiver, intentFilter);
    }

    /**
     * Dispatches clicks by view id; any id not listed falls to default and does nothing.
     */
    public void onClick(View v) {
        Intent intent = null;
        switch (v.getId()) {
        case R.id.more_ll_myprofile: //我的资料
        {
            intent = new Intent(this, MyProfile.class);
            // MyProfile receives the logged-in uid under "userid".
            int uid = app.getLoginUid();
            intent.putExtra("userid", uid);
            startActivity(intent);
        }
        break;
        case R.id.more_ll_edtprofile: //编辑资料
        {
            intent = new Intent(this, EditMyProfile.class);
            startActivity(intent);
        }
        break;
        case R.id.more_ll_bean:
        {
            intent = new Intent(this, HappyBean.class);
            startActivity(intent);
        }
        break;
        // The screenshot is taken from the parent activity rather than from this one.
        case R.id.more_ll_invite:
            //先截屏,并将图片保存在手机上
            Bitmap bitmap = ImageUtils.takeScreenShot(getParent());
            String strPath = Environment.getExternalStorageDirectory() + "/" +IMAGE_FILE_NAME;
            File file = new File(strPath);

            FileOutputStream fOut = null;
            try {
                fOut = new FileOutputStream(file);
                // The bitmap is first compressed as JPEG at quality 80 into memory, and the bytes
                // are then written to the file in one call; if writing throws, the exception is
                // printed and the share below still runs.
                ByteArrayOutputStream  baos  =   new  ByteArrayOutputStream (); 
                bitmap.compress(Bitmap.CompressFormat.JPEG, 80, baos);
                fOut.write(baos.toByteArray());
                fOut.close();
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                if (fOut != null) {
                    try { fOut.close(); } catch (IOException e) { e.printStackTrace(); }
                }
            }

            //将http地址复制到剪贴板
            String http = "http://app.example/down_moli.html";
            // The same link goes both to the clipboard and into EXTRA_TEXT of the share intent.
            ClipboardManager clipBoard = (ClipboardManager)getSystemService(CLIPBOARD_SERVICE);
            clipBoard.setText(http);
 
    			intent = new Intent(Intent.ACTION_SEND);  
        		intent.setType("image/*");
    			intent.putExtra(Intent.EXTRA_SUBJECT,"Hi.茉莉");
    			intent.putExtra(Intent.EXTRA_TEXT, http);
    			intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(file));
    			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

    			// Wraps the send intent in a chooser titled with this activity's title; the toast
    			// that follows reports the clipboard copy.
    			startActivity(Intent.createChooser(intent,getTitle()));
            Util.toastL(getParent(), "内容已复制到剪贴板");
            break;
        case R.id.more_ll_myorder: //我的订单
        {
            // The order row and the service row both open PhoneCareService, passing the page
            // address under "http" and a screen title under "title"; each address carries the
            // login uid as a query parameter.
            intent = new Intent(this, PhoneCareService.class);
            intent.putExtra("http", "http://app.example/html/shop_dingdan.html?weixin_id=YOUR_WEIXIN_ID&userid=" + app.getLoginUid());
            intent.putExtra("title", "我的订单");
            startActivity(intent);
        }
        break;
        case R.id.more_ll_service: //一键关爱服务
        {
            intent = new Intent(this, PhoneCareService.class);
            intent.putExtra("http", "http://app.example/action/json/call/call_my.html?userid=" + app.getLoginUid());
            intent.putExtra("title", "一键关爱服务");
            startActivity(intent);
        }
        break;
        case R.id.more_ll_appointment: //体检预约
        {
            intent = new Intent(this, MyAppointment.class);
            startActivity(intent);
        }
        break;
        case R.id.more_ll_history: //历史记录
        {
            intent = new Intent(this, DoctorChatHistory.class);
            startActivity(intent);
        }
        break;
        case R.id.more_ll_setting: //设置
        {
            intent = new Intent(this, Settings.class);
            startActivity(intent);
        }
        break;
        case R.id.more_ll_logout: //退出
        {
            // Nothing is cleared until the positive button is pressed; the negative listener is
            // empty and only dismisses the dialog.
            new AlertDialog.Builder(this).setTitle("退出").setMessage("退出帐号无法了解家人状况").setPositiveButton(R.string.confirm,
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            // Session state is torn down through AppContext in this order: logout
                            // call, login info, cookies, app cache, shared preferences.
                            app.Logout();
                            app.cleanLoginInfo();
                            app.cleanCookie();
                            app.clearAppCache();
                            app.clearSharedPreferences();

                            // Starts the login screen first, then finishes the parent, which
                            // closes the container hosting this screen and not just this activity.
                            startActivity(new Intent(More.this, UserLogin.class));
                            More.this.getParent().finish();
                        }
                    }).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {}
                    }).show();
        }
        break;
        default:
            break;
        }
    }

    @Override
    protected void onDestroy() {
        // Unregisters the receiver registered in onCreate; without this call the receiver would
        // stay registered after the activity is gone.
        unregisterReceiver(mReceiver);
        super.onDestroy();
    }
}
