/*
 * Checks file, asset, network and Bluetooth access on a started game against Robolectric shadows.
 * crc, zip and start are shared helpers: crc gives the CRC-32 of a string, zip writes a temporary
 * zip of uncompressed entries that tests point sourceDir or the asset manager at, and start places
 * an expansion file holding level1.dat before launching from a launcher intent. Network tests set
 * the active network and read the code last sent to the engine.
 */
package com.quanonia.application;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.telephony.TelephonyManager;

import com.quanonia.engine.Engine;
import com.quanonia.engine.Launch;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.util.Calendar;
import java.util.Collections;
import java.util.GregorianCalendar;
import java.util.UUID;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class FilesNetworkTest
{
    final Application app = RuntimeEnvironment.getApplication();

    static long crc(String content)
    {
        CRC32 crc = new CRC32();
        crc.update(content.getBytes());
        // getValue returns the unsigned 32-bit CRC in a long, which Long.toHexString prints in the
        // form the tests expect.
        return crc.getValue();
    }

    /** A zip of stored entries, given as name, content, name, content... */
    static File zip(String... entries) throws IOException
    {
        File file = File.createTempFile("apk", ".zip");
        file.deleteOnExit();
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(file)))
        {
            // Arguments come as name, content pairs, so i steps by two.
            for (int i = 0; i < entries.length; i += 2)
            {
                ZipEntry entry = new ZipEntry(entries[i]);
                // For STORED entries ZipOutputStream needs the size and CRC before putNextEntry
                // and throws without them; the size uses the string's length, which matches its
                // byte count for the ASCII content used here.
                entry.setMethod(ZipEntry.STORED);
                entry.setSize(entries[i + 1].length());
                entry.setCrc(crc(entries[i + 1]));
                out.putNextEntry(entry);
                out.write(entries[i + 1].getBytes());
            }
        }
        return file;
    }

    MainActivity start() throws IOException
    {
        // The expansion file is placed before the launch so it is there when the game opens its
        // resources.
        Launch.placeExpansionFile(app, "level1.dat", "LEVEL-ONE".getBytes());
        return Launch.startGame(Launch.launcherIntent()).get();
    }

    @Test
    public void resourcesFileDatesAndApkEntries() throws Exception
    {
        MainActivity activity = start();
        // OpenResource gives a descriptor, an offset and a length into the file that holds the
        // data; reading len bytes at offset is expected to give the level's content.
        RawResource level = FileSystemUtils.OpenResource("data/level1.dat");
        assertEquals(0, level.status);
        ByteBuffer read = ByteBuffer.allocate((int) level.len);
        new FileInputStream(level.jfd).getChannel().read(read, level.offset);
        assertEquals("LEVEL-ONE", new String(read.array()));
        // A name missing from the expansion file gives status 1.
        assertEquals(1, FileSystemUtils.OpenResource("data/level9.dat").status);

        File save = new File(activity.getFilesDir(), "save.dat");
        save.createNewFile();
        save.setLastModified(new GregorianCalendar(2021, Calendar.MARCH, 5, 14, 30, 15).getTimeInMillis());
        KrmDate date = FileSystemUtils.GetFileDate(save.getPath());
        // The year comes back less 1900 and the month counted from zero, as Calendar counts
        // months; the other fields are as set.
        assertArrayEquals(new int[] {121, 2, 5, 14, 30, 15}, new int[] {date.year, date.month, date.day, date.hour, date.minute, date.second});

        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).applicationInfo.sourceDir = zip("res/raw/a.bin", "abc").getPath();
        assertEquals(Long.toHexString(crc("abc")), FileSystemUtils.GetAPKEntryCRC("res/raw/a.bin"));
        // An entry missing from the zip gives an empty string.
        assertEquals("", FileSystemUtils.GetAPKEntryCRC("res/raw/b.bin"));
    }

    @Test
    public void assetsAreCopiedIntoTheWorkingFolder() throws Exception
    {
        // Robolectric lists assets flat with the framework's (some compressed, which stop the
        // copy loop as an IOException would), sorted; these names come before them.
        app.getAssets().addAssetPath(zip("assets/ambient.changed.mp3", "la la la", "assets/atlas.txt", "new").getPath());
        // A file already in the working folder under an asset's name is expected to keep its old
        // content.
        Files.write(new File(app.getFilesDir(), "atlas.txt").toPath(), "old".getBytes());
        MainActivity activity = start();
        assertEquals("la la la", new String(Files.readAllBytes(new File(activity.getFilesDir(), "ambient").toPath())));
        assertEquals("old", new String(Files.readAllBytes(new File(activity.getFilesDir(), "atlas.txt").toPath())));
    }

    private void network(int type, int subtype, boolean connected)
    {
        ConnectivityManager manager = app.getSystemService(ConnectivityManager.class);
        // A negative type leaves no active network; otherwise the network has the given type and
        // subtype, and its state follows the connected flag.
        shadowOf(manager).setActiveNetworkInfo(type < 0 ? null : ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, type, subtype, true, connected ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED));
    }

    @Test
    public void connectivityBroadcastSendsTheConnectionType() throws Exception
    {
        MainActivity activity = start();
        network(ConnectivityManager.TYPE_WIFI, 0, true);
        activity.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        // The broadcast is delivered on the main looper, so the looper is idled before the code 1
        // for connected wifi is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, Engine.last("nativeSendConnectionType").arg(0));
    }

    @Test
    public void connectionTypeMapping() throws Exception
    {
        start();
        // Each row is type, subtype, connected flag and expected code: LTE and NR give 16, EHRPD
        // gives 12, and a disconnected network gives 0, wifi included.
        int[][] cases = {
            {ConnectivityManager.TYPE_MOBILE, TelephonyManager.NETWORK_TYPE_LTE, 1, 16},
            {ConnectivityManager.TYPE_MOBILE, TelephonyManager.NETWORK_TYPE_EHRPD, 1, 12},
            {ConnectivityManager.TYPE_MOBILE, TelephonyManager.NETWORK_TYPE_NR, 1, 16},
            {ConnectivityManager.TYPE_MOBILE, TelephonyManager.NETWORK_TYPE_LTE, 0, 0},
            {ConnectivityManager.TYPE_WIFI, 0, 0, 0}};
        for (int[] c : cases)
        {
            network(c[0], c[1], c[2] == 1);
            NetworkUtils.SendConnectionType();
            assertEquals(c[3], Engine.last("nativeSendConnectionType").arg(0));
        }
        // Wifi is sent first so the final 0 can only come from the missing network, not from the
        // last row, which also sent 0.
        network(ConnectivityManager.TYPE_WIFI, 0, true);
        NetworkUtils.SendConnectionType();
        network(-1, 0, false);
        NetworkUtils.SendConnectionType();
        assertEquals("no network at all is none", 0, Engine.last("nativeSendConnectionType").arg(0));
    }

    @Test
    public void bondedControllerDataIsRead() throws Exception
    {
        MainActivity activity = start();
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        // Bluetooth switched on and one bonded device give initBluetoothConnection a device to
        // try.
        shadowOf(adapter).setBondedDevices(Collections.singleton(adapter.getRemoteDevice("00:11:22:33:44:55")));

        Thread engine = new Thread(BluetoothManager::initBluetoothConnection);
        engine.start();
        engine.join();
        // The connection may finish after initBluetoothConnection returns, so readiness is polled
        // every 10 ms up to 500 times, about five seconds.
        for (int wait = 0; BluetoothManager.bluetoothConnectionReady() == 0 && wait < 500; wait++)
            Thread.sleep(10);

        BluetoothSocket socket = ReflectionHelpers.getField(activity.bluetoothManager.connection, "socket");
        shadowOf(socket).getInputStreamFeeder().write(new byte[] {7, 8, 9});
        // Three bytes wait on the socket; asking for 2 is expected to return exactly 7 and 8, with
        // used set to 2.
        KrmBuffer data = BluetoothManager.getBluetoothData(2);
        assertEquals(2, data.used);
        assertArrayEquals(new byte[] {7, 8}, new byte[] {data.buffer[0], data.buffer[1]});
    }

    @Implements(BluetoothDevice.class)
    public static class ShadowDeviceWithoutSerialPort extends ShadowBluetoothDevice
    {
        /**
         * Every device refuses the serial-port socket, as a controller without that service would.
         */
        @Implementation
        protected BluetoothSocket createRfcommSocketToServiceRecord(UUID uuid) throws IOException
        {
            throw new IOException("no serial port service");
        }
    }

    @Test
    @Config(shadows = ShadowDeviceWithoutSerialPort.class)
    public void controllerWithoutSerialPortStaysUnconnected() throws Exception
    {
        MainActivity activity = start();
        Thread engine = new Thread(BluetoothManager::initBluetoothConnection);
        engine.start();
        engine.join();
        // the attempt that initBluetoothConnection starts for a bonded device, on this thread
        activity.bluetoothManager.device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:55");
        // run is called directly so the failed attempt ends before the assertion, which expects
        // readiness to stay 0.
        new ConnectionThread(activity.bluetoothManager).run();
        assertEquals(0, BluetoothManager.bluetoothConnectionReady());
    }
}
