/*
 * Runs a short-lived Activity that scans attached USB devices and, for one it may access, stores
 * identifiers in MainActivity.userInfo and marks it verified. pollRunnable drives the flow: each
 * run calls scanDevices, which registers permissionReceiver, reads ids at once from devices that
 * already have permission and requests permission for the others. A grant arriving as a broadcast
 * is routed to the same reading path. Runs repeat every two seconds until userInfo.verified is
 * true (RESULT_OK) or attempts exceed maxAttempts (RESULT_CANCELED), and the Activity then
 * finishes. The registered flag tracks the receiver so it is unregistered only while registered.
 */
package com.prilevia.android.musicplayer;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Toast;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;

import app.core.LocalizedDialogs;

public class USB extends Activity{
    private static UsbManager usbManager;
    static Context appContext;
    LocalizedDialogs strings;
    String logTag = "USBActivity";
    /**
     * Static, so onCreate resets it to zero for each launch.
     */
    private static int attempts;
    private int maxAttempts=5;
    /**
     * Guards unregisterReceiver, because unregistering a receiver that is not registered throws
     * IllegalArgumentException.
     */
    private boolean registered;


    private final Runnable pollRunnable = new Runnable() {
        @Override
        public void run() {

            // With maxAttempts 5, scans run at about 100, 2100, 4100, 6100 and 8100 ms. The sixth
            // run, near 10100 ms, cancels. In fast mode, one scan runs and the cancel comes about
            // 2 seconds later.
            attempts++;
            if (attempts>maxAttempts)
            {
                Log.d(logTag,"USB找不到後就關掉偵測");
                Log.d(logTag,"回傳未找到USB給MainActivity");
                Intent intent = new Intent(getBaseContext(), MainActivity.class);
                setResult(RESULT_CANCELED, intent);
            }else {
                startScan();
                // Verification can already be set during startScan, when a device had permission
                // and its ids were read synchronously.
                if (!MainActivity.userInfo.verified) {
                    if (registered) appContext.unregisterReceiver(permissionReceiver);
                    registered = false;
                    // Reposts itself and returns, so finish() below is reached only after success
                    // or the last attempt.
                    new Handler(Looper.getMainLooper()).postDelayed(pollRunnable, 2000);

                    Log.d(logTag,strings.getMessage(7));
                    Toast.makeText(appContext, strings.getMessage(7), Toast.LENGTH_SHORT).show();
                    return; // 結束執行避免finish()

                } else {
                    Log.d(logTag,strings.getMessage(35)+"("+ MainActivity.userInfo.userId+")");
                    Toast.makeText(appContext, strings.getMessage(35), Toast.LENGTH_SHORT).show();
                    Intent intent = new Intent(getBaseContext(), MainActivity.class);
                    setResult(RESULT_OK, intent);
                }
            }
            finish();
        }
    };


    private final BroadcastReceiver permissionReceiver = new BroadcastReceiver() {
        public void onReceive(final Context context, Intent intent) {
            String ACTION_USB_PERMISSION = "com.android.example.USB_PERMISSION";
            // Matches the action that scanDevices puts in the PendingIntent.
            if (ACTION_USB_PERMISSION.equals(intent.getAction())) {
                synchronized (this) {
                    UsbDevice device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
                    // A grant with no device extra is ignored. A denial only shows message 37.
                    if (intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)) {
                        if (device != null) {
                            // call method to set up device communication
                            handlePermissionGranted(device);
                        }
                    } else {
                        Toast.makeText(context, strings.getMessage(37), Toast.LENGTH_LONG).show();
                    }
                }
            }
        }
    };
    private void handlePermissionGranted(UsbDevice device) {
        // 這裡是權限被授予後的處理邏輯

        readDeviceIds(device);
        // After a device is read the receiver is no longer needed, and the flag keeps a later
        // unregister from repeating.
        if (registered) appContext.unregisterReceiver(permissionReceiver);
        registered = false;
    }
    private void readDeviceIds(UsbDevice device) {
        // If openDevice returns null, nothing is stored and userInfo stays unverified.
        UsbDeviceConnection connection = usbManager.openDevice(device);
        UsbInterface usbInterface = device.getInterface(0); // 假設使用第一個介面

        usbInterface.getEndpointCount();

        if (connection != null) {
            // 為此匯流排裝置聲明一個介面。
            // 這不會要求在繼續之前使用USB裝置。
            connection.claimInterface(usbInterface, true);
             // 取得此連接到系統的裝置的描述。
             byte[] rawDescriptors = connection.getRawDescriptors();

             String stringManufact  = "";
             String stringProducts  = "";

            // If the string decoding throws, the interface is released and the method returns
            // before verified is set.
            try {
                ///字串取得

                byte manufact = rawDescriptors[14];
                byte products = rawDescriptors[15];

                byte[] buffer2 = new byte[255];
                int idx;

                //Vendor
                idx = manufact;
                int rdo = connection.controlTransfer(0x80, 0x06, 0x0300 | idx, 0, buffer2, 0xFF, 0);
                stringManufact = new String(buffer2,2,Math.max(rdo-2, 0), "UTF-16LE");

                //Model
                idx = products;
                rdo = connection.controlTransfer(0x80, 0x06, 0x0300 | idx, 0, buffer2, 0xFF, 0);
                stringProducts= new String(buffer2,2,Math.max(rdo-2, 0),"UTF-16LE");

            } catch (UnsupportedEncodingException unsupportedEncodingException) {
                connection.releaseInterface(usbInterface);
                connection.close();
                return;
            }


            //UserID
            MainActivity.userInfo.userId = connection.getSerial();


            //Vendor
            byte[] buffer = new byte[2];
            //將高位轉換為byte類型
            buffer[0] = (byte) ((device.getVendorId()& 0xFF00) >> 8);
            //將低位轉換為byte類型
            buffer[1] = (byte)((device.getVendorId() & 0xFF));

            // 逐個字節轉換為16進制字符串并直接拼接到結果字符串中
            String list = "0123456789ABCDEF";
            String vendorCode = "";
            vendorCode = vendorCode + String.valueOf(list.charAt((buffer[0] & 0xF0) >> 4));
            vendorCode = vendorCode + String.valueOf(list.charAt((buffer[0] & 0x0F)));
            vendorCode = vendorCode + String.valueOf(list.charAt((buffer[1] & 0xF0) >> 4));
            vendorCode = vendorCode + String.valueOf(list.charAt((buffer[1] & 0x0F)));
            MainActivity.userInfo.vendor = vendorCode;


            //Model
            //將高位轉換為byte類型
            buffer[0] = (byte) ((device.getProductId()& 0xFF00) >> 8);
            //將低位轉換為byte類型
            buffer[1] = (byte)((device.getProductId() & 0xFF));
            // 逐個字節轉換為16進制字符串并直接拼接到結果字符串中
            String modelCode = "";
            modelCode = modelCode + String.valueOf(list.charAt((buffer[0] & 0xF0) >> 4));
            modelCode = modelCode + String.valueOf(list.charAt((buffer[0] & 0x0F)));
            modelCode = modelCode + String.valueOf(list.charAt((buffer[1] & 0xF0) >> 4));
            modelCode = modelCode + String.valueOf(list.charAt((buffer[1] & 0x0F)));
            MainActivity.userInfo.model = modelCode;

            MainActivity.userInfo.token=appContext.getString(R.string.vendorname);
            //Version
            MainActivity.userInfo.loginCount= Integer.valueOf(appContext.getString(R.string.agentid)).byteValue();

            // Set only after every field is filled, and pollRunnable treats it as success on its
            // next check.
            MainActivity.userInfo.verified = true;


            // 釋放裝置介面
            connection.releaseInterface(usbInterface);
            // 關閉連線
            connection.close();

        }
    }


    private void startScan()
    {
        scanDevices();
    }
    private void scanDevices() {
        usbManager = (UsbManager) appContext.getSystemService(Context.USB_SERVICE);
        String ACTION_USB_PERMISSION = "com.android.example.USB_PERMISSION";
        IntentFilter filter = new IntentFilter(ACTION_USB_PERMISSION);
        // Registered again on every scan. pollRunnable unregisters it before scheduling the next
        // one.
        appContext.registerReceiver(permissionReceiver, filter);
        registered = true;

        int flag=0;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            flag=PendingIntent.FLAG_MUTABLE; // the system adds the device and the grant to it
        } else
            flag=PendingIntent.FLAG_UPDATE_CURRENT;

        // Explicit package so the broadcast reaches only this app.
        PendingIntent permissionIntent = PendingIntent.getBroadcast(appContext, 0,
                new Intent(ACTION_USB_PERMISSION).setPackage(appContext.getPackageName()),flag);
        HashMap<String, UsbDevice> deviceList = usbManager.getDeviceList();
        // Devices that already have permission are read at once. The others get a permission
        // request, and the answer arrives through permissionReceiver.
        for (UsbDevice device : deviceList.values()) {

            if (usbManager.hasPermission(device)) {
                handlePermissionGranted(device);

            } else {

                // request permission for the device
                usbManager.requestPermission(device, permissionIntent);
            }
        }
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        //設定背景色而已
        View layout = getWindow().getDecorView();
        Resources resources = getResources();
        Drawable drawable = resources.getDrawable(R.color.myBlue, null);
        layout.setBackground(drawable);

        strings = new LocalizedDialogs(this);
        // Kept static so the runnable and receiver can use it for toasts, resources and receiver
        // registration.
        appContext = getBaseContext();
        attempts = 0;
        if (MainActivity.appOptions.fastMode)
            maxAttempts=1;

        //第1次啟動(100毫秒)
        new Handler(Looper.getMainLooper()).postDelayed(pollRunnable,100);
    }
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        if (keyCode == KeyEvent.KEYCODE_BACK){
            Log.d(logTag,"监控返回键");
            Intent intent = new Intent(this, MainActivity.class);
            // Lets MainActivity tell a back press apart from a scan that timed out, since both
            // return RESULT_CANCELED.
            intent.putExtra("EXIT","YES");
            setResult(RESULT_CANCELED, intent);
            finish();
        } else if (keyCode == KeyEvent.KEYCODE_MENU) {
            Log.d(logTag,"监控菜单键");

        }
        return super.onKeyDown(keyCode,event);
    }


}
