package com.lb.meter.ged;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;

import java.util.List;
import java.util.Random;
import java.util.UUID;

public class BluetoothLeClass
{
    private static int[] pinKey;
    private static int[] pinKeycode;
    private Context mContext;
    private OnConnectListener mOnConnectListener;
    private OnDataAvailableListener mOnDataAvailableListener;
    private OnDisconnectListener mOnDisconnectListener;
    private OnServiceDiscoverListener mOnServiceDiscoverListener;
    private BluetoothAdapter mBluetoothAdapter;
    private BluetoothGatt mBluetoothGatt;
    private BluetoothGattService bleUartService;
    private BluetoothGattCharacteristic bleUartRxCharacteristic;
    private BluetoothGattCharacteristic bleUartCtrlCharacteristic;
    private BluetoothGattDescriptor bleRxDescriptor;
    private BluetoothGattDescriptor bleCtrlDescriptor;
    private BluetoothGattDescriptor mPendingDescriptor;
    private String mBluetoothDeviceAddress;
    private BluetoothGattCharacteristic bleUartTxCharacteristic;
    private int mType;
    public int CtrlState;
    private BluetoothManager mBluetoothManager;
    private final BluetoothGattCallback mGattCallback;
    
    static {
        BluetoothLeClass.pinKey = new int[] { 0, 0, 0, 0 };
        BluetoothLeClass.pinKeycode = new int[] { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 };
    }
    
    public BluetoothLeClass(final Context mContext) {
        this.mType = 0;
        this.CtrlState = 255;
        this.mGattCallback = new BluetoothGattCallback() {
            public void onConnectionStateChange(final BluetoothGatt bluetoothGatt, final int status, final int newState) {
                if (newState == BluetoothProfile.STATE_CONNECTED) {
                    if (BluetoothLeClass.this.mOnConnectListener != null) {
                        BluetoothLeClass.this.mOnConnectListener.onConnect(bluetoothGatt);
                    }
                    LogToFile.i(PubParam.TAG, "Connected to GATT server.");
                    LogToFile.i(PubParam.TAG, "Attempting to start service discovery:" + BluetoothLeClass.this.mBluetoothGatt.discoverServices());
                }
                else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                    if (BluetoothLeClass.this.mOnDisconnectListener != null) {
                        BluetoothLeClass.this.mOnDisconnectListener.onDisconnect(bluetoothGatt);
                    }
                    LogToFile.i(PubParam.TAG, "Disconnected from GATT server.");
                    PubParam.bValidDev = false;
                    BluetoothLeClass.this.close();
                    PubParam.bConnect = false;
                    BluetoothLeClass.this.disconnect();
                    BluetoothLeClass.this.connect(BluetoothLeClass.this.mBluetoothDeviceAddress);
                }
                else if (status == 133) {
                    PubParam.bConnect = false;
                    BluetoothLeClass.this.disconnect();
                    BluetoothLeClass.this.connect(BluetoothLeClass.this.mBluetoothDeviceAddress);
                }
            }
            
            public void onServicesDiscovered(final BluetoothGatt bluetoothGatt, final int status) {
                if (status == BluetoothGatt.GATT_SUCCESS && BluetoothLeClass.this.mOnServiceDiscoverListener != null) {
                    BluetoothLeClass.this.mOnServiceDiscoverListener.onServiceDiscover(bluetoothGatt);
                }
                else {
                    LogToFile.i(PubParam.TAG, "onServicesDiscovered received: " + status);
                }
            }
            
            public void onCharacteristicRead(final BluetoothGatt bluetoothGatt, final BluetoothGattCharacteristic bluetoothGattCharacteristic, final int status) {
                if (BluetoothLeClass.this.mOnDataAvailableListener != null) {
                    BluetoothLeClass.this.mOnDataAvailableListener.onCharacteristicRead(bluetoothGatt, bluetoothGattCharacteristic, status);
                }
            }
            
            public void onCharacteristicChanged(final BluetoothGatt bluetoothGatt, final BluetoothGattCharacteristic bluetoothGattCharacteristic) {
                if (BluetoothLeClass.this.mOnDataAvailableListener != null) {
                    BluetoothLeClass.this.mOnDataAvailableListener.onCharacteristicChanged(bluetoothGatt, bluetoothGattCharacteristic);
                }
            }
            
            public void onDescriptorWrite(final BluetoothGatt bluetoothGatt, final BluetoothGattDescriptor bluetoothGattDescriptor, final int status) {
                final BluetoothGattDescriptor pending = BluetoothLeClass.this.mPendingDescriptor;
                BluetoothLeClass.this.mPendingDescriptor = null;
                if (pending != null) {
                    bluetoothGatt.writeDescriptor(pending);
                }
            }
        };
        this.mContext = mContext;
    }
    
    public void setOnConnectListener(final OnConnectListener mOnConnectListener) {
        this.mOnConnectListener = mOnConnectListener;
    }
    
    public void setOnDisconnectListener(final OnDisconnectListener mOnDisconnectListener) {
        this.mOnDisconnectListener = mOnDisconnectListener;
    }
    
    public void setOnServiceDiscoverListener(final OnServiceDiscoverListener mOnServiceDiscoverListener) {
        this.mOnServiceDiscoverListener = mOnServiceDiscoverListener;
    }
    
    public void setOnDataAvailableListener(final OnDataAvailableListener mOnDataAvailableListener) {
        this.mOnDataAvailableListener = mOnDataAvailableListener;
    }
    
    public boolean initialize() {
        if (this.mBluetoothManager == null) {
            this.mBluetoothManager = (BluetoothManager)this.mContext.getSystemService(Context.BLUETOOTH_SERVICE);
            if (this.mBluetoothManager == null) {
                LogToFile.i(PubParam.TAG, "Unable to initialize BluetoothManager.");
                return false;
            }
        }
        this.mBluetoothAdapter = this.mBluetoothManager.getAdapter();
        if (this.mBluetoothAdapter == null) {
            LogToFile.i(PubParam.TAG, "Unable to obtain a BluetoothAdapter.");
            return false;
        }
        return true;
    }
    
    public boolean connect(final String address) {
        if (this.mBluetoothAdapter == null || address == null) {
            LogToFile.w(PubParam.TAG, "BluetoothAdapter not initialized or unspecified address.");
            return false;
        }
        if (this.mBluetoothDeviceAddress != null && address.equals(this.mBluetoothDeviceAddress) && this.mBluetoothGatt != null) {
            LogToFile.d(PubParam.TAG, "Trying to use an existing mBluetoothGatt for connection.");
            return this.mBluetoothGatt.connect();
        }
        final BluetoothDevice remoteDevice = this.mBluetoothAdapter.getRemoteDevice(address);
        if (remoteDevice == null) {
            LogToFile.w(PubParam.TAG, "Device not found.  Unable to connect.");
            return false;
        }
        this.mBluetoothGatt = remoteDevice.connectGatt(this.mContext, false, this.mGattCallback);
        LogToFile.d(PubParam.TAG, "Trying to create a new connection.");
        this.mBluetoothDeviceAddress = address;
        return true;
    }
    
    public void disconnect() {
        if (this.mBluetoothAdapter == null || this.mBluetoothGatt == null) {
            LogToFile.w(PubParam.TAG, "BluetoothAdapter not initialized");
            return;
        }
        this.mBluetoothGatt.disconnect();
    }
    
    public void close() {
        if (this.mBluetoothGatt == null) {
            return;
        }
        this.mBluetoothGatt.close();
        this.mBluetoothGatt = null;
    }
    
    public void readCharacteristic(final BluetoothGattCharacteristic bluetoothGattCharacteristic) {
        if (this.mBluetoothAdapter == null || this.mBluetoothGatt == null) {
            LogToFile.w(PubParam.TAG, "BluetoothAdapter not initialized");
            return;
        }
        this.mBluetoothGatt.readCharacteristic(bluetoothGattCharacteristic);
    }
    
    public void setCharacteristicNotification(final BluetoothGattCharacteristic bluetoothGattCharacteristic, final boolean enabled) {
        if (this.mBluetoothAdapter == null || this.mBluetoothGatt == null) {
            LogToFile.w(PubParam.TAG, "BluetoothAdapter not initialized");
            return;
        }
        this.mBluetoothGatt.setCharacteristicNotification(bluetoothGattCharacteristic, enabled);
    }
    
    public void writeCharacteristic(final BluetoothGattCharacteristic bluetoothGattCharacteristic) {
        this.mBluetoothGatt.writeCharacteristic(bluetoothGattCharacteristic);
    }
    
    public List<BluetoothGattService> getSupportedGattServices() {
        if (this.mBluetoothGatt == null) {
            return null;
        }
        return this.mBluetoothGatt.getServices();
    }
    
    public boolean getGattService() {
        if (this.mBluetoothGatt == null) {
            return false;
        }
        this.bleUartService = this.mBluetoothGatt.getService(UUID.fromString("0783b03e-8535-b5a0-7140-a304d2495cb7"));
        if (this.bleUartService == null) {
            return false;
        }
        this.bleUartRxCharacteristic = this.bleUartService.getCharacteristic(UUID.fromString("0783b03e-8535-b5a0-7140-a304d2495cb8"));
        if (this.bleUartRxCharacteristic == null) {
            return false;
        }
        this.setCharacteristicNotification(this.bleUartRxCharacteristic, true);
        this.bleRxDescriptor = this.bleUartRxCharacteristic.getDescriptor(UUID.fromString("00002902-0000-1000-8000-00805f9b34fb"));
        this.bleRxDescriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
        this.mBluetoothGatt.writeDescriptor(this.bleRxDescriptor);
        this.bleUartCtrlCharacteristic = this.bleUartService.getCharacteristic(UUID.fromString("0783b03e-8535-b5a0-7140-a304d2495cb9"));
        if (this.bleUartCtrlCharacteristic == null) {
            return false;
        }
        this.setCharacteristicNotification(this.bleUartCtrlCharacteristic, true);
        this.bleCtrlDescriptor = this.bleUartCtrlCharacteristic.getDescriptor(UUID.fromString("00002902-0000-1000-8000-00805f9b34fb"));
        if (this.bleCtrlDescriptor == null) {
            this.mType = 0;
        }
        else {
            try {
                this.bleCtrlDescriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                this.mPendingDescriptor = this.mBluetoothGatt.writeDescriptor(this.bleCtrlDescriptor) ? null : this.bleCtrlDescriptor;
                this.mType = 1;
            }
            catch (Exception ex) {
                LogToFile.i(PubParam.TAG, "getGattCtrl Error");
                ex.printStackTrace();
                this.mType = 0;
            }
        }
        return true;
    }
    
    public void writetoUart(final String text) {
        if (this.mBluetoothGatt == null) {
            return;
        }
        if (this.bleUartService == null) {
            this.bleUartService = this.mBluetoothGatt.getService(UUID.fromString("0783b03e-8535-b5a0-7140-a304d2495cb7"));
            if (this.bleUartService == null) {
                return;
            }
        }
        this.bleUartTxCharacteristic = this.bleUartService.getCharacteristic(UUID.fromString("0783b03e-8535-b5a0-7140-a304d2495cba"));
        if (this.bleUartTxCharacteristic == null) {
            return;
        }
        this.bleUartTxCharacteristic.setValue(text);
        this.mBluetoothGatt.writeCharacteristic(this.bleUartTxCharacteristic);
    }
    
    public void writeBuftoUart(final byte[] buf) {
        LogToFile.e("LBMeter", "write:" + ByteUtil.byteToString(buf));
        if (this.mBluetoothGatt == null) {
            return;
        }
        if (this.bleUartService == null) {
            this.bleUartService = this.mBluetoothGatt.getService(UUID.fromString("0783b03e-8535-b5a0-7140-a304d2495cb7"));
            if (this.bleUartService == null) {
                return;
            }
        }
        this.bleUartTxCharacteristic = this.bleUartService.getCharacteristic(UUID.fromString("0783b03e-8535-b5a0-7140-a304d2495cba"));
        if (this.bleUartTxCharacteristic == null) {
            return;
        }
        this.bleUartTxCharacteristic.setValue(buf);
        this.mBluetoothGatt.writeCharacteristic(this.bleUartTxCharacteristic);
    }
    
    public void writeBuftoUart2(final byte[] buf) {
        LogToFile.e("LBMeter", "write:" + ByteUtil.byteToString(buf));
        if (this.mBluetoothGatt == null) {
            return;
        }
        if (this.bleUartService == null) {
            this.bleUartService = this.mBluetoothGatt.getService(UUID.fromString("0783b03e-8535-b5a0-7140-a304d2495cb7"));
            if (this.bleUartService == null) {
                return;
            }
        }
        this.bleUartTxCharacteristic = this.bleUartService.getCharacteristic(UUID.fromString("0783b03e-8535-b5a0-7140-a304d2495cb9"));
        if (this.bleUartTxCharacteristic == null) {
            return;
        }
        this.bleUartTxCharacteristic.setValue(buf);
        this.mBluetoothGatt.writeCharacteristic(this.bleUartTxCharacteristic);
    }
    
    public void sendBackAck() {
        if (this.mType == 1) {
            if (this.mBluetoothGatt == null) {
                return;
            }
            if (this.bleUartService == null) {
                this.bleUartService = this.mBluetoothGatt.getService(UUID.fromString("0783b03e-8535-b5a0-7140-a304d2495cb7"));
                if (this.bleUartService == null) {
                    return;
                }
            }
            if (this.bleUartCtrlCharacteristic == null) {
                this.bleUartCtrlCharacteristic = this.bleUartService.getCharacteristic(UUID.fromString("0783b03e-8535-b5a0-7140-a304d2495cb9"));
                if (this.bleUartCtrlCharacteristic == null) {
                    return;
                }
            }
            final int index = new Random().nextInt(19);
            final byte[] value = { 1, 0, 0, 0, 0, 0 };
            value[1] = (byte)index;
            final int code = BluetoothLeClass.pinKeycode[index];
            value[2] = (byte)(code ^ BluetoothLeClass.pinKey[0]);
            value[3] = (byte)(code ^ BluetoothLeClass.pinKey[1]);
            value[4] = (byte)(code ^ BluetoothLeClass.pinKey[2]);
            value[5] = (byte)(code ^ BluetoothLeClass.pinKey[3]);
            this.bleUartCtrlCharacteristic.setValue(value);
            this.mBluetoothGatt.writeCharacteristic(this.bleUartCtrlCharacteristic);
            this.CtrlState = 1;
        }
        else {
            final byte[] buf = { 0, 3 };
            this.writeBuftoUart(buf);
        }
    }
    
    public void startTran() {
        if (this.mType != 1) {
            final byte[] value = { 2, 0 };
            if (PubParam.getInstance().isNew) {
                this.bleUartTxCharacteristic = this.bleUartService.getCharacteristic(UUID.fromString("0783b03e-8535-b5a0-7140-a304d2495cb9"));
                this.bleUartTxCharacteristic.setValue(value);
                this.mBluetoothGatt.writeCharacteristic(this.bleUartTxCharacteristic);
                this.mBluetoothGatt.writeCharacteristic(this.bleUartTxCharacteristic);
                this.mBluetoothGatt.writeCharacteristic(this.bleUartTxCharacteristic);
                this.mBluetoothGatt.writeCharacteristic(this.bleUartTxCharacteristic);
                this.mBluetoothGatt.writeCharacteristic(this.bleUartTxCharacteristic);
            }
            else {
                this.writeBuftoUart(value);
            }
        }
    }
    
    public int getBackAck(final byte[] ack) {
        if (ack[0] != 1) {
            return 1;
        }
        if (ack[2] != (byte)(BluetoothLeClass.pinKey[0] ^ ack[1])) {
            return 2;
        }
        if (ack[3] != (byte)(BluetoothLeClass.pinKey[1] ^ ack[1])) {
            return 3;
        }
        if (ack[4] != (byte)(BluetoothLeClass.pinKey[2] ^ ack[1])) {
            return 4;
        }
        if (ack[5] != (byte)(BluetoothLeClass.pinKey[3] ^ ack[1])) {
            return 5;
        }
        return 0;
    }
    
    public void setName(final String name) {
        if (this.mBluetoothGatt == null) {
            return;
        }
        if (this.bleUartService == null) {
            this.bleUartService = this.mBluetoothGatt.getService(UUID.fromString("0783b03e-8535-b5a0-7140-a304d2495cb7"));
            if (this.bleUartService == null) {
                return;
            }
        }
        if (this.bleUartCtrlCharacteristic == null) {
            this.bleUartCtrlCharacteristic = this.bleUartService.getCharacteristic(UUID.fromString("0783b03e-8535-b5a0-7140-a304d2495cb9"));
            if (this.bleUartCtrlCharacteristic == null) {
                return;
            }
        }
        final byte[] bytes = ('\u0002' + name).getBytes();
        this.bleUartCtrlCharacteristic.setValue(bytes);
        this.mBluetoothGatt.writeCharacteristic(this.bleUartCtrlCharacteristic);
        this.CtrlState = 2;
    }
    
    public interface OnConnectListener
    {
        void onConnect(final BluetoothGatt gatt);
    }
    
    public interface OnDisconnectListener
    {
        void onDisconnect(final BluetoothGatt gatt);
    }
    
    public interface OnServiceDiscoverListener
    {
        void onServiceDiscover(final BluetoothGatt gatt);
    }
    
    public interface OnDataAvailableListener
    {
        void onCharacteristicRead(final BluetoothGatt gatt, final BluetoothGattCharacteristic characteristic, final int status);
        
        void onCharacteristicChanged(final BluetoothGatt gatt, final BluetoothGattCharacteristic characteristic);
    }
}
