/*
 * Shows bound devices from a JSON array string, one row each with a picture, name, device ID,
 * family member and an unbind action. The constructor parses the string once into `array`, and
 * getCount, getItem, getItemId and getView all read from it by position. Tapping the unbind text
 * opens a confirmation dialog. On confirm, a background thread posts the login uid and the row's
 * id to the server. It then passes the result in a Message to BindDevice.handler, but only when
 * that handler is set.
 */
package net.velsaro.app.adapter;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.BitmapFactory;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.HashMap;

import jk.himoli.com.cn.R;

import net.tortavia.app.AppContext;
import net.tortavia.app.ui.BindDevice;
import net.velsaro.app.common.BitmapManager;
import net.velsaro.app.common.StringUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DeviceListAdapter extends BaseAdapter {

    private Context      context;// 上下文
    /**
     * Device objects in display order; a list position indexes straight into this array.
     */
    private JSONArray array;
    private AppContext app;
    private BitmapManager bmpManager;

    public DeviceListAdapter(Context context,String jsonArrayString) {
        this.context = context;
        app = (AppContext) context.getApplicationContext();

        // The bitmap is decoded once here and handed to the one BitmapManager that every row's
        // image load goes through.
        bmpManager = new BitmapManager(
                BitmapFactory.decodeResource(context.getResources(),R.drawable.pic1));
        try {
            array = new JSONArray(jsonArrayString);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public int getCount() {
        return array.length();
    }

    @Override
    public JSONObject getItem(int position) {
        // optJSONObject returns null when the position is out of range or the element is not a
        // JSON object.
        return array.optJSONObject(position);
    }

    @Override
    public long getItemId(int position) {
        // optInt gives 0 when "id" is missing or not numeric. This id is what the unbind request
        // sends as sb_id.
        return getItem(position).optInt("id");
    }

    @Override
    public View getView(final int position, View convertView, final ViewGroup parent) {

        final JSONObject object = getItem(position);

        // A new row is inflated on every call and convertView is ignored, so no listener or tag
        // carries over from another row.
        View view = LayoutInflater.from(context).inflate(R.layout.utility_item, null);

        // 加载网络图片
        final String imgUrl = object.optString("sb_pic");
        final ImageView deviceLogo = (ImageView) view.findViewById(R.id.ib_device_img);
        if (!StringUtils.isEmpty(imgUrl) && imgUrl.startsWith("http://")) {
            bmpManager.loadBitmap(imgUrl, deviceLogo);
        }

        // 设备名称
        TextView tvTitle = (TextView) view
                .findViewById(R.id.list_title);
        // The "未知设备" fallback applies only when sb_name is absent; an empty string is shown as
        // empty.
        tvTitle.setText(object.optString("sb_name", "未知设备"));

        // 设备ID
        TextView tvDeviceId = (TextView) view.findViewById(R.id.tv_device_id);
        // optString without a fallback yields "" for a missing key, so the row then shows just the
        // "ID：" prefix.
        tvDeviceId.setText("ID：" + object.optString("deve_id"));

        //绑定人
        TextView tvConnectFamily = (TextView) view.findViewById(R.id.tv_connect_family);
        tvConnectFamily.setText("家人：" + object.optString("mem_name"));

        //解除绑定
        final TextView tvBindingIstrue = (TextView) view.findViewById(R.id.tv_binding_istrue);
        tvBindingIstrue.setTag(object);
        tvBindingIstrue.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {


                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                builder.setIcon(android.R.drawable.ic_dialog_info);
                builder.setTitle("解绑设备？");
                builder.setMessage("解除绑定后您将不能接收该设备回传的数据");
                builder.setPositiveButton(R.string.sure, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The request runs off the UI thread; its result reaches the screen only
                        // through the BindDevice handler.
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                Message msg = new Message();
                                // The BindDevice handler tells this unbind reply apart from its
                                // other messages by this code.
                                msg.what = 0x2000A;
                                HashMap<String,Object> params = new HashMap<String,Object>(){
                                    {
                                        put("action","deldeveice");
                                        put("userid",app.getLoginUid());
                                        // The position is captured from getView. The id is read
                                        // from `array` when the thread runs, not when the row was
                                        // drawn.
                                        put("sb_id",getItemId(position));
                                    }
                                };
                               try {
                                   // If getResult throws, msg.obj stays null and the handler still
                                   // receives the message with a null payload.
                                   msg.obj = app.getResult("http://api.example/action/json/deveice.jsp",
                                           params, null);
                               }catch (Exception e){
                                   e.printStackTrace();
                               }
                                // With no handler registered, the result is dropped.
                                if(BindDevice.handler!=null) {
                                    BindDevice.handler.sendMessage(msg);
                                }
                            }
                        }).start();
                    }
                });
                // A null listener means Cancel only dismisses the dialog.
                builder.setNegativeButton(R.string.cancle, null);
                builder.show();
            }
        });
        view.setTag(object);
        return view;
    }
}
