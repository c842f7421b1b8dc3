package b1tmp;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.ParcelFileDescriptor;
import android.content.pm.ProviderInfo;

import host.Host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.util.HashMap;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class B1TmpTest {
    static File jpeg;

    public static class Media extends ContentProvider {
        @Override public boolean onCreate() { return true; }
        @Override public Cursor query(Uri uri, String[] p, Bundle args, CancellationSignal s) {
            System.out.println("QUERY " + uri + " " + args);
            MatrixCursor c = new MatrixCursor(p);
            Object[] row = new Object[p.length];
            for (int i = 0; i < p.length; i++) row[i] = p[i].equals("_id") ? 7L : p[i].equals("_display_name") ? "a.jpg" : null;
            c.addRow(row);
            Object[] row2 = row.clone(); row2[0] = 8L; c.addRow(row2);
            return c;
        }
        @Override public Cursor query(Uri u, String[] p, String s, String[] a, String o) { return null; }
        @Override public String getType(Uri uri) { return "image/jpeg"; }
        @Override public Uri insert(Uri uri, ContentValues v) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
        @Override public ParcelFileDescriptor openFile(Uri uri, String mode) {
            System.out.println("OPEN " + uri);
            try {
                if (uri.toString().contains("/8")) throw new java.io.FileNotFoundException();
                return ParcelFileDescriptor.open(jpeg, ParcelFileDescriptor.MODE_READ_ONLY);
            } catch (java.io.FileNotFoundException e) { throw new RuntimeException(e); }
        }
    }

    Map<String, Object> exec(Host host, String action, Map<String, Object> input, long wait) {
        Map<String, Object> args = new HashMap<>();
        args.put("action", action); args.put("input", input); args.put("expiresAtMs", 4102444800000L);
        Host.Reply r = host.call("allcan/device_control", "execute", args, wait);
        System.out.println(action + " -> " + r.value);
        return r.map();
    }

    @Test
    public void run() throws Exception {
        Host host = Host.start();
        // PrepareTimeout: never prepares
        Uri never = Uri.parse("https://example.com/never.mp3");
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(host.activity, never), new ShadowMediaPlayer.MediaInfo(1000, -1));
        Map<String, Object> in = new HashMap<>(); in.put("url", never.toString());
        Map<String, Object> args = new HashMap<>();
        args.put("action", "media.play"); args.put("input", in); args.put("expiresAtMs", 4102444800000L);
        Host.Reply r = host.call("allcan/device_control", "execute", args, 100);
        System.out.println("play(never) done=" + r.done);
        host.advanceClock(31000);
        System.out.println("after 31s: " + r.value);
        exec(host, "media.status", new HashMap<>(), 1000);
        // prepares at once; the timeout must leave it alone
        Uri ok = Uri.parse("https://example.com/ok.mp3");
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(host.activity, ok), new ShadowMediaPlayer.MediaInfo(100000, 0));
        in.put("url", ok.toString());
        exec(host, "media.play", in, 2000);
        host.advanceClock(31000);
        exec(host, "media.status", new HashMap<>(), 1000);

        // photos.near
        jpeg = new File(host.activity.getFilesDir(), "p.jpg");
        Bitmap b = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888);
        try (FileOutputStream o = new FileOutputStream(jpeg)) { b.compress(Bitmap.CompressFormat.JPEG, 90, o); }
        ExifInterface e = new ExifInterface(jpeg.getAbsolutePath());
        e.setAttribute(ExifInterface.TAG_GPS_LATITUDE, "1/1,0/1,3600/1000"); e.setAttribute(ExifInterface.TAG_GPS_LATITUDE_REF, "N"); e.setAttribute(ExifInterface.TAG_GPS_LONGITUDE, "2/1,0/1,0/1"); e.setAttribute(ExifInterface.TAG_GPS_LONGITUDE_REF, "E");
        e.saveAttributes();
        System.out.println("exif back " + new ExifInterface(jpeg.getAbsolutePath()).getAttribute(ExifInterface.TAG_GPS_LATITUDE));
        ProviderInfo info = new ProviderInfo(); info.authority = "media";
        Robolectric.buildContentProvider(Media.class).create(info);
        host.setPermissions(true, "android.permission.READ_MEDIA_IMAGES", "android.permission.READ_MEDIA_VIDEO", "android.permission.ACCESS_MEDIA_LOCATION");
        Map<String, Object> near = new HashMap<>(); near.put("latitude", 1.0); near.put("longitude", 2.0);
        exec(host, "photos.near", near, 3000);
        near.put("radiusMeters", 50);
        exec(host, "photos.near", near, 3000);
    }
}
