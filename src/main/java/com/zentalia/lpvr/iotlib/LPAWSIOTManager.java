/*
 * Connects this device to an AWS IoT thing shadow over MQTT and to an HTTP backend, both
 * authorized by an access token that the account object fetches asynchronously. One process-wide
 * instance is built on the first getInstance call; its constructor sets up the request environment
 * and local preferences, reads ANDROID_ID (the thing name in every shadow topic), and registers
 * the device when the account state is 0. Registration connects MQTT and only then subscribes to
 * the shadow update and get accepted topics. Update messages are acknowledged as reported state
 * and then turned into navigation, page selection or phone calls. The location methods chain
 * location lookup or input checks, token fetch, HTTP request and JSON parsing, and end in an
 * IotCloudCallback or only in the log.
 */
package com.zentalia.lpvr.iotlib;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.location.Location;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.text.TextUtils;
import android.util.Log;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.gson.Gson;
import com.zentalia.lpvr.avslib.LPAVSManager;
import com.zentalia.lpvr.avslib.utility.AvsUtil;
import com.zentalia.lpvr.iotlib.iot.action.IOTAccountRequestManager;
import com.zentalia.lpvr.iotlib.iot.action.IOTLocalPreference;
import com.zentalia.lpvr.iotlib.iot.action.MqttHelper;
import com.zentalia.lpvr.iotlib.iot.model.NovemberBean;
import com.zentalia.lpvr.iotlib.iot.model.PublishBean;
import com.zentalia.lpvr.iotlib.iot.model.SubscribeTopicBean;
import com.zentalia.lpvr.iotlib.iot.model.callback.IotSubscribeCallback;
import com.zentalia.lpvr.iotlib.iot.model.upload.DefaultLocationUpload;
import com.zentalia.lpvr.iotlib.iot.model.upload.LocationUpload;
import com.zentalia.lpvr.iotlib.okhttp.HttpRequestUtils;
import com.zentalia.lpvr.iotlib.okhttp.OkHttpResponseItem;
import com.zentalia.lpvr.iotlib.util.LocationUtil;
import com.zentalia.lpvr.lpvrbean.ResponseEntity;
import com.zentalia.lpvr.lpvrcallback.IotCloudCallback;

import java.util.List;
import java.util.UUID;

/**
 * 描述 ：AWS 物联网通信
 */
public class LPAWSIOTManager {

    //物联网账户
    private final LPAWSIOTAccount account;
    /**
     * Always the application context, set in the constructor, so the long-lived singleton keeps no
     * Activity alive; it is used for intents, contact queries and location.
     */
    private final Context context;
    /**
     * May be null; every use checks it first, so NavigateAction lists and PageAction messages are
     * dropped while no listener is set.
     */
    private IotSubscribeCallback subscribeCallback;
    @SuppressLint("StaticFieldLeak")
    private static volatile LPAWSIOTManager instance;
    /**
     * One Gson instance parses every HTTP body and shadow message and serializes the shadow reply.
     */
    private Gson gson=new Gson();
    /**
     * Read once in the constructor; it is the thing name in the shadow topics, the id passed to
     * MQTT registration and subscription, and part of each live location upload.
     */
    private String androidId;
    /**
     * Fused location client; requestLocation checks it for null before use.
     */
    private final FusedLocationProviderClient locationClient;

    /**
     * Double-checked creation: only the first caller's context is used, and any context passed
     * later is ignored.
     */
    public static LPAWSIOTManager getInstance(@NonNull Context context) {
        if (instance == null) {
            synchronized (LPAVSManager.class) {
                if (instance == null) {
                    instance = new LPAWSIOTManager(context);
                }
            }
        }
        return instance;
    }

    /**
     * 请求GPS最后一次位置
     */
    private void requestLocation(final LocationUtil.LocationCallBack callback){
        // Nothing is requested unless LocationUtil.checkPermission returns true for this context
        // and callback; otherwise the method just returns.
        if(locationClient!=null && LocationUtil.checkPermission(context,callback)){
            //请求GPS最后一次位置
            locationClient.getLastLocation()
                    .addOnSuccessListener(new OnSuccessListener<Location>() {
                        @Override
                        public void onSuccess(Location location) {
                            // The last known location can be null when no fix is cached, so the
                            // code falls back to LocationUtil.getCurrentLocation with the same
                            // callback.
                            if (location != null) {
                                //Google定位成功
                                Log.i("IOT_TAG", "LPAWSIOTManager : google定位成功...");
                                callback.onSuccess(location);
                            }else {
                                //请求系统定位
                                LocationUtil.getCurrentLocation(context,callback);
                            }
                        }
                    }).addOnFailureListener(new OnFailureListener() {
                // A failed lookup takes the same system-location fallback, so the callback gets a
                // result from at most one of the two sources.
                @Override
                public void onFailure(@NonNull Exception e) {
                    //请求系统定位
                    LocationUtil.getCurrentLocation(context,callback);
                }
            });
        }
    }

    private LPAWSIOTManager(@NonNull Context context) {
        // Later steps pass the raw context parameter, but the field keeps only the application
        // context.
        this.context = context.getApplicationContext();
        //设置域名模式
        IOTAccountRequestManager.setEnvironment(this.context, true);
        //初始化本地运行配置
        IOTLocalPreference.init(context);
        //初始化 AWS IOT Account
        account = new LPAWSIOTAccount(context,this);
        //ANDROIDID
        androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        // androidId and locationClient are assigned before the registration below, because
        // registerDevice reads androidId.
        locationClient= LocationServices.getFusedLocationProviderClient(this.context);
        // Only account state 0 triggers registration at construction, and it is not forced; any
        // other state waits for an explicit registerDevice call.
        if(account.getAccountState()== 0){
            registerDevice(false);
        }
    }

    public LPAWSIOTAccount getLPAWSIOTAccount() {
        return account;
    }

    /**
     * 设置消息到来回调
     */
    public void setIotSubscribeCallback(IotSubscribeCallback subscribeCallback) {
        // Replaces any earlier listener; passing null turns off the listener-based dispatch in
        // subscribeTopicUpdate.
        this.subscribeCallback = subscribeCallback;
    }

    /**
     * 获取默认位置
     *
     * @param userId 客户 uid
     * @param callback 执行回调
     */
    public void iotGetDefaultLocation(final String userId, final IotCloudCallback callback) {
        // With a null account nothing happens and the callback is never called; the steps are
        // input check, token fetch, HTTP request, then body parsing.
        if(account!=null) {
            // An empty userId or a null callback stops the request; the failure message is
            // reported only when a callback exists to receive it.
            if (TextUtils.isEmpty(userId)||callback==null) {
                if (callback != null) {
                    callback.onFailure("Incomplete information...");
                }
                return;
            }
            account.fetchAccessToken(new TokenCallback() {

                @Override
                public void onToken(String accessToken) {
                    IOTAccountRequestManager.getLocation(userId, accessToken, new HttpRequestUtils.ResultCallback() {

                        @Override
                        public void onSuccess(Object object) {
                            // Result mapping: a parsed body whose code equals the string "0" goes
                            // to onSuccess with the ResponseEntity, any other code goes to
                            // onFailure with its message, and a missing item, empty body or null
                            // parse result goes to onFailure with a bare Exception.
                            if (object != null && object instanceof OkHttpResponseItem) {
                                OkHttpResponseItem responseItem = (OkHttpResponseItem) object;
                                String body = responseItem.body;
                                Log.i("IOT_TAG", "LPAWSIOTManager : 获取默认位置成功 : body === " + body);
                                if(!TextUtils.isEmpty(body)){
                                    // Gson returns null for a body such as the literal null, which
                                    // the check below turns into a failure.
                                    ResponseEntity responseEntity=gson.fromJson(body,ResponseEntity.class);
                                    if(responseEntity!=null){
                                        if(TextUtils.equals("0",responseEntity.getCode())){
                                            //获取成功
                                            callback.onSuccess(responseEntity);
                                        }else {
                                            //获取失败
                                            callback.onFailure(responseEntity.getMessage());
                                        }
                                    }else {
                                        callback.onFailure(new Exception());
                                    }
                                } else {
                                    callback.onFailure(new Exception());
                                }
                            } else {

                                callback.onFailure(new Exception());
                            }
                        }


                        @Override
                        public void onFailure(Exception e) {
                            // Network errors reach the caller unchanged.
                            e.printStackTrace();
                            callback.onFailure(e);
                        }
                    });

                }

                @Override
                public void onNotLoggedIn() {
                    // IotCloudCallback.onFailure is called with either a String or an Exception; a
                    // missing login uses the String form "not login".
                    callback.onFailure("not login");
                }

                @Override
                public void onError(Exception e) {
                    e.printStackTrace();
                    callback.onFailure(e);
                }
            });
        }
    }

    /**
     * 上传默认位置
     *
     * @param defaultLocationUpload 默认位置
     * @param callback 执行回调
     */
    public void iotUploadDefaultLocation(@NonNull final DefaultLocationUpload defaultLocationUpload, final IotCloudCallback callback) {

        // The null check still runs despite @NonNull, because the annotation is not enforced at
        // run time.
        if(account!=null) {
            if (defaultLocationUpload==null||callback==null) {
                if (callback != null) {
                    callback.onFailure("Incomplete information...");
                }
                return;
            }
            account.fetchAccessToken(new TokenCallback() {

                @Override
                public void onToken(String accessToken) {
                    // Same token, request and response mapping as iotGetDefaultLocation, but the
                    // request is saveDefaultLocation.
                    IOTAccountRequestManager.saveDefaultLocation(defaultLocationUpload, accessToken, new HttpRequestUtils.ResultCallback() {

                        @Override
                        public void onSuccess(Object object) {
                            // Same code "0" rule: success gives the ResponseEntity, a nonzero code
                            // gives its message, and anything unparsable gives a bare Exception.
                            if (object != null && object instanceof OkHttpResponseItem) {
                                OkHttpResponseItem responseItem = (OkHttpResponseItem) object;
                                String body = responseItem.body;
                                Log.i("IOT_TAG", "LPAWSIOTManager : 上传默认位置成功 : body === " + body);

                                if(!TextUtils.isEmpty(body)){
                                    ResponseEntity responseEntity=gson.fromJson(body,ResponseEntity.class);
                                    if(responseEntity!=null){
                                        if(TextUtils.equals("0",responseEntity.getCode())){
                                            //获取成功
                                            callback.onSuccess(responseEntity);
                                        }else {
                                            //获取失败
                                            callback.onFailure(responseEntity.getMessage());
                                        }
                                    }else {
                                        callback.onFailure(new Exception());
                                    }
                                } else {
                                    callback.onFailure(new Exception());
                                }

                            } else {

                                callback.onFailure(new Exception());
                            }
                        }


                        @Override
                        public void onFailure(Exception e) {
                            e.printStackTrace();
                            callback.onFailure(e);
                        }
                    });
                }

                @Override
                public void onNotLoggedIn() {
                   callback.onFailure("not login");
                }

                @Override
                public void onError(Exception e) {
                    e.printStackTrace();
                    callback.onFailure(e);
                }
            });
        }
    }

    /**
     * 上传实时位置
     */
    public void iotUploadLocation(){
        // Steps run in order: location, then token, then upload. There is no caller callback, so
        // every outcome, including a missing login, reaches only the log or nothing at all.
        if(account!=null){
            requestLocation(new LocationUtil.LocationCallBack() {
                @Override
                public void onSuccess(final Location location) {
                    Log.i("IOT_TAG", "LPAWSIOTManager : 位置获取成功 : location.getLongitude = "+location.getLongitude()+",location.getLatitude = "+location.getLatitude());

                    account.fetchAccessToken(new TokenCallback() {
                        @Override
                        public void onToken(String accessToken) {
                            Log.i("IOT_TAG", "LPAWSIOTManager : 开始上传位置...");
                            // The upload pairs latitude and longitude with androidId, so the
                            // server can tell which device sent the position.
                            IOTAccountRequestManager.saveLiveLocation(new LocationUpload(location.getLatitude(),location.getLongitude(),androidId), accessToken, new HttpRequestUtils.ResultCallback() {
                                @Override
                                public void onSuccess(Object object) {
                                    if (object != null && object instanceof OkHttpResponseItem) {

                                        OkHttpResponseItem responseItem = (OkHttpResponseItem) object;
                                        String body = responseItem.body;
                                        Log.i("IOT_TAG", "LPAWSIOTManager : 位置上传成功 : body === " + body);
                                        // Only the log shows whether the server returned code "0".
                                        if(!TextUtils.isEmpty(body) && TextUtils.equals("0",gson.fromJson(body,ResponseEntity.class).getCode())){
                                            //上传成功
                                        }
                                    }
                                }


                                @Override
                                public void onFailure(Exception e) {
                                    e.printStackTrace();
                                }
                            });
                        }

                        @Override
                        public void onNotLoggedIn() {
                        }

                        @Override
                        public void onError(Exception e) {
                            e.printStackTrace();
                        }
                    });
                }

                @Override
                public void onFail(String msg) {
                    // Reached when LocationUtil reports a failure; the upload is skipped.
                    Log.i("IOT_TAG", "LPAWSIOTManager : 位置获取失败 :"+msg);
                }
            });
        }
    }



    /**
     * 注册设备
     */
    public void registerDevice(final boolean forced){
        String securityToken= UUID.randomUUID().toString();
        System.out.println("androidId == "+androidId);
        // Registration needs a token first. When not logged in the call does nothing, and errors
        // are only printed.
        account.fetchAccessToken(new TokenCallback() {
            @Override
            public void onToken(String accessToken) {
                    // forced comes from the caller; the constructor passes false.
                    MqttHelper.INSTANCE.registerDevice(context,accessToken,forced,androidId,null,"DEVICE","SPEAKER",new MqttHelper.OnConnectedListener() {
                        @Override
                        public void onConnected() {
                            Log.i("IOT_TAG", "LPAWSIOTManager : 设备注册成功...");
                            // Subscriptions are made inside onConnected because they need the MQTT
                            // connection that registration sets up. The update topic is subscribed
                            // before the get topic.
                            subscribeTopicUpdate();
                            subscribeTopicGet();
                        }
                    });
            }

            @Override
            public void onNotLoggedIn() {
            }

            @Override
            public void onError(Exception e) {
                e.printStackTrace();
            }
        });

    }

    /**
     * Delegates to the shared MqttHelper; subscriptions come back only through another
     * registerDevice call, which subscribes again once it connects.
     */
    public void disconnect() {
        MqttHelper.INSTANCE.disconnect();
    }

    public void subscribeTopicUpdate(){


        // For androidId "abc123" the topic is "$aws/things/abc123/shadow/update/accepted", the
        // shadow topic that carries accepted update documents.
        String subscribeTopic=String.format("$aws/things/%s/shadow/update/accepted",androidId);
        MqttHelper.INSTANCE.subscribeTopic(subscribeTopic, androidId, new MqttHelper.OnMessageArrived() {
            @Override
            public void onNewMessage(String response) {
                AvsUtil.printLongLog("IOT_TAG", "LPAWSIOTManager : Update订阅成功 : response === "+response);

                // Empty messages and messages that parse to null are ignored.
                if(!TextUtils.isEmpty(response)) {
                    final SubscribeTopicBean subscribeTopicBean = gson.fromJson(response, SubscribeTopicBean.class);
                    if(subscribeTopicBean!=null) {
                        System.out.println("subscribeTopicBean === "+subscribeTopicBean.toString());
                        SubscribeTopicBean.StateBean topicBeanState=subscribeTopicBean.getState();
                        // Messages without a desired section are skipped. This includes the
                        // accepted echo of this device's own reply, since the reply's desired is
                        // null and Gson omits null fields.
                        if(topicBeanState!=null&&topicBeanState.getDesired()!=null) {
                            System.out.println("topicBeanState === "+topicBeanState.toString());
                            // The reply copies origin and simpleCard from desired into reported
                            // and sets result to "success" before the action runs, so a later
                            // dispatch that does nothing is still reported as success.
                            final PublishBean publishBean = new PublishBean();
                            publishBean.getState().setDesired(null);
                            publishBean.getState().getReported().setOrigin(topicBeanState.getDesired().getOrigin());
                            publishBean.getState().getReported().setSimpleCard(topicBeanState.getDesired().getSimpleCard());
                            publishBean.getState().getReported().setResult("success");

                            System.out.println("0000000000000000");

                            // Publishes to "$aws/things/<androidId>/shadow/update", the topic
                            // whose accepted result arrives back on the subscription above.
                            MqttHelper.INSTANCE.publish(String.format("$aws/things/%s/shadow/update", androidId), gson.toJson(publishBean));
                            System.out.println("1111111111111111111111");
                            String simpleCard=topicBeanState.getDesired().getSimpleCard();

                            // Switching on a null String would throw, so null and empty values
                            // stop here; unknown card names fall through and only the reply is
                            // sent.
                            if(!TextUtils.isEmpty(simpleCard)) {
                                switch (simpleCard) {
                                    // With exactly one place, maps opens at once. With a list of
                                    // size 0 or 2 or more, the listener gets a NovemberBean with
                                    // navigateValue and the list. A null list does nothing.
                                    case "NavigateAction":
                                        List<SubscribeTopicBean.StateBean.DesiredBean.PlaceListBean> placeList = topicBeanState.getDesired().getPlaceList();
                                        if (placeList != null) {
                                            if (placeList.size() == 1) {
                                                skipGoogleMap(placeList.get(0).getPlaceId(), topicBeanState.getDesired().getNavigateValue());
                                            } else {
                                                if (subscribeCallback != null) {
                                                    subscribeCallback.onNovemberListMessageCome(new NovemberBean(topicBeanState.getDesired().getNavigateValue(), placeList));
                                                }
                                            }
                                        }
                                        break;
                                    // The ordinal number from desired is passed unchanged to the
                                    // listener.
                                    case "PageAction":
                                        if (subscribeCallback != null) {
                                            subscribeCallback.onSelected(topicBeanState.getDesired().getOrdinalNumber());
                                        }
                                        break;
                                    case "CallAction":
                                        // With no phone number in the message, the contact name is
                                        // looked up on the device; otherwise the given number is
                                        // dialed directly.
                                        if (TextUtils.isEmpty(topicBeanState.getDesired().getContactPhoneNumber())) {
                                            LPAWSIOTManager.this.callContact(topicBeanState.getDesired().getContactName());
                                        } else {
                                            LPAWSIOTManager.this.dialPhone(topicBeanState.getDesired().getContactPhoneNumber());
                                        }
                                        break;
                                }
                            }
                        }
                    }
                }
            }
        });
    }

    /**
     * Messages on "$aws/things/<androidId>/shadow/get/accepted" are only logged.
     */
    public void subscribeTopicGet(){
        String subscribeTopic=String.format("$aws/things/%s/shadow/get/accepted",androidId);
        MqttHelper.INSTANCE.subscribeTopic(subscribeTopic, androidId, new MqttHelper.OnMessageArrived() {
            @Override
            public void onNewMessage(String response) {
                AvsUtil.printLongLog("IOT_TAG", "LPAWSIOTManager : Get订阅成功 : response === "+response);
            }
        });



    }

    public void  skipGoogleMap(String placeId,String navigateValue) {
        // For navigateValue "Home" and placeId "P1" the URL ends
        // "destination=Home&destination_place_id=P1&travelmode=driving"; the values are inserted
        // into it exactly as they arrive.
        Uri gmmIntentUri = Uri.parse("https://www.google.com/maps/dir/?api=1&destination="+navigateValue+"&destination_place_id="+placeId+"&travelmode=driving");

        Intent mapIntent = new Intent(Intent.ACTION_VIEW, gmmIntentUri);
        // Starting an activity from the application context requires FLAG_ACTIVITY_NEW_TASK,
        // because there is no calling Activity task.
        mapIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(mapIntent);
    }

    /**
     * 拨打电话（直接拨打电话）
     */
    private void callContact(String contactName){
        // Contacts are scanned in query order. The first one whose display name exactly equals
        // contactName and has a phone row is dialed. A matching contact without a number is
        // skipped and the scan continues, and with no match nothing happens.
        if(TextUtils.isEmpty(contactName))return;
        ContentResolver cr = context.getContentResolver();
        Cursor people = cr.query(ContactsContract.Contacts.CONTENT_URI,
                null, null, null, null);
        //循环遍历
        while (people.moveToNext()) {
            String displayName = people.getString(people.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));
            System.out.println("姓名 === "+displayName);
            if(TextUtils.equals(contactName,displayName)){
                //获取联系人ID
                String contactId = people.getString(people.getColumnIndex(ContactsContract.Contacts._ID));

                // The phone query is limited to rows of the matched contact id.
                Cursor phones = cr.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                        null, ContactsContract.CommonDataKinds.Phone.CONTACT_ID + "="
                                + contactId, null, null);
                //获取联系人电话号码
                if (phones.moveToNext()) {
                    // Only the first number is used, with dashes and spaces removed; "555-123
                    // 4567" becomes "5551234567".
                    String phone = phones.getString(phones.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER)).replace("-","").replace(" ","");
                    System.out.println("PhoneNumber === "+phone);
                    dialPhone(phone);
                    // Both cursors are closed before the early return, because the usual close at
                    // the end is skipped.
                    phones.close();
                    people.close();
                    return;
                }
                phones.close();
            }
        }
        people.close();
    }

    /**
     * 根据电话号码拨打电话
     */
    private void dialPhone(String phoneNumber) {
        // ACTION_CALL places the call without a dialer confirmation step and needs the CALL_PHONE
        // runtime permission.
        Intent intent = new Intent(Intent.ACTION_CALL);
        Uri data = Uri.parse("tel:" + phoneNumber);
        intent.setData(data);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // Without CALL_PHONE granted the method returns quietly: no call, no error, and no
        // fallback to the dialer.
        if (ActivityCompat.checkSelfPermission(context, Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED) {
            return;
        }
        context.startActivity(intent);
    }

    /**
     * Callback for LPAWSIOTAccount.fetchAccessToken. onToken carries the token that is passed to
     * the HTTP and MQTT calls, and each caller handles a missing login and errors separately.
     */
    public interface TokenCallback {
        void onToken(String accessToken);

        void onNotLoggedIn();

        void onError(Exception e);
    }

}
