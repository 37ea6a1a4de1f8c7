/*
 * Collects hardware, display, network, telephony and account details from Android system services,
 * `/proc` and `/sys` files, and native GL calls, for callers elsewhere in the program. Most
 * getters keep their first result in static fields, so later calls return that value without
 * querying again. Every path reaches the system through `AppContext.mOwnerActivity`, which must be
 * set before any method here runs. A separate pair of methods stores strings in private
 * SharedPreferences, AES-encrypting both the preference name and its value with the same key.
 * `getAndroidDeviceInformation` fills one shared `DeviceInfo` on its first call and afterwards
 * refreshes only the free-RAM figure.
 */
package com.quanonia.application;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.ActivityManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Point;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.StatFs;
import android.os.SystemClock;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.util.Patterns;
import android.util.SparseArray;
import android.view.Display;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.Locale;
import java.util.Scanner;
import java.util.regex.Pattern;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

public class DeviceManager 
{
	/**
	 * -1 marks these four caches as not yet computed; each getter fills its field on first use and
	 * then keeps it.
	 */
	private static int MHZ = -1;
	private static int countCPU = -1;
	private static int DPI = -1;
	private static int performance = -1;
	/**
	 * Cached result of `GetMACNumber`; null means no address has been obtained yet, so a later
	 * call tries again.
	 */
	private static String sMACAddress;
	/**
	 * Separate cache used inside `_GetMACNumber`; null or empty both mean "not known yet".
	 */
	private static String MAC = "";
	private static String androidID = "";
	private static String accountName = "";
	/**
	 * Lazily created map from property number to the string `GetDeviceInfo` produced for it.
	 */
	private static SparseArray <String> deviceInfo;
	/**
	 * Built once by `getAndroidDeviceInformation`; `setRealResolution` writes into it and so must
	 * run only after it exists.
	 */
	private static DeviceInfo dInfo;
	
	/**
	 * Writes the full display size into `dInfo`. If `getRealSize` is unavailable at runtime, the
	 * fields are left unchanged, and the zero-width check in `getAndroidDeviceInformation` then
	 * picks the fallback size.
	 */
	private static void setRealResolution()
	{
		Display display = AppContext.mOwnerActivity.getWindowManager().getDefaultDisplay();
		if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB){
			Point displaysize = new Point();
			try{
				display.getRealSize(displaysize); 
				dInfo.displayWidth = displaysize.x;
				dInfo.displayHeight = displaysize.y;
			}catch(java.lang.NoSuchMethodError e ){}
		}
		else {
			DisplayMetrics metrics = new DisplayMetrics();
			display.getMetrics(metrics);
			dInfo.displayWidth = metrics.widthPixels;
			dInfo.displayHeight = metrics.heightPixels;
		} 
	}
	
	/*	
	 * Get the device's available storage
	 */	
	public static int DiskGetFreeSpace() 
	{
		StatFs stat = new StatFs(FileSystemUtils.GetExternalStorageDirectory());
		// Both factors are widened to long before multiplying, so large volumes do not overflow
		// int. Dividing twice by 1024 gives MiB: 262144 free blocks of 4096 bytes is 1,073,741,824
		// bytes, which returns 1024.
		return (int) ((long) stat.getBlockSize() * (long) stat.getAvailableBlocks() / 1024 / 1024);
	}
	
	/*	
	 * Get Account Name
	 */
	public static String GetAccountName()
	{
		
		// An empty cache means no name was found yet. When the permission is missing, the method
		// returns "" and checks again on the next call.
		if(accountName.compareTo("") == 0)
		{
			
			
			Pattern emailPattern = Patterns.EMAIL_ADDRESS;
			
			boolean hasPermission = AppContext.mOwnerActivity.checkCallingOrSelfPermission(android.Manifest.permission.GET_ACCOUNTS) == PackageManager.PERMISSION_GRANTED;
			if( !hasPermission )
				return "";
			
			Account[] acc = AccountManager.get(AppContext.mOwnerActivity).getAccounts();
			// Each account whose name is a whole e-mail address overwrites the cache, so the last
			// match wins. The stored value is the text before the first '@'.
			for(Account a : acc)
			{
				if(emailPattern.matcher(a.name).matches())
				{
					String[] parts = a.name.split("@");
					if(parts.length > 0)
					{
						accountName = parts[0];
					}
				}
			}
		}
		return accountName;
	}
	
	/*	
	 * Get Android Id
	 */
	public static String GetAndroidId()
	{
		if(androidID.compareTo("") == 0)
		{
			// Composed once as manufacturer, model and the secure Android ID joined by '-', then
			// reused for the rest of the process.
			androidID = Build.MANUFACTURER + '-' + Build.MODEL  + '-' +  Settings.Secure.getString(AppContext.mOwnerActivity.getContentResolver(), Settings.Secure.ANDROID_ID); 
		}
		return androidID;
	}
	
	/*	
	 * Get Default Display Language 
	 */
	public static String GetDefaultDisplayLanguage()
	{
		// `Locale.equals` compares language and country together. zh_TW maps to "zh-Hant" and
		// zh_CN to "zh-Hans", while other Chinese locales fall through to the plain language code
		// "zh".
		if (Locale.getDefault().equals(Locale.TRADITIONAL_CHINESE))
			return "zh-Hant";
		else
			if (Locale.getDefault().equals(Locale.SIMPLIFIED_CHINESE))
				return "zh-Hans";
		return Locale.getDefault().getLanguage();
	}
	
	/*	
	 * Get Some Device information, based on Device property
	 */	
	static String GetDeviceInfo(int property)
	{
		// Results are cached per property number, including "" for a denied permission and
		// "Unknown Property". A later call therefore returns the stored answer even if the
		// permission has since been granted.
		if(deviceInfo == null)
			deviceInfo = new SparseArray <String> ();
                
		// A property whose stored result is null, such as a null settings lookup, is computed
		// again on each call.
		if(deviceInfo.get(property) != null)
			return deviceInfo.get(property);
                
		String ret = "";
		switch(property)
		{       
		case 2:
			ret = android.os.Build.BOARD;
			break;
		case 3:
			ret = android.os.Build.BRAND;
			break;
		case 4:
			ret = android.os.Build.DEVICE;
			break;
		case 5:
			ret = android.os.Build.DISPLAY;
			break;
		case 6:
			ret = android.os.Build.HARDWARE;
			break;
		case 7:
			ret = android.os.Build.ID;
			break;
		case 8:
			ret = android.os.Build.MANUFACTURER;
			break;
		case 9:
			ret = android.os.Build.MODEL;
			break;
		case 15:
			ret = android.os.Build.SERIAL;
			break;
		case 11:
			ret = android.provider.Settings.Secure.getString(AppContext.mOwnerActivity.getApplicationContext().getContentResolver(), android.provider.Settings.Secure.ANDROID_ID);
			break;
		case 10:
			// Cases 10, 12 and 16 return "" unless READ_PHONE_STATE is granted, and otherwise ask
			// TelephonyManager directly.
			ret = (AppContext.mOwnerActivity.checkCallingOrSelfPermission(android.Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) ? ""
					: ((android.telephony.TelephonyManager)AppContext.mOwnerActivity.getApplicationContext().getSystemService(Context.TELEPHONY_SERVICE)).getNetworkOperatorName();            
			break;
		case 1:
			ret = "Android";
			break;
		case 12:
			ret = (AppContext.mOwnerActivity.checkCallingOrSelfPermission(android.Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) ? ""
					: ((android.telephony.TelephonyManager)AppContext.mOwnerActivity.getApplicationContext().getSystemService(Context.TELEPHONY_SERVICE)).getDeviceId();
			break;
		case 13:
			ret = android.os.Build.VERSION.RELEASE;
			break;
		case 14:
		{
			// Summary of all basic device properties
			String carrier = "";
			String imei = "";
			if (AppContext.mOwnerActivity.checkCallingOrSelfPermission(android.Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED)
			{
				carrier = ((android.telephony.TelephonyManager)AppContext.mOwnerActivity.getApplicationContext().getSystemService(Context.TELEPHONY_SERVICE)).getNetworkOperatorName();
				imei = ((android.telephony.TelephonyManager)AppContext.mOwnerActivity.getApplicationContext().getSystemService(Context.TELEPHONY_SERVICE)).getDeviceId();
			}
			// Builds a multi-line "key: value" report. Carrier and IMEI stay empty without
			// READ_PHONE_STATE.
			ret = "eDeviceType: Android\neBoard: " + android.os.Build.BOARD + "\neBrand: " + android.os.Build.BRAND + "\neDevice: "
					+ android.os.Build.DEVICE + "\neDisplay: " + android.os.Build.DISPLAY + "\neHardware: " + android.os.Build.HARDWARE
					+ "\neID: " + android.os.Build.ID + "\neManufacturer: " + android.os.Build.MANUFACTURER + "\neDeviceModel: "
					+ android.os.Build.MODEL + "\neCarrier: " + carrier + "\neUID: "
					+ android.provider.Settings.Secure.getString(AppContext.mOwnerActivity.getApplicationContext().getContentResolver(), android.provider.Settings.Secure.ANDROID_ID)
					+ "\neIMEI: " + imei + "\neSoftwareVersion: " + android.os.Build.VERSION.RELEASE;
		}
		break;
		case 17:
		{
			String tempCMN = null;
			if (AppContext.mOwnerActivity.checkCallingOrSelfPermission(android.Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED)
			{
				tempCMN = ((android.telephony.TelephonyManager)AppContext.mOwnerActivity.getApplicationContext().getSystemService( Context.TELEPHONY_SERVICE )).getSimOperator();
			}            
			// The SIM operator string begins with the three-digit mobile country code. A six-digit
			// operator code yields its first three digits, and anything shorter than three
			// characters yields "".
			if (tempCMN != null && tempCMN.length()>2)
			{
				ret = tempCMN.substring(0,3);
			}
			else
			{
				ret = "";
			}
		}
		break;
		case 16:
			ret = (AppContext.mOwnerActivity.checkCallingOrSelfPermission(android.Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) ? ""
					: ((android.telephony.TelephonyManager)AppContext.mOwnerActivity.getApplicationContext().getSystemService( Context.TELEPHONY_SERVICE )).getSimCountryIso();
			break;
		case 18:
			ApplicationInfo app = AppContext.mOwnerActivity.getApplicationContext().getApplicationInfo();
			// Classifies the APK location by path prefix: "/data/" is internal, "/mnt/" or
			// "/sdcard/" is external, and any other path is returned as it is.
			if (app.sourceDir.startsWith("/data/"))
				ret = "internal";
			else
				ret = (app.sourceDir.startsWith("/mnt/") || app.sourceDir.startsWith("/sdcard/")) ? "external"   : app.sourceDir;
			break;			
		case 19:
			ret = nativeGetGLRenderer();
			break;
		case 20:
			ret = nativeGetGLVendor();
			break;
		case 21:
			ret = nativeGetVersion();
			break;
		case 22:
			ret = nativeGetGLExtensions();
			break;
		default:
			ret = "Unknown Property";
		}
		// `append` is valid here because the lookup above showed this key has no non-null entry.
		deviceInfo.append(property, ret);
		
		return ret;
	}
	
	/**
	 * Reads a value from the application's manifest meta-data. A missing package, a missing
	 * meta-data bundle or an absent key all end in an exception that is caught, giving "".
	 */
	public static String GetGetBundleString(String key)
	{
		String ret = "";
		try {
			Context context = AppContext.mOwnerActivity.getApplicationContext();
			ApplicationInfo ai = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
			ret = ai.metaData.get(key).toString(); 
		} catch (PackageManager.NameNotFoundException e) {
		} catch (Exception e) {
		} 
		
		return ret;
	}
	
	public static String GetIp(int IpFamily)
	{
            // Up to three attempts; the loop stops early at the first non-null address.
            int count = 3;
            String ip;
            do{
                ip = _GetIp(IpFamily);
                count--;
            }while (count > 0 && ip == null);
            
            // When every attempt fails, the IPv4 loopback text is returned, whichever family was
            // asked for.
            if(ip == null)
                return "127.0.0.1";
            
            return ip;
	}
	
	/**
	 * Encrypting the key again with the same key and AES/ECB produces the same bytes
	 * `SetKeyChainInfo` produced, so the Base64 text matches the stored preference name. Returns
	 * null when the entry is absent or any step throws.
	 */
	public static String GetKeyChainInfo(String key)
	{
		try
		{
                    SecretKey secretKey = generateKey();
                    byte[] enc = encryptMsg(key, secretKey);                
                    String encryptedKey = Base64.encodeToString(enc, Base64.NO_WRAP);  
                    
                    SharedPreferences sharedPref = AppContext.mOwnerActivity.getApplicationContext().getSharedPreferences(AfterpulsePreferenceKey, Context.MODE_PRIVATE);
                    String encryptedValue = sharedPref.getString(encryptedKey, null);
                    if (encryptedValue == null)
                    {                    
                        return null;        
                    }
                    // Values were written with NO_WRAP, and DEFAULT decoding accepts that
                    // single-line Base64 as well.
                    return decryptMsg(Base64.decode(encryptedValue, Base64.DEFAULT), secretKey);
		}
		catch (Exception e)
		{
			return null;
		}		
	}
	
	static String GetMACNumber()
	{
            // Only a null cache triggers lookups. Up to three calls to `_GetMACNumber` are made,
            // and "" is returned if all of them give null.
            if (sMACAddress == null)
            {
                int count = 3;
                do{
                    sMACAddress = _GetMACNumber();
                    count--;
                }while (count > 0 && sMACAddress == null);
            }
            return sMACAddress == null ? "" : sMACAddress;
	}
	
	public static String GetSSID()
	{
        WifiManager wifiManager = (WifiManager) AppContext.mOwnerActivity.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        return wifiManager.getConnectionInfo().getSSID();   
	}
	
	public static int QueryDPI()
	{
		// Density is read once from the activity's resources and then served from the cache.
		if(-1 == DPI)
		{
			DPI = AppContext.mOwnerActivity.getResources().getDisplayMetrics().densityDpi;
		}
		return DPI;
	}
	
	public static int QueryPerformance()
	{
		// Computes a tier once and caches it. Frequency in the kernel's kHz above 1331200 gives 3,
		// above 819200 gives 1, and otherwise 0. Tier 1 becomes 2 with more than one core. For
		// example, 1000000 kHz on 4 cores is 2, on 1 core is 1, and 1500000 kHz is 3 whatever the
		// core count.
		if(-1 == performance)
		{
			
			final DisplayMetrics metrics = AppContext.mOwnerActivity.getResources().getDisplayMetrics();
			int height = metrics.heightPixels;
			int width = metrics.widthPixels;
			
			int countCores = _CountCPU();
			int mhz = _ReadMHz();
			int div = 0;
			if(mhz > 1331200)
				div = 3;
			else if(mhz > 819200)
				div = 1;
			
			if(div == 1)
			{
				if(countCores > 1)
				{
					div++;
				}
			}
			performance = div;
		}
		
		return performance;
	}
	
	/**
	 * Stores the value under its encrypted key, replacing any earlier value for the same plain key
	 * because that key always encrypts to the same name. Returns false if any step throws,
	 * including a null key from `generateKey`.
	 */
	public static boolean SetKeyChainInfo(String key, String value)
	{
		try
		{
                    SecretKey secretKey = generateKey();
                    byte[] encKey = encryptMsg(key, secretKey);
                    byte[] encVal = encryptMsg(value, secretKey);

                    String encryptedKey = Base64.encodeToString(encKey, Base64.NO_WRAP);
                    String encryptedValue = Base64.encodeToString(encVal, Base64.NO_WRAP);

                    SharedPreferences sharedPref = AppContext.mOwnerActivity.getApplicationContext().getSharedPreferences(AfterpulsePreferenceKey, Context.MODE_PRIVATE);
                    SharedPreferences.Editor edit = sharedPref.edit();
                    edit.putString(encryptedKey, encryptedValue);
                    // `commit` writes synchronously before the method returns true.
                    edit.commit();		
                    return true;
		}
		catch(Exception e)
		{
			return false;
		}
	}
	
	/**
	 * Counts cpuinfo lines whose text before the first ':' is "processor" once whitespace is
	 * removed, for example "processor\t: 3". A missing or unreadable file caches 0, and that 0 is
	 * kept for later calls.
	 */
	private static int _CountCPU()
	{
		if(-1 == countCPU)
                {
                    int count = 0;
                    File cpuInfo = new File("/proc/cpuinfo");
                    if(cpuInfo.exists())
                    {
                        try 
                        {
                            BufferedReader br = new BufferedReader(new FileReader(cpuInfo));
                            String line;
                            while((line = br.readLine()) != null)
                            {
                                if (!line.isEmpty())
                                {
                                    Scanner sc = new Scanner(line).useDelimiter(":");
                                    if(sc.hasNext())
                                    {
                                        String key = sc.next();
                                        String cleanKey = key.replaceAll("\\s", "");
                                        if(cleanKey.equals("processor"))
                                                count++;
                                    }
                                }
                            }
                            br.close();
                        } 
                        catch (IOException ex) 
                        {
                        }
                    }
                    countCPU = count;
                }
		return countCPU;
	}
	
	// IpFamily: 2 for IPv4, 10 for IPv6
	private static String _GetIp(int IpFamily)
	{
		try
		{
			Enumeration<NetworkInterface> interfaces = java.net.NetworkInterface.getNetworkInterfaces();
			while(interfaces.hasMoreElements())
			{
				NetworkInterface intf = interfaces.nextElement();
				Enumeration <InetAddress> addrs = intf.getInetAddresses();
				
				while(addrs.hasMoreElements())
				{
					InetAddress ipAddr = addrs.nextElement();
					if (!ipAddr.isLoopbackAddress()) {
						if(IpFamily == 2 && ipAddr instanceof Inet4Address)
							return ipAddr.getHostAddress();
						if(IpFamily == 10 && ipAddr instanceof Inet6Address)
							return ipAddr.getHostAddress();
					}
				}				
			}
		}
		catch(SocketException | NullPointerException e)
		{
			
		}			
		return null;
	}
	
	private static String  _GetMACNumber()
	{
		
               
            // A MAC reported straight from the current Wi-Fi connection is returned without being
            // stored in `MAC`. Only the toggling path below fills the cache.
            if(MAC == null || MAC.compareTo("") == 0)
            {
                WifiManager wifiManager = (WifiManager) AppContext.mOwnerActivity.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
                WifiInfo wifiInfo = wifiManager.getConnectionInfo();
                if(wifiInfo.getMacAddress() != null)
                    return wifiInfo.getMacAddress();
                
                WifiManager wifiMan = (WifiManager) AppContext.mOwnerActivity.getApplicationContext().getSystemService(
                        Context.WIFI_SERVICE);
                
                String macAddr = null;
                if(wifiMan.isWifiEnabled())
                {
                    wifiInfo = wifiMan.getConnectionInfo();
                    macAddr = wifiInfo.getMacAddress();
                }
                else
                {
                    // With Wi-Fi off, it is switched on and polled up to 10 times at 500 ms
                    // intervals, blocking the caller for up to about five seconds, and then
                    // switched off again.
                    wifiMan.setWifiEnabled(true);
                    int attempts = 0;
                    while(macAddr == null && attempts < 10 )
                    {
                        SystemClock.sleep(500);
                        wifiInfo = wifiMan.getConnectionInfo();
                        macAddr = wifiInfo.getMacAddress();
                        attempts++;
                    }
                    wifiMan.setWifiEnabled(false);
                }
                
                MAC = macAddr;
            }
            return MAC;
	}
	
	/**
	 * Reads the first integer from cpu0's `cpuinfo_max_freq`, which is in kHz, and caches it. A
	 * missing file or non-numeric text caches 0.
	 */
	private static int _ReadMHz()
	{
		if(-1 == MHZ)
		{
			int mhz = 0;
			File freqFile = new File("/sys/devices/system/cpu/cpu0/cpufreq/cpuinfo_max_freq");
			if(freqFile.exists())
			{
				try 
				{
					BufferedReader br = new BufferedReader(new FileReader(freqFile));
					String line;
					line = br.readLine();
					if(line != null && !line.isEmpty())
					{
						Scanner sc = new Scanner(line);
						if(sc.hasNextInt())
							mhz = sc.nextInt();
					}
					br.close();
				} 
				catch (IOException ex) 
				{
				}
			}
			MHZ = mhz;
		}
		return MHZ;
	}
	
	public static boolean checkGL20Support() {
		return nativeCheckGL20Support();
	}
	
	private static native String nativeGetGLRenderer();
	private static native String nativeGetGLVendor();
	private static native String nativeGetVersion();
	private static native String nativeGetGLExtensions();
	private static native boolean nativeCheckGL20Support();
	
	private static final String AfterpulsePreferenceKey = "AfterpulsePreferences";
	
	/**
	 * Reverses `encryptMsg` and decodes the plain bytes as UTF-8. Wrong data or padding raises
	 * BadPaddingException, which the callers turn into null.
	 */
	private static String decryptMsg(byte[] cipherText, SecretKey secret) throws UnsupportedEncodingException, InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException 
	{
		Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
		cipher.init(Cipher.DECRYPT_MODE, secret);
		return new String(cipher.doFinal(cipherText),"UTF-8");		
	}
	
	/**
	 * PKCS5 padding rounds the UTF-8 bytes up to the next 16-byte block, always adding at least
	 * one byte. A 5-byte message gives 16 bytes of ciphertext and a 16-byte message gives 32.
	 */
	private static byte[] encryptMsg(String message, SecretKey secret) throws UnsupportedEncodingException, InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException
	{
		byte[] strBytes = message.getBytes("UTF-8");
		Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
		cipher.init(Cipher.ENCRYPT_MODE, secret);
		return cipher.doFinal(strBytes);		
	}
	
	/**
	 * Returns null on failure. A null key makes `cipher.init` throw, which the callers' catch
	 * blocks turn into null or false.
	 */
	private static SecretKey generateKey()
	{
		try
		{
			byte[] keyBytes = "REPLACE_WITH_KEY".getBytes("UTF-8");
			SecretKey secret = new SecretKeySpec(keyBytes, "AES");
			return secret;
		}
		catch (Exception e) 
		{
			return null;
		}		
	}
	
	
	/**
	 * Memory info is queried on every call, but all other fields are gathered only on the first
	 * call, while `dInfo` is still null.
	 */
	public static DeviceInfo getAndroidDeviceInformation() {
	    ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();	    
	    ActivityManager manager = (ActivityManager)AppContext.mOwnerActivity.getSystemService(Context.ACTIVITY_SERVICE);
	    manager.getMemoryInfo(mi);
	    if (dInfo == null) {
	    	dInfo = new DeviceInfo();
	    	dInfo.androidVersion = android.os.Build.VERSION.RELEASE;
	    	dInfo.deviceModel = Build.MODEL;
	    	setRealResolution();
	    	// The engine's frame size stands in only where the real size could not be read.
	    	if (dInfo.displayWidth == 0) {
	    		dInfo.displayWidth = AppContext.mWidth;
	    		dInfo.displayHeight = AppContext.mHeight;
	    	}
	    	// These GL queries go through the native methods, the same ones `GetDeviceInfo` uses
	    	// for properties 19 to 22.
	    	dInfo.GPU_extensions = nativeGetGLExtensions();
	    	dInfo.GPU_renderer = nativeGetGLRenderer();
	    	dInfo.GPU_vendor = nativeGetGLVendor();
	    	dInfo.GPU_version = nativeGetVersion();
	    	dInfo.processorCores = Runtime.getRuntime().availableProcessors();
	    	// From Lollipop on, all supported ABIs are joined by `Arrays.toString`, for example
	    	// "[arm64-v8a, armeabi-v7a]". Older systems report the single primary ABI.
	    	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
	    		dInfo.processorName = Arrays.toString(Build.SUPPORTED_ABIS);
	    	else
	    		dInfo.processorName = Build.CPU_ABI;
	    	try {
		    	// Reads the max frequency through a `cat` subprocess instead of `_ReadMHz`, so
		    	// this value is not shared with that cache.
		    	String[] args = new String[]{ 
		    				"/system/bin/cat",
		    				"/sys/devices/system/cpu/cpu0/cpufreq/cpuinfo_max_freq" };
		        ProcessBuilder pb = new ProcessBuilder(args);
		        Process process = pb.start();
		        InputStream in = process.getInputStream();

		        byte[] re = new byte[1024];

		        if (in.read(re) != -1) {

		           // Scans to the first NUL or newline. The zero-filled buffer makes a NUL follow
		           // the bytes read, so output "1804800\n" stops at index 7 and parses to 1804800.
		           int i = 0;
		           while (true) {
		              if (re[i] != 0 && re[i] !='\n') i++;
		              else break;
		           }
		           System.out.println(new String(re).substring(0, i));
		           
		           dInfo.processorSpeed = Integer.parseInt(new String(re).substring(0, i));
		        }
		        else
		        	dInfo.processorSpeed = 0;
		        in.close();
		        process.destroy();
	    	} catch (IOException e) {
		        e.printStackTrace();
		    }	     
	    }
	    // `availMem` is in bytes, and dividing by 1048576 gives MiB: 2147483648 bytes becomes
	    // 2048.
	    dInfo.availableRAM =(int) (mi.availMem / 1048576L);
	    
	    return dInfo;
	}
}
