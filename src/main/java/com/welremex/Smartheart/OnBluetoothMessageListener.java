/*
 * An Android Handler that dispatches each Message by its what code to a protected hook. Every hook
 * is empty here, so subclasses override only the ones they need. READ and WRITE messages carry a
 * byte array in obj, while MESSAGE_OTHER carries a string under the key "other" in the message's
 * data Bundle. Codes without a case, such as MESSAGE_STATE_CHANGE, are dropped without any call.
 */
package com.welremex.Smartheart;

import android.os.Handler;
import android.os.Message;

public class OnBluetoothMessageListener extends Handler 
{
    // Message types handled by this listener
    public static final int MESSAGE_STATE_CHANGE = 1;
    public static final int MESSAGE_READ = 2;
    public static final int MESSAGE_WRITE = 3;
    public static final int MESSAGE_BLUETOOTH_NO_ADAPTER = 4;
    public static final int MESSAGE_BLUETOOTH_DISABLED = 5;
    public static final int MESSAGE_BLUETOOTH_CONNECTED = 6;
    public static final int MESSAGE_BLUETOOTH_ADAPTER_EXISTS = 7;
    public static final int MESSAGE_BLUETOOTH_ENABLED = 8;
    public static final int MESSAGE_BLUETOOTH_DISCONNECTED = 9;
    public static final int MESSAGE_OTHER = 999;
    
    @Override
    public void handleMessage(Message msg) 
    {
    	switch (msg.what) {
        case MESSAGE_WRITE:
            // If obj is not a byte array, the cast throws ClassCastException; a null obj reaches
            // the hook as null.
            byte[] writeBuf = (byte[]) msg.obj;
            onMessageWritten(writeBuf);
            break;
        case MESSAGE_READ:
            byte[] readBuf = (byte[]) msg.obj;
            onMessageReceived(readBuf);
            break;
        case MESSAGE_BLUETOOTH_DISCONNECTED:
        	onDisconnect();
            break;
        case MESSAGE_BLUETOOTH_CONNECTED:
        	// The argument is msg.what itself, so inside this case it is always
        	// MESSAGE_BLUETOOTH_CONNECTED.
        	onConnect(msg.what);
            break;
        case MESSAGE_BLUETOOTH_ENABLED:
        	onBluetoothEnabledStatus(true);
            break;
        case MESSAGE_BLUETOOTH_DISABLED:
        	onBluetoothEnabledStatus(false);
            break;
        case MESSAGE_BLUETOOTH_ADAPTER_EXISTS:
        	onBluetoothAdapterExistsStatus(true);
            break;
        case MESSAGE_BLUETOOTH_NO_ADAPTER:
        	onBluetoothAdapterExistsStatus(false);
            break;
        case MESSAGE_OTHER:
        	// Bundle.getString returns null when the "other" key is absent.
        	onOtherMessage(msg.getData().getString("other"));
            break;
    	}
    }
    
    /**
     * These hooks run on the thread of the Looper this Handler is bound to.
     */
    protected void onBluetoothAdapterExistsStatus(boolean isExists){}
    
    protected void onBluetoothEnabledStatus(boolean isEnabled){}
    
    protected void onDisconnect(){}
    
    protected void onConnect(int messageType){}
    
    protected void onMessageWritten(byte[] msg){}

	protected void onMessageReceived(byte[] msg){}
	
	protected void onOtherMessage(String msg){}
}
