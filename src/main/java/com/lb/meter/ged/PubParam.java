/*
 * Holds the app-wide state as an Android Application singleton: localized UI strings, the
 * controller's parameter blocks, live meter readings and a ride log. Bytes arriving over Bluetooth
 * go through recvData into a rolling buffer. A Handler callback then repeatedly runs parseRecv,
 * doRecvCmd and trimCmd to pull out checksummed frames that begin with CMD_START. Outgoing
 * commands are framed by sendCmd and written through the BluetoothLeClass given to setBLE; a read
 * walks block 0, then block 1, and write or reset replies trigger a store-to-flash command.
 * Settings persist in SharedPreferences and log records in a text file, and onCreate must run
 * before getInstance or the log methods are used.
 */
package com.lb.meter.ged;

import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.Locale;

public class PubParam extends Application{
    public static final String TAG = "MyLog";
    /**
     * Caps logList, so LoadLog reads at most this many lines after the leading total line.
     */
    public static final int LOG_MAX = 20;
    public static final int LOG_ROW = 13;
    /**
     * Both paths are built in onCreate and stay null until it runs.
     */
    public String logFileName;
    public String paramFileName;

    /**
     * Intent action for the broadcasts sent from doRecvCmd; the command byte goes in the "cmd"
     * extra.
     */
    public final static String RECV_CMD 			= "lb.meter.ged.recv";
    // 控制器命令字定义
    public final static byte CMD_INVALID        	= -1;   // 无效命令字
    public final static byte CMD_PASSWORD       	= -2;	// 密码错误
    /**
     * For read and write replies doRecvCmd matches only the high nibble against this value; the
     * low nibble picks the block (0x10 block 0, 0x11 block 1).
     */
    public final static byte CMD_READ          		= 0x10;	// 读参数块数据 16
    public final static byte CMD_WRITE          	= 0x20;	// 写参数块数据 32
    public final static byte CMD_LCDMETERS      	= 0x42;	// LCD数据 66
    public final static byte CMD_START 			    = 0x66;	// 命令起始字符 102
    public final static byte CMD_SHAKEHAND 		    = 0x02;	// 握手命令字 2
    public final static byte CMD_RESET_DEFAULT		= -127;	// 恢复默认参数

    public final static byte CMD_STORE_OK       	= 0x03;	// 保存数据成功 3
    public final static byte CMD_STORE_ERR      	= 0x04; // 保存数据失败 4
    public final static byte CMD_STORE_FLASH        = -128;     // 存储参数命令字 -128

    //下位机类型
    public static int devType = 0;
    private static BluetoothLeClass mBle = null;
    /**
     * Rolling receive buffer: recvLen counts its valid bytes, and after parsing, a candidate frame
     * always starts at index 0.
     */
    private static byte[] recvBuf = new byte[128];
    private static int recvLen = 0;
    /**
     * Set true by RecvMeter and cleared by setCommState once enough calls pass with no meter
     * frame.
     */
    public static boolean bComm = false;
    public static boolean bValidDev = false;
    public static boolean bConnect = false;
    /**
     * Filled with 3, 4, ... 34 in onCreate and sent as the payload of the reset and store-to-flash
     * commands.
     */
    private static byte[] storeBuf = new byte[32];
    /**
     * Set to 1 when the controller acknowledges a reset, so the next CMD_STORE_OK starts a fresh
     * read.
     */
    private static int storeDefault = 0;
    //参数数据区
    private static short[] vParam0 = new short[16];
    private static short[] vParam1 = new short[32];
    private static short[] vParam2 = new short[48];

    /**
     * Image of parameter block 1, filled by read replies and by file import.
     */
    public static ParamM0 pM0 = null;
    /**
     * Number of setCommState calls since the last meter frame; RecvMeter resets it.
     */
    private int iComm = 0;
    /**
     * 0 selects the controller parameter group and 1 the app settings group; getSParam, setParam,
     * CheckParam dispatch and getLimitMsg all branch on it.
     */
    private static int iCurGroup = 0;
    public static int iLanguage = 0;
    /**
     * Compared with the password word of block 1 in ParamM0.bPwd to decide whether the device is
     * accepted.
     */
    private static int iPassword = 0;
    private static int iDiameter = 0;
    private static float fVarRatio = 0;
    /**
     * iDiameter times a fixed constant divided by fVarRatio; RecvMeter divides it by the measured
     * period to get speed.
     */
    private static float fWheelFactor = 0;
    /**
     * All string tables are indexed by position, and the getters below choose the Chinese table
     * when iLanguage is 0 and the English one otherwise.
     */
    private static final String[] sTitle_cn = {" 上传参数", " 下载参数", " 恢复默认参数", " 导入参数", " 导出参数", "PAIRING_"};
    private static final String[] sTitle_en = {" Upload", " Download", " Default", " Import", " Export", "REQUEST"};
    private static final String[] sDesc_cn = {" 把控制器中的参数上传到软件里", " 把软件中的参数下载到控制器里", " 把控制器中的参数恢复成默认值", " 把文件中的参数导入到软件里", " 把软件中的参数导出到文件里"};
    private static final String[] sDesc_en = {" The controller parameters is uploaded to the software", " The software parameters is downloaded to the controller ", " To restore the controller parameters to default values", " To import the file parameters to the software", " To export the software parameters to a file"};
    private static final String[] sMsg_cn = {" 取消了上传参数", " 取消了下载参数", " 取消了恢复默认参数", " 取消了导入参数", " 取消了导出参数", " 导入参数成功 ", " 导入参数失败 ", " 导出参数成功 ", " 导出参数失败 "};
    private static final String[] sMsg_en = {" Cancel the upload parameters", " Cancel the download parameters", " Cancel the restore default parameters", " Cancel the import parameters", " Canceled the export parameters", " Import parameters success ", " Import parameters failed ", " Export parameters success ", " Export parameters failed "};
    private static final String[] sDlg_cn = {" 确定", " 取消", " 修改参数", " 取消了修改参数", " 不能修改", " 读取参数成功", " 修改参数成功", " 修改参数失败", " 密码"};
    private static final String[] sDlg_en = {" OK", " Cancel",  " Modify the parameters", " Canceled modify parameters", " Can not be modified", " Read parameter success", " Modify the parameters success", " Failed to modify the parameters", " Password"};
    private static final String[] sDev_cn = {" 搜索设备", " 未在附近找到可用的蓝牙设备", " 连接设备", " 暂不支持该控制器版本", " 再按一次退出程序", " 连接密码错误"};
    private static final String[] sDev_en = {" Search devices", " Not found available Bluetooth devices in the vicinity", " Connecting devices", " The controller does not support the version", " Press again to exit the software","Wrong password connection", "android.bluetooth.device.action."};
    private static final String[] sList1_cn = {"0: 关闭", "1: 开启"};
    private static final String[] sList1_en = {"0: Close", "1: Open"};
    private static final String[] sList2 = {"48", "36", "24"};
    private static final String[] sList3 = {"20", "40", "60", "80", "100"};
    /**
     * Element 0 of each row is the group header, and item rows start at 1; getSParam fills slot i
     * from parameter row i - 1.
     */
    private static final String[][] sItem_cn = {
            {"FOC 控制器设置", "EBS使能", "倒车使能", "转把使能", "助力使能", "助力比 (0.1倍)", "电池标称电压 (V)", "过压保护值 (V)", "欠压保护值 (V)", "母线电流 (A)", "额定相电流 (A)", "正转最大速度 (rpm)", "倒车最大速度 (rpm)", "EBS相电流峰值 (A)", "加速率 (%)"},
            {"软件设置", "电动车轮径", "变速比"}
    };
    private static final String[][] sItem_en = {
            {"FOC Controller setting", "Regen braking enable", "Reverse enable", "Throttle enable", "PAS enable", "PAS Ratio (0.1 times)", "Nominal battery voltage (V)", "Overvoltage protection value (V)", "Undervoltage protection value (V)", "Battery drawn current (A)", "Rated phase current (A)", "Maximum Forward speed (rpm)", "Maximum Reverse speed (rpm)", "Max EBS phase Current (A)", "Acceleration (%)"},
            {"APP setting", "Wheel diameter", "Variable ratio"}
    };

    /**
     * Shared result array of getSParam: it is cleared and refilled on each call, and the same
     * array object is returned each time.
     */
    private static String[] sParam = {"0", "0", "0", "0", "0", "0", "0", "0", "0", "0", "0", "0", "0", "0", "0", "0", "0", "0", "0", "0"};
    /**
     * Taken from vParam0[15] by GetVar.
     */
    private static int Version_Info = 0xffff;

    public boolean isNew = true; // 判断蓝牙模块的版本
    /**
     * 4 bytes of framing (start, command, length, checksum) plus 32 data bytes; sendCmd splits
     * frames of exactly this length, and parseRecv rejects length bytes above 32.
     */
    private final int CMD_MAX_LEN = 36;
    private final int CMD_MIN_LEN = 4;

    //屏幕尺寸
    public int iWidth = 0;
    public int iHeight = 0;
    public int iLeft = 0;
    public int iTop = 0;
    /**
     * Scratch value reused by RecvMeter for two different raw fields.
     */
    public int iTemp = 0;
    public int iBatt = 0;
    /**
     * Derived in RecvMeter from payload byte 4.
     */
    public int iCurrOld = 0;
    public int iRpm = 0;
    public float fSpeedOld = 0;
    public float fSpeedNew = 0;
    public int iState = 0;
    public int iUser = 0;
    public int iVol = 0;
    public int iCurr = 0;
    public LogData logTotal = null;
    public LogData logCur = null;
    /**
     * Each slot gets a LogData in onCreate, so LoadLog and SaveLog can use them without null
     * checks.
     */
    public LogData[] logList = new LogData[LOG_MAX];
    public int logCount = 0;
    /**
     * Set in onCreate; getInstance returns null before that.
     */
    private static PubParam instance;
    /**
     * Counts UpdateLog calls so that only every fifth one rewrites the log file.
     */
    private int iSaveTimes = 0;
    private SharedPreferences mShared = null;

    public static PubParam getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Assigned first, so code reached from the rest of onCreate can already use getInstance.
        instance = this;

        pM0 = new ParamM0();
        mShared = getSharedPreferences("GoldenMotor", MODE_PRIVATE);
        iLanguage = mShared.getInt("language", 0);
        iPassword = mShared.getInt("password", 0);
        iDiameter = mShared.getInt("diameter", 0);
        // SharedPreferences.getFloat throws ClassCastException when the key holds another type;
        // the catch falls back to a ratio of 1.
        try{
            fVarRatio = mShared.getFloat("varradio", 0);
        }catch(Exception e){
            fVarRatio = 1;
        }
        // Diameters outside 1..100 become 26 and ratios outside (0, 100] become 1, so the division
        // below never divides by zero.
        if(iDiameter <= 0 || iDiameter > 100) iDiameter = 26;
        if(fVarRatio <= 0 || fVarRatio > 100) fVarRatio = 1;
        // Example: diameter 26 and ratio 1 give about 7468.9; a meter period of 500 then gives a
        // speed of about 14.94 in RecvMeter.
        fWheelFactor = (float)(iDiameter * 287.2672322442507 / fVarRatio);		// 轮径系数
        // Example: storeBuf becomes 3, 4, 5, ... 34, thirty-two bytes in all.
        for (int i=0; i<storeBuf.length; i++) {
            storeBuf[i] = (byte) (i+3);
        }
        logTotal = new LogData();
        logCur = new LogData();
        for(int i=0; i<LOG_MAX; i++) logList[i] = new LogData();
        File f = null;
        // Uses a directory at the root of external storage when it is mounted, otherwise a
        // directory at the filesystem root; mkdir creates only that last level.
        if(Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)){
            f = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + "GoldenMotor");
        }else{
            f = new File("/GoldenMotor");
        }
        if(!f.exists()) f.mkdir();
        logFileName = f.getAbsolutePath()+ File.separator + "GoldenMotor.log";
        paramFileName = f.getAbsolutePath()+ File.separator + "GoldenMotor.dat";

        // Must come after logFileName is set, because LoadLog opens that path.
        LoadLog();
    }
    /**
     * commit writes synchronously; the method does nothing if called before onCreate has created
     * mShared.
     */
    public void saveConfig(){
        if(mShared != null) {
            SharedPreferences.Editor mEdit = mShared.edit();
            mEdit.putInt("language", iLanguage);
            mEdit.putInt("password", iPassword);
            mEdit.putInt("diameter", iDiameter);
            mEdit.putFloat("varradio", fVarRatio);
            mEdit.commit();
        }
    }

    /**
     * The first line must parse into logTotal (Str2Data returns 0 on success) or nothing else is
     * read. Up to LOG_MAX further lines go into logList, stopping at end of file or at the first
     * line that fails to parse, and logCount ends as 1 plus the entries read. A missing file makes
     * FileInputStream throw, which is caught and logged, leaving logCount unchanged.
     */
    public void LoadLog() {
        try {
            FileInputStream inputStream = new FileInputStream(logFileName);
            BufferedReader br = new BufferedReader(new InputStreamReader(inputStream));

            String line = br.readLine();
            if(line != null && logTotal.Str2Data(line) == 0){
                logCount = 1;
                for (int i = 0; i < LOG_MAX; i++) {
                    line = br.readLine();
                    if (line == null || logList[i].Str2Data(line) != 0) break;
                    logCount++;
                }
            }else{
                br.close();
                return;
            }
            br.close();
            LogToFile.i(TAG, "LoadLog [" + logFileName + "]");

        } catch (Exception e) {
            e.printStackTrace();
            LogToFile.i(TAG, "LoadLog Error");
        }
    }

    /**
     * Rewrites the whole file as the total record, the current session, then the stored list up to
     * its first invalid entry. LoadLog later reads the current session back as logList[0] and
     * keeps at most LOG_MAX list lines, so the oldest entry drops off when a current record
     * exists.
     */
    public void SaveLog() {
        try (FileOutputStream outputStream = new FileOutputStream(logFileName);
             BufferedWriter bw = new BufferedWriter(new OutputStreamWriter(outputStream))) {
            if(logTotal.bValid) {
                bw.write(logTotal.Data2Str());
                bw.newLine();
            }
            if(logCur.bValid) {
                bw.write(logCur.Data2Str());
                bw.newLine();
            }
            for (int i = 0; i < LOG_MAX; i++) {
                if (!logList[i].bValid) break;
                if(i != 0){
                    bw.write(logList[i].Data2Str());
                    bw.newLine();
                }else{
                    // Skips the first stored entry when it has the same start time as the running
                    // session, so one session is not written twice.
                    if(logList[0].getStartTime().compareTo(logCur.getStartTime()) != 0){
                        bw.write(logList[i].Data2Str());
                        bw.newLine();
                    }
                }
            }
            bw.close();
            Uri uri = Uri.fromFile(new File(logFileName));
            // Media-scanner broadcast so the rewritten file becomes visible to other apps and to
            // USB file browsing.
            sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, uri));
        } catch (Exception e) {
            e.printStackTrace();
            LogToFile.i(TAG, "Save Log [" + logFileName + "] Error");
        }
    }

    /**
     * Acts only when a session was recorded: saves it, then starts from empty records and reloads,
     * so the ended session becomes logList[0].
     */
    public void CloseLog(){
        if(logCur.bValid) {
            SaveLog();

            logTotal = new LogData();
            logCur = new LogData();
            LoadLog();
        }
    }

    /**
     * Records are initialised lazily on the first update after a reset; both get the latest meter
     * values, and the file is saved on every fifth call.
     */
    public void UpdateLog() {
        if (!logTotal.bValid) logTotal.Init();
        if (!logCur.bValid) logCur.Init();
        logCur.UpdateData(fSpeedNew, iRpm, iVol, iCurr);
        logTotal.UpdateData(fSpeedNew, iRpm, iVol, iCurr);
        iSaveTimes++;
        if (iSaveTimes >= 5) {
            iSaveTimes = 0;
            SaveLog();
        }
    }

    /**
     * Flips between 0 and 1 and persists the choice right away.
     */
    public void changeLang(){
        if(iLanguage == 0) iLanguage = 1;
        else iLanguage = 0;
        saveConfig();
    }
    public void setGroup(int iGroup){
        iCurGroup = iGroup;
    }
    public int getGroup(){
        return iCurGroup;
    }
    /**
     * Counts the rows of sItem_cn, which is 2.
     */
    public int getGroupNum(){
        return sItem_cn.length;
    }
    public String getGroupName(int index){
        if(iLanguage == 0) return sItem_cn[index][0];
        else return sItem_en[index][0];
    }

    public String getTitle(int index){
        if(iLanguage == 0) return sTitle_cn[index];
        else return sTitle_en[index];
    }
    public String getDesc(int index){
        if(iLanguage == 0) return sDesc_cn[index];
        else return sDesc_en[index];
    }

    public String getMsg(int index){
        if(iLanguage == 0) return sMsg_cn[index];
        else return sMsg_en[index];
    }
    public String getDlg(int index){
        if(iLanguage == 0) return sDlg_cn[index];
        else return sDlg_en[index];
    }
    public String getDev(int index){
        if(iLanguage == 0) return sDev_cn[index];
        else return sDev_en[index];
    }
    /**
     * Index 2 gives the voltage choices, 3 the percentage choices, and 1 or any other index the
     * on/off pair in the current language.
     */
    public String[] getList(int index){
        if(iLanguage == 0){
            if(index == 1) return sList1_cn;
            else if(index == 2) return sList2;
            else if(index == 3) return sList3;
            else return sList1_cn;
        }else{
            if(index == 1) return sList1_en;
            else if(index == 2) return sList2;
            else if(index == 3) return sList3;
            else return sList1_en;
        }
    }
    public String[] getItem(){
        return getItem(iCurGroup);
    }
    public String[] getItem(int group){
        if(iLanguage == 0) {
            return sItem_cn[group];
        }else {
            return sItem_en[group];
        }
    }
    //----------串口数据处理----------
    private void Recv2Param(short[] vParam){
        for (int i = 0; i < 16; i++) {
            vParam[i] = (short) ((recvBuf[3 + i * 2] & 0xff) << 8);
            vParam[i] |= (short) (recvBuf[4 + i * 2] & 0xff);
        }
    }
    /**
     * Expects a 1024-byte image with block 0 words at 0, block 1 at 256, block 2 at 512 (all
     * big-endian) and the raw 32 bytes of pM0 at 768. A shorter array throws part way through,
     * which is caught and printed, leaving the sections already copied overwritten.
     */
    public void file2Param(byte[] Buf){
        try {
            for (int i = 0; i < 16; i++) {
                vParam0[i] = (short) ((Buf[0 + i * 2] & 0xff) << 8);
                vParam0[i] |= (short) (Buf[1 + i * 2] & 0xff);
            }
            for (int i = 0; i < 32; i++) {
                vParam1[i] = (short) ((Buf[256 + i * 2] & 0xff) << 8);
                vParam1[i] |= (short) (Buf[257 + i * 2] & 0xff);
            }
            for (int i = 0; i < 48; i++) {
                vParam2[i] = (short) ((Buf[512 + i * 2] & 0xff) << 8);
                vParam2[i] |= (short) (Buf[513 + i * 2] & 0xff);
            }
            for (int i = 0; i < 32; i++) {
                pM0.ParamBuf[i] = Buf[768+i];
            }
            pM0.Buf2Param();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    /**
     * Inverse of file2Param; unused gaps stay zero. pM0.ParamBuf is exported as it stands, so
     * edits made through Str2Param reach the file only after Param2Buf has run, as writeData does.
     */
    public byte[] param2file(){
        byte[] Buf = new byte[1024];
        for(int i=0; i<1024; i++) Buf[i] = 0;
        try {
            for (int i = 0; i < 16; i++) {
                Buf[0 + i * 2] = (byte) (vParam0[i] >> 8 & 0xff);
                Buf[1 + i * 2] = (byte) (vParam0[i] & 0xff);
            }
            for (int i = 0; i < 32; i++) {
                Buf[256 + i * 2] = (byte) (vParam1[i] >> 8 & 0xff);
                Buf[257 + i * 2] = (byte) (vParam1[i] & 0xff);
            }
            for (int i = 0; i < 48; i++) {
                Buf[512 + i * 2] = (byte) (vParam2[i] >> 8 & 0xff);
                Buf[513 + i * 2] = (byte) (vParam2[i] & 0xff);
            }
            for (int i = 0; i < 32; i++) {
                Buf[768 + i] = pM0.ParamBuf[i];
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return Buf;
    }
    /**
     * Stores the block 0 version word, fixes devType at 0 and always returns true.
     */
    public boolean GetVar(){

        Version_Info = vParam0[15] & 0xffff;

        devType = 0;

        return true;
    }
    /**
     * The parsed value replaces iPassword even when it does not match; it is persisted only when
     * it matches the controller's password word, which also marks the device valid.
     */
    public boolean validPwd(String strPwd){
        iPassword = getStrInt(strPwd);
        if(pM0.bPwd()) {
            saveConfig();
            bValidDev = true;
            return true;
        }
        else return false;
    }
    /**
     * Group 0 rows come from pM0.Param2Str(i - 1); group 1 shows the wheel diameter as an integer
     * and the ratio with one decimal. Unused slots stay empty.
     */
    public String[] getSParam(){
        try {
            for(int i=0;i<sParam.length;i++) sParam[i] = "";
            String[] item = getItem();
            for(int i=1;i<item.length;i++){
                if(devType == 0) {
                    if (iCurGroup == 0) sParam[i] = pM0.Param2Str(i - 1);
                    else {
                        if (i == 1) sParam[i] = String.format(Locale.US, "%d", iDiameter);
                        else if (i == 2) sParam[i] = String.format(Locale.US, "%.1f", fVarRatio);
                        else sParam[i] = "";
                    }
                }
            }
        }catch (Exception e) {
            e.printStackTrace();
        }
        return sParam;
    }
    /**
     * Returns the range text left by the last CheckParam call of the current group.
     */
    public String getLimitMsg(){
        if(devType == 0) {
            if (iCurGroup == 0) return pM0.sLimitMsg;
            else return sLimitMsg;
        }else{
            return "";
        }
    }
    /**
     * True means the value is out of range; group 0 is checked by ParamM0 and group 1 by the
     * app-settings check below.
     */
    public boolean isInvalidParam(int row, String strValue){
        if(devType == 0) {
            if (iCurGroup == 0) return pM0.CheckParam(row, strValue);
            else return CheckParam(row, strValue);
        }else{
            return false;
        }
    }
    /**
     * Checks the value already stored for a row by formatting it and validating that text; only
     * group 0 is checked.
     */
    public boolean isInvalidParam(int group, int row){
        if(devType == 0) {
            if(group == 0){
                String strValue = pM0.Param2Str(row);
                return pM0.CheckParam(row, strValue);
            }else{
                return false;
            }
        }else{
            return false;
        }
    }
    private String sLimitMsg = "";
    /**
     * True means invalid: index 0 is the wheel diameter (1..100) and index 1 the ratio (0.2..100).
     * Example: "0.1" gives " x=0.100   [0.2 ≤ x ≤ 100]" and returns true. Other indices are always
     * accepted and leave sLimitMsg untouched.
     */
    public boolean CheckParam(int index, String strValue){
        int dv = 0;
        float fval = 0;
        if(index == 0){
            dv = getStrInt(strValue);
            sLimitMsg = String.format(Locale.US, " x=%d   [%d ≤ x ≤ %d]", dv, 1, 100);
            if(dv < 1 || dv > 100) return true;
        }else if(index == 1){
            fval = getStrFloat(strValue);
            sLimitMsg = String.format(Locale.US, " x=%.3f   [%.1f ≤ x ≤ %.0f]", fval, 0.2f, 100.0f);
            if(fval < 0.2f || fval > 100.0f) return true;
        }
        return false;
    }
    /**
     * In group 0 the text goes to Str2Param. Row 15 maps to the password word, so iPassword is
     * updated too and bPwd keeps matching. In group 1 bad input is replaced by the onCreate
     * defaults (diameter 26, ratio 1.0), the wheel factor is recomputed and the setting is saved
     * at once.
     */
    public void setParam(int index, String strValue){
        try {
            if(devType == 0) {
                if (iCurGroup == 0) {
                    pM0.Str2Param(index, strValue);
                    if (index == 15) iPassword = getStrInt(strValue);
                } else {
                    if (index == 0) {
                        iDiameter = getStrInt(strValue);
                        if (iDiameter < 1 || iDiameter > 100) iDiameter = 26;
                        fWheelFactor = (float) (iDiameter * 287.2672322442507 / fVarRatio);        //计算轮径系数
                        saveConfig();
                    } else if (index == 1) {
                        fVarRatio = getStrFloat(strValue);
                        if (fVarRatio < 0.2f || fVarRatio > 100.0f) fVarRatio = 1.0f;
                        fWheelFactor = (float) (iDiameter * 287.2672322442507 / fVarRatio);        //计算轮径系数
                        saveConfig();
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Bits 0 to 3 set or clear the matching bit of ByteParam[0]; any other bit number does
     * nothing.
     */
    public void setParamBit(int bit, boolean bValue){
        try {
            if(devType == 0) {
                if (iCurGroup == 0) pM0.Bit2Param(bit, bValue);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    /**
     * 0, 1 and 2 follow the order of sList2 (48, 36, 24 V).
     */
    public void setVol(int bits){
        try{
            if(devType == 0) {
                if (iCurGroup == 0) pM0.SetVol(bits);
            }
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    //----------串口接口----------
    public void setBLE(BluetoothLeClass ble) {
        mBle = ble;
    }
    public BluetoothLeClass getBLE() { return mBle; }

    /**
     * Asks for block 0 only; doRecvCmd requests block 1 when block 0 arrives.
     */
    public synchronized void readData() {
        sendCmd(CMD_READ, null, 0);
    }
    /**
     * Packs the edited values into ParamBuf and sends them as block 1 (0x21); 32 bytes make a
     * 36-byte frame, so sendCmd splits it. The controller's reply then triggers the store-to-flash
     * command.
     */
    public synchronized void writeData() {
        if(devType == 0) {
            saveConfig();
            pM0.Param2Buf();
            sendCmd((byte) (CMD_WRITE+1), pM0.ParamBuf, pM0.ParamBuf.length);
        }
    }
    /**
     * The password is cleared locally at once. The controller's reset reply makes doRecvCmd send a
     * store-to-flash, and the store result triggers a fresh read.
     */
    public synchronized void defaultData() {
        sendCmd(CMD_RESET_DEFAULT, storeBuf, storeBuf.length);
        iPassword = 0;
        saveConfig();
    }
    /**
     * Frame layout is start byte, command, length, data, then a checksum that is the byte sum of
     * everything before it, wrapping modulo 256. Example: a read gives 66 10 00 76. A null BLE
     * object or a length over 252 sends nothing, and data may be null only when len is 0.
     */
    public void sendCmd(byte cmd, byte[] data, int len) {
        synchronized (this) {
            if (mBle == null) {
                return;
            }
            // 数据长度不能超过一个字节所能表示的帧长
            if (len <= 252) {
                byte[] SndBuf = new byte[CMD_MIN_LEN + len];
                SndBuf[0] = CMD_START;
                SndBuf[1] = cmd;
                SndBuf[2] = (byte) len;

                if (len > 0) System.arraycopy(data, 0, SndBuf, 3, len);

                SndBuf[3 + len] = 0;
                for (int i = 0; i < 3 + len; i++)
                    SndBuf[3 + len] += SndBuf[i];

                // Only frames of exactly 36 bytes are sent in two 18-byte halves, with a 300 ms
                // pause after each, on the calling thread and while holding the lock.
                if (SndBuf.length == CMD_MAX_LEN) {
                    byte[][] buf = new byte[2][CMD_MAX_LEN/2];
                    for(int i=0; i<2; i++) {
                        for(int j=0; j<CMD_MAX_LEN/2; j++) {
                            buf[i][j] = SndBuf[i*(CMD_MAX_LEN/2)+j];
                        }
                    }
                    for(int i=0; i<2; i++) {
                        // isNew selects which of the two UART write methods of the BLE object is
                        // used.
                        if (isNew)
                            mBle.writeBuftoUart2(buf[i]);
                        else
                            mBle.writeBuftoUart(buf[i]);
                        try {
                            Thread.sleep(300);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                } else {
                    if (isNew) mBle.writeBuftoUart2(SndBuf);
                    else mBle.writeBuftoUart(SndBuf);
                }
                String sCmd = "";
                for (int i=0; i<SndBuf.length; i++) {
                    // %02x prints a negative byte as its two low hex digits, so each byte shows as
                    // two characters.
                    sCmd += String.format("%02x ", SndBuf[i]);
                }
                LogToFile.i(TAG, "SendCmd [" + sCmd + "]");
            }
        }
    }

    /**
     * Meant to be called periodically: calls 1 to 16 after a meter frame only count up, and the
     * 17th and later calls clear the link flag and all live readings until RecvMeter resets iComm.
     */
    public void setCommState() {
        if (iComm > 15) {
            bComm = false;
            iBatt = 0;
            iUser = 0;
            iVol = 0;
            iCurr = 0;
            iRpm = 0;
            iState = 0;
            fSpeedOld = 0;
            fSpeedNew = 0;
        } else {
            iComm++;
        }
    }

    /**
     * size is clipped to the array length, and a chunk longer than recvBuf keeps only its last 128
     * bytes. Example: recvLen 120 plus 20 new bytes gives an overflow of 12, so the 12 oldest
     * bytes are dropped and recvLen ends at 128. Parsing is then deferred to the handler.
     */
    public void recvData(byte[] data, int size) {
        if (data != null && size > data.length) size = data.length;
        if (size > 0) {
            int offset = 0;
            if (size > recvBuf.length) {
                offset = size - recvBuf.length;
                size = recvBuf.length;
            }
            // 缓冲区不足时丢弃最早的数据
            int overflow = recvLen + size - recvBuf.length;
            if (overflow > 0) {
                System.arraycopy(recvBuf, overflow, recvBuf, 0, recvLen - overflow);
                recvLen -= overflow;
            }
            System.arraycopy(data, offset, recvBuf, recvLen, size);
            recvLen += size;
            // sendEmptyMessage leaves arg1 at 0, which is the value the callback checks.
            handler.sendEmptyMessage(0);
        }
    }
    /**
     * Created without a Looper, so it binds to the thread that builds the Application, and frame
     * parsing runs there instead of on the Bluetooth callback thread.
     */
    private Handler handler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            if (msg.arg1 == 0) {
                synchronized (this) {
                    //在这里对接收到的数据进行校验
                    while (parseRecv()) {
                        // 处理单个命令帧
                        doRecvCmd();
                        // 清除已处理数据帧
                        trimCmd();
                    }
                }
            }
            return false;
        }
    });

    // 从接收到的数据缓冲区中，查找到了数据帧的起始符，并且判断是否接收到完整的数据指令帧
    private boolean parseRecv() {
        byte headStart = CMD_START; // 帧起始符
        byte checkSum = 0;          // 校验和
        while (true) {
            if (recvLen >= CMD_MIN_LEN) { // 状态1：至少有最小数据长度 --------------[已接收到帧数据]
                // 状态检查
                if (recvBuf[0] != headStart) { // 状态2：检查起始符，若错误，清除首值，继续检测
                    trimRecv();
                    continue;
                }
                // recvBuf[2] is a signed byte, so lengths of 128 and up read as negative and are
                // rejected together with those above 32.
                if (recvBuf[2] < 0 || recvBuf[2] > (CMD_MAX_LEN - CMD_MIN_LEN)) {
                    trimRecv();
                    continue;
                }
                if (recvLen >= CMD_MIN_LEN + recvBuf[2]) { // 状态3：已接收到完整的命令帧
                    // 状态检查
                    checkSum = 0;
                    for (int i=0; i<recvBuf[2]+3; i++) {
                        checkSum += recvBuf[i];     // 累加后，得到最后一次的值就是校验和
                    }
                    // 校验正确，则处理后清除收到的缓冲数据
                    if (checkSum == recvBuf[recvBuf[2]+3]) {
                        return true;
                    } else {
                        trimRecv();
                    }
                } else {
                    return false;   // 状态3：数据帧长不正确，这里返回false，等待后续进一步检查，还是将来追加数据一起检查
                }
            } else {
                return false;   // 状态1：长度小于协议的最小长度，这里返回false，等待后续进一步检查，还是将来追加数据一起检查
            }
        }
    }

    // 丢弃首字节，移到下一个起始符；找不到则清空缓冲区
    private void trimRecv() {
        if (recvLen == 0) return;
        int i = 1;
        for (; i<recvLen-1; i++) {
            if (recvBuf[i] == CMD_START) break;
        }
        if (i >= recvLen-1) i = 0;
        if (i != 0) {
            for (int j=0; j<recvLen-i; j++) {
                recvBuf[j] = recvBuf[i+j];
            }
            recvLen = recvLen - i;
        } else {
            recvLen = 0;
        }
    }

    // 清除一条缓冲区中的命令数据
    private static void trimCmd() {
        // Removes a frame of payload length plus 4 bytes; it relies on parseRecv having just
        // accepted the frame at index 0.
        int i = recvBuf[2] + 4; // 数据长度加上最小帧长
        if (recvLen < i) return;
        for (int j=0; j<recvLen-i; j++) {
            recvBuf[j] = recvBuf[i+j];
        }
        recvLen -= i;
    }

    // 读取到完整的数据帧，进行处理相应的数据处理
    private void doRecvCmd() {
        byte cmd = recvBuf[1];
        byte len = recvBuf[2];
        Intent mIntent = null;
        if(cmd == CMD_SHAKEHAND) {
            sendCmd(CMD_READ, null, 0);
        } else if ((cmd & 0xf0) == CMD_READ) {
            // Block replies are used only with exactly 32 payload bytes; other lengths are
            // ignored.
            if (len == 32) {
                int p = cmd & 0x0f;
                if(p == 0){
                    Recv2Param(vParam0);
                    sendCmd((byte) (CMD_READ+1), null, 0);
                }
                if(p == 1 && devType == 0) {
                    for (int i = 0; i < 32; i++) {
                        pM0.ParamBuf[i] = recvBuf[i + 3];
                    }
                    pM0.Buf2Param();
                    if (GetVar()) {
                        if(pM0.bPwd()) {
                            bValidDev = true;
                            mIntent = new Intent(RECV_CMD);
                            mIntent.putExtra("cmd", CMD_READ);
                            sendBroadcast(mIntent);
                            LogToFile.i(TAG,"s CMD_READ");
                        }else{
                            mIntent = new Intent(RECV_CMD);
                            mIntent.putExtra("cmd", CMD_PASSWORD);
                            sendBroadcast(mIntent);
                            LogToFile.i(TAG,"s CMD_PASSWORD");
                        }
                    } else {
                        mIntent = new Intent(RECV_CMD);
                        mIntent.putExtra("cmd", CMD_INVALID);
                        sendBroadcast(mIntent);
                    }
                }
            }
        } else if((cmd & 0xf0) == CMD_WRITE) {
            int p = cmd & 0x0f;
            if((p==1)&&(devType == 0)) sendCmd(CMD_STORE_FLASH, storeBuf, storeBuf.length);
        } else if(cmd == CMD_LCDMETERS) {
            RecvMeter();
        } else if (cmd == CMD_STORE_OK) {       // 保存参数成功
            saveConfig();
            mIntent = new Intent(RECV_CMD);
            mIntent.putExtra("cmd", CMD_STORE_OK);
            sendBroadcast(mIntent);
            if(storeDefault == 1) {
                storeDefault = 0;
                sendCmd(CMD_READ, null, 0);
            }
        } else if (cmd == CMD_STORE_ERR) { // 保存参数失败
            mIntent = new Intent(RECV_CMD);
            mIntent.putExtra("cmd", CMD_STORE_ERR);
            sendBroadcast(mIntent);
        } else if (cmd == CMD_RESET_DEFAULT) {
            storeDefault = 1;
            sendCmd(CMD_STORE_FLASH, storeBuf, storeBuf.length);
        }
    }
    private void RecvMeter() {
        iBatt = recvBuf[3] & 0xff;
        iTemp = recvBuf[4] & 0xff;
        // Values 1 and 2 map to 1 instead of 0, so a small nonzero reading is not shown as zero;
        // other values are divided by 3, for example 30 gives 10.
        if(iTemp > 0 && iTemp < 3) iCurrOld = 1;
        else iCurrOld = iTemp / 3;
        iTemp = ((recvBuf[5] & 0xff) * 256 + (recvBuf[6] & 0xff));
        fSpeedOld = fSpeedNew;
        // A zero period or one above 3500 counts as stopped. Otherwise, for example, 500 gives
        // 60000 / 500 = 120 rpm and, with the default factor, a speed of about 14.94.
        if(iTemp == 0 || iTemp > 3500){
            iRpm = 0;
            fSpeedNew = 0;
        }else{
            iRpm = 60000 / iTemp;
            fSpeedNew = fWheelFactor / iTemp;
        }
        iState = recvBuf[7] & 0xff;
        // Bytes 8 to 13 are three big-endian 16-bit values.
        iUser = (recvBuf[8] & 0xff) * 256 + (recvBuf[9] & 0xff);
        iVol = (recvBuf[10] & 0xff) * 256 + (recvBuf[11] & 0xff);
        iCurr = (recvBuf[12] & 0xff) * 256 + (recvBuf[13] & 0xff);
        bComm = true;
        iComm = 0;
    }
    /**
     * Produces demo readings without a controller: current rises by random steps of 0 to 9 and
     * wraps to 0 past 25, state cycles 0 to 8, and rpm steps 0, 200, 400, 645, then 845 wraps to
     * 0.
     */
    public void RandomData()
    {
        iCurr += (int) (10 * Math.random());
        if(iCurr>25){
            iCurr = 0;
        }
        if(iState > 7) iState = 0;
        else iState++;
        iRpm += 200;
        if(iRpm > 600){
            iRpm=0;
        }else if(iRpm == 600){
            iRpm=645;
        }
        fSpeedOld = fSpeedNew;
        fSpeedNew = fWheelFactor * iRpm / 60000.0f;
    }

    /**
     * Splits the 32-byte block 1 into 6 single-byte parameters (bytes 0 to 5) and 12 little-endian
     * words (bytes 6 to 29). Param2Buf never writes bytes 30 and 31, so they keep their received
     * values. UI rows reach these values through rowToParam.
     */
    private class ParamM0 {

        public byte[] ParamBuf = new byte[32]; // 参数 32个字节
        public byte[] ByteParam = new byte[6]; // 字节类型参数 6个字节
        public short[] WordParam = new short[12]; // 字类型参数 12个字

        /**
         * Maps UI row to parameter index: rows 0 to 3 all share byte 0 (one flag bit each),
         * indices of 6 and up are words at index - 6, row 9 is the scaled word 14, and row 15 is
         * the password word 16.
         */
        private int[] rowToParam = new int[] {0,0,0,0,1,2,3,4,5,14,6,15,7,8,17,16,9,10,11,12,13};

        public ParamM0(){
            for (int i=0; i<ParamBuf.length; i++) ParamBuf[i] = 0;
            for (int i=0; i<ByteParam.length; i++) ByteParam[i] = 0;
            for (int i=0; i<WordParam.length; i++) WordParam[i] = 0;
        }
        public void Buf2Param() {
            for (int i = 0; i < ByteParam.length; i++)
                ByteParam[i] = ParamBuf[i];
            for (int i = 0; i < WordParam.length; i++)
                WordParam[i] = getShort(ByteParam.length+i*2);
        }
        /**
         * Writes each word low byte first, matching getShort. Example: 300 (0x012C) gives
         * ParamBuf[6] = 0x2C and ParamBuf[7] = 0x01.
         */
        public void Param2Buf() {
            for (int i = 0; i < ByteParam.length; i++)
                ParamBuf[i] = ByteParam[i];
            for (int i = 0; i < WordParam.length; i++) {
                ParamBuf[ByteParam.length+i*2+1] = (byte) (WordParam[i] >> 8 & 0xff);
                ParamBuf[ByteParam.length+i*2] = (byte) (WordParam[i] & 0xff);
            }
        }

        /**
         * A value equal to what is already shown is ignored, so unchanged rows keep their raw
         * stored value. Input is truncated to an integer, and byte parameters wrap past 127 but
         * are read back unsigned.
         */
        public void Str2Param(int row, String strValue){
            int param = rowToParam[row];
            if(strValue.compareTo(Param2Str(row))==0) return;
            if(param<ByteParam.length){
                ByteParam[param] = (byte) getStrInt(strValue);
            }else if(param<ByteParam.length+WordParam.length){
                // Example: entering 50 stores 50 * 10 / 7 = 71 in integer arithmetic, which
                // Param2Str turns back into 50.
                if(param == 14) WordParam[param-ByteParam.length] = (short) (getStrInt(strValue) * 10 / 7);
                else WordParam[param-ByteParam.length] = (short) getStrInt(strValue);
            }
        }
        public void Bit2Param(int bit, boolean bValue) {
            if(bit==0) {
                if(bValue)
                    ByteParam[0] |= 0x01;
                else
                    ByteParam[0] &= ~0x01;
            }else if(bit==1){
                if(bValue)
                    ByteParam[0] |= 0x02;
                else
                    ByteParam[0] &= ~0x02;
            }else if(bit==2){
                if(bValue)
                    ByteParam[0] |= 0x04;
                else
                    ByteParam[0] &= ~0x04;
            }else if(bit==3){
                if(bValue)
                    ByteParam[0] |= 0x08;
                else
                    ByteParam[0] &= ~0x08;
            }
        }
        /**
         * Sets nominal, overvoltage and undervoltage together (rows 5, 6 and 7). Each set lies
         * within the ranges CheckParam allows for that nominal value; for example, 48 V gives 62
         * and 42.
         */
        public void SetVol(int bits) {
            if(bits==0){
                ByteParam[2] = 48;
                ByteParam[3] = 62;
                ByteParam[4] = 42;
            }else if(bits==1){
                ByteParam[2] = 36;
                ByteParam[3] = 52;
                ByteParam[4] = 31;
            }else if(bits==2){
                ByteParam[2] = 24;
                ByteParam[3] = 36;
                ByteParam[4] = 20;
            }
        }
        /**
         * Little-endian: ParamBuf[pos] is the low byte.
         */
        private short getShort(int pos) {
            return (short) ((ParamBuf[pos] & 0xff) + (ParamBuf[pos + 1] & 0xff) * 256);
        }

        /**
         * Values are read unsigned. The flag rows show one bit of byte 0 as on/off text, and the
         * password row shows iPassword instead of the stored word. Word 14 undoes the x10/7
         * scaling by finding the first integer from 35 to 70 that scales to the raw value, else
         * raw * 7 / 10; for example, raw 71 gives 50.
         */
        public String Param2Str(int row) {
            int value = 0;
            int param = rowToParam[row];
            if(param<ByteParam.length){
                value = ByteParam[param] & 0xff;
            }else if(param<ByteParam.length+WordParam.length){
                value = WordParam[param-ByteParam.length] & 0xffff;
            }
            if(param == 0){
                if(row == 0) {
                    if (iLanguage == 0) return sList1_cn[value >> 0 & 0x01];
                    else return sList1_en[value >> 0 & 0x01];
                }else if(row == 1) {
                    if (iLanguage == 0) return sList1_cn[value >> 1 & 0x01];
                    else return sList1_en[value >> 1 & 0x01];
                }else if(row == 2) {
                    if (iLanguage == 0) return sList1_cn[value >> 2 & 0x01];
                    else return sList1_en[value >> 2 & 0x01];
                }else if(row == 3) {
                    if (iLanguage == 0) return sList1_cn[value >> 3 & 0x01];
                    else return sList1_en[value >> 3 & 0x01];
                }
            }else if(param == 14){
                int vol;
                for(vol=35;vol<=70;vol++){
                    if(value == (vol * 10 / 7)){
                        break;
                    }
                }
                if(vol>70) return String.format(Locale.US, "%d", (value*7/10));
                else return String.format(Locale.US, "%d", vol);
            }else if(param == 16){
                return String.format(Locale.US, "%d", iPassword);
            }
            return String.format(Locale.US, "%d", value);
        }

        public String sLimitMsg = "";
        /**
         * True means invalid, with sLimitMsg describing the range. Rows 0 to 3 always pass, and
         * the default range is 0 to 700, so rows 10 and 14 have only a lower bound. Rows 6 and 7
         * depend on the current nominal voltage, and an unknown nominal or a row past 15 gives
         * -1..-1, rejecting any non-negative value. Row 5 sets sLimitMsg only when it fails.
         */
        public boolean CheckParam(int row, String strValue) {
            if(row<4) return false;
            int min = 0, max = 700, dv = getStrInt(strValue);
            if (row == 4){
                min = 10;
                max = 100;
            }else if(row == 5){
                if (dv != 48 && dv != 36 && dv != 24) {
                    sLimitMsg = String.format(Locale.US, " x=%d   {48, 36, 24}", dv);
                    return true;
                }else return false;
            }else if(row == 6){
                if (ByteParam[2] == 48){
                    min = 61;
                    max = 65;
                }else if (ByteParam[2] == 36){
                    min = 48;
                    max = 65;
                }else if (ByteParam[2] == 24){
                    min = 36;
                    max = 65;
                }else{
                    min = -1;
                    max = -1;
                }
            }else if(row == 7){
                if (ByteParam[2] == 48){
                    min = 34;
                    max = 48;
                }else if (ByteParam[2] == 36){
                    min = 27;
                    max = 36;
                }else if (ByteParam[2] == 24){
                    min = 19;
                    max = 24;
                }else{
                    min = -1;
                    max = -1;
                }
            }else if(row == 8){
                min = 10;
                max = 30;
            }else if(row == 9){
                // Matches the 35 to 70 search range that Param2Str uses to undo the scaling of
                // this row's word.
                min = 35;
                max = 70;
            }else if(row == 10){
                min = 100;
            }else if(row == 11){
                min = 15;
                max = 380;
            }else if(row == 12){
                min = 20;
                max = 80;
            }else if(row == 13){
                min = 0;
                max = 100;
            }else if(row == 14){
                min = 0;
            }else if(row == 15){
                min = 0;
                max = 9999;
            }else{
                min = -1;
                max = -1;
            }
            sLimitMsg = String.format(Locale.US, " x=%d   [%d ≤ x ≤ %d]", dv, min, max);
            return dv < min || dv > max;
        }

        /**
         * Compares the password word, read unsigned, with the entered or saved iPassword.
         */
        public boolean bPwd(){
            short pwd = WordParam[10];
            return (pwd & 0xffff) == iPassword;
        }
    }
    /**
     * Parses as a float and truncates toward zero, so "12.9" gives 12 and "-0.5" gives 0; null or
     * unparsable text gives 0.
     */
    public int getStrInt(String str) {
        float Value = 0;
        try{
            Value = Float.parseFloat(str);
        }catch (Exception e){
            e.printStackTrace();
            return 0;
        }
        return (int)Value;
    }
    /**
     * Returns 0 for null or unparsable text, which the ratio checks then treat as out of range.
     */
    public float getStrFloat(String str) {
        float Value = 0;
        try{
            Value = Float.parseFloat(str);
        }catch (Exception e){
            e.printStackTrace();
            return 0;
        }
        return Value;
    }
}
