/*
 * Static Android helpers: a status notification whose title follows the app's connection state,
 * store-listing navigation, package version and country lookups, a connectivity check, base64
 * decryption of backend config text, server clock-drift detection, and bitmap loading,
 * downsampling, JPEG compression and base64 encoding. The string "NULL" is a shared sentinel:
 * decryptString returns it on failure, readConfig turns it into null, isConfigReady tests the
 * stored config against it, getCountryCode returns it for a null context, and createNotification
 * treats it as a message that means showing the plain app name. loadScaledBitmap decodes a
 * downsampled image and then passes it through compressToLimit. The class has no fields; shared
 * state is read through App, AppConfig and ConnectTimeoutHelper.
 */
package unnamed;

import android.app.Activity;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.util.Base64;

import androidx.core.app.NotificationCompat;

import com.melnovio.meow.netproxy.App;
import com.melnovio.meow.netproxy.R;
import com.melnovio.meow.netproxy.ui.MeowStartActivity;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class FileUtils {

    public static Notification createNotification(Context context, String message, String delayText) {

        // Tapping the notification opens MeowStartActivity; request code 0 and an intent without
        // extras mean repeated calls get the same PendingIntent back.
        Intent mainActivityIntent=new Intent(context, MeowStartActivity.class);
        int pendingFlags;
        PendingIntent startMeowActivity;
        // FLAG_IMMUTABLE exists only from API 23, so older releases pass no flags; apart from
        // that, both branches build the same PendingIntent.
        if(Build.VERSION.SDK_INT>= Build.VERSION_CODES.M){
            pendingFlags = PendingIntent.FLAG_IMMUTABLE;
            startMeowActivity=PendingIntent.getActivity(context,0,mainActivityIntent, pendingFlags);
        }else{
            pendingFlags = 0;
            startMeowActivity=PendingIntent.getActivity(context,0,mainActivityIntent, pendingFlags);
        }
        // The title starts as the app name and is replaced by the text for DISCONNECTED,
        // CONNECTING or CONNECTED; any other state keeps the app name. message must be non-null
        // because equalsIgnoreCase is called on it, and a message of "NULL" in any letter case
        // restores the app-name title while still being used as the body text.
        String notificationText= context.getString(R.string.app_name);
        if(App.Companion.getConnectionState()== AppConfig.ConnectState.DISCONNECTED){
            notificationText= context.getString(R.string.notification_tap_to_connect);
        }else if(App.Companion.getConnectionState()== AppConfig.ConnectState.CONNECTING){
            notificationText= context.getString(R.string.main_connecting);
        }else if(App.Companion.getConnectionState()== AppConfig.ConnectState.CONNECTED){
            notificationText= context.getString(R.string.main_connected);
        }
        if(message.equalsIgnoreCase("NULL")){
            notificationText = context.getString(R.string.app_name);
        }

        // The same channel id goes to both builders; on API 26 and later a channel with this id
        // has to be registered with the NotificationManager for the notification to be displayed.
        String channelId = "COM.MEOWRPROXY.SPEED.TOOLS";
        // Notification.Builder accepts a channel id only from API 26; on older releases
        // NotificationCompat.Builder takes it and the platform has no channels to apply it to.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            Notification notification=new Notification.Builder(context,channelId)
                    .setContentTitle(notificationText)
                    .setContentText(message)
                    .setSmallIcon(R.drawable.ic_n_small)
                    .setContentIntent(startMeowActivity)
                    .build();
            return notification;
        }else{
            Notification notification=new NotificationCompat.Builder(context,channelId)
                    .setContentTitle(notificationText)
                    .setContentText(message)
                    .setSmallIcon(R.drawable.ic_n_small)
                    .setContentIntent(startMeowActivity)
                    .build();
            return notification;
        }
    }
    public static void openStoreListing(Context context){
        try{
            // Tries the market scheme restricted to the store app package first; when nothing
            // resolves it, falls back to the web listing in any app that handles it, and when that
            // also fails nothing happens. resolveActivity is checked before each start, and the
            // catch covers an activity disappearing between resolve and start.
            Intent marketIntent = new Intent(Intent.ACTION_VIEW);
            marketIntent.setData(Uri.parse("market://details?id="+context.getPackageName()));
            marketIntent.setPackage("com.android.vending");
            if (marketIntent.resolveActivity(context.getPackageManager()) != null) {
                context.startActivity(marketIntent);
            }else{

                marketIntent = new Intent(Intent.ACTION_VIEW);
                marketIntent.setData(Uri.parse("https://play.google.com/store/apps/details?id="+context.getPackageName()));
                if (marketIntent.resolveActivity(context.getPackageManager()) != null) {
                    context.startActivity(marketIntent);
                }
            }

        }catch(ActivityNotFoundException e){

        }
    }
    /**
     * Throws NameNotFoundException from PackageManager; versionName can be null if the manifest
     * sets none.
     */
    public static String getVersionName(Context context) throws PackageManager.NameNotFoundException {
        PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        return packageInfo.versionName;
    }
    public static Bitmap compressToLimit(Bitmap fullSizeBitmap) {
        ByteArrayOutputStream outstr = new ByteArrayOutputStream();
        // Starts at quality 100, and each loop pass recompresses at the current quality before
        // lowering it by 10, so the qualities tried are 100, 100, 90, … 0. The loop stops once
        // length/1024 is at most 100, i.e. under 103,424 bytes (150,000 bytes gives 146 and
        // recompresses); if still larger at quality 0, the quality-0 bytes are kept.
        int quality=100;
        fullSizeBitmap.compress(Bitmap.CompressFormat.JPEG,quality,outstr);
        while(outstr.toByteArray().length/1024>100 && quality>=0){
            outstr.reset();
            fullSizeBitmap.compress(Bitmap.CompressFormat.JPEG,quality,outstr);
            quality-=10;
        }
        // The bytes are decoded back into a Bitmap with the input's dimensions, so only JPEG loss
        // is applied; decodeStream returns null if the bytes cannot be decoded.
        Bitmap compressedImg=BitmapFactory.decodeStream(new ByteArrayInputStream(outstr.toByteArray()), null, null);
        return compressedImg;
    }
    public static String getCountryCode(Context con) {
        // A null context yields the "NULL" sentinel instead of a country.
        if(con==null)return "NULL";
        TelephonyManager tm = (TelephonyManager)con.getSystemService(Context.TELEPHONY_SERVICE);
        // Prefers the country of the registered mobile network, which is empty without one, and
        // otherwise falls back to the configuration locale's country; the telephony value is
        // usually lowercase and the locale value uppercase.
        String countryCode = tm.getNetworkCountryIso();
        if (countryCode != null && !"".equalsIgnoreCase(countryCode)) {
            return countryCode;
        } else {
            return con.getResources().getConfiguration().locale.getCountry();
        }
    }
    /**
     * Same lookup as getVersionName, but returns the int versionCode field.
     */
    public static int getVersionCode(Context context) throws PackageManager.NameNotFoundException {
        PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        return packageInfo.versionCode;
    }
    public static String decryptString(String encryptedB64){
        // Starts as the "NULL" sentinel, which is what any failure returns: null input, malformed
        // base64 and a decrypt error all land in the catch.
        String decryptedString="NULL";
        try {
            byte[] data = Base64.decode(encryptedB64.getBytes(StandardCharsets.UTF_8), Base64.DEFAULT);
            // The key is the UTF-8 bytes of AppConfig.secretKey, passed with the decoded
            // ciphertext to CryptoUtils.decrypt; the plaintext is read back as UTF-8.
            byte[] key = AppConfig.secretKey.getBytes(StandardCharsets.UTF_8);

            byte[] cleartext =CryptoUtils.decrypt(data,key);
            decryptedString = new String(cleartext, StandardCharsets.UTF_8);
        } catch (final Exception ex) {
            ex.printStackTrace();
        }
        return decryptedString;
    }

    public static void checkTimeDiff(String serverTimestampStr) {
        // Locale.US keeps parsing independent of the device locale.
        DateFormat dateFormat = new SimpleDateFormat("", Locale.US);

        // now is taken before parsing; on a ParseException the trace is printed and the method
        // returns without reporting drift or logging.
        long now = Calendar.getInstance().getTimeInMillis();
        final Date date;
        try {
            date = dateFormat.parse(serverTimestampStr);
        } catch (final ParseException ex) {
            ex.printStackTrace();
            return;
        }

        if (date != null) {
            // diff is server time minus device time in milliseconds, positive when the server is
            // ahead. Example: a server 90 s ahead gives 90000, above the 60000 limit, so
            // onTimeDrift(90000) is called; 30 s behind gives -30000, which is only logged.
            long diff = date.getTime() - now;

            if (Math.abs(diff) > 60 * 1000) {
                ConnectTimeoutHelper.onTimeDrift(diff);
            }

            LogUtils.log("TOKEN_DATE_DIFF", "" + diff);
        }
    }
    public static String encodeBitmapToBase64(Bitmap image)
    {
        // A null image returns null; otherwise the quality-100 JPEG is encoded with NO_WRAP,
        // giving one line without newlines.
        String encodedImage = null;
        if(image!=null) {
            ByteArrayOutputStream baos = null;
            try {
                baos = new ByteArrayOutputStream();
                image.compress(Bitmap.CompressFormat.JPEG, 100, baos);
                baos.flush();
                // Closing a ByteArrayOutputStream has no effect, so toByteArray still returns the
                // written bytes and the second flush and close in finally change nothing.
                baos.close();
                encodedImage = Base64.encodeToString(baos.toByteArray(), Base64.NO_WRAP);
            } catch (IOException ex) {
                ex.printStackTrace();
            } finally {
                if (baos != null) {
                    try {
                        baos.flush();
                        baos.close();
                    } catch (IOException ex) {
                        ex.printStackTrace();
                    }
                }
            }
        }
        return encodedImage;
    }
    public static boolean hasNetworkConnection(Context con) {
        // Counts only connected networks whose type name is WIFI or MOBILE, ignoring case; others
        // such as ethernet do not count. An exception, for example from a null context, is
        // swallowed and the flags found so far decide the result.
        boolean WIFI = false;
        boolean MOBILE = false;
        try{
            ConnectivityManager cm = (ConnectivityManager) con.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo[] networkInfo = cm.getAllNetworkInfo();
            for (NetworkInfo netInfo : networkInfo) {
                if (netInfo.getTypeName().equalsIgnoreCase("WIFI"))
                    if (netInfo.isConnected())
                        WIFI = true;
                if (netInfo.getTypeName().equalsIgnoreCase("MOBILE"))
                    if (netInfo.isConnected())
                        MOBILE = true;
            }
        }catch(Exception e){

        }
        return WIFI || MOBILE;
    }
    public static String[] formatFileSize(long size) {
        try {
            String hrSize = "0";
            String typeText="";
            // Zero returns {"0", ""} before any threshold check; any exception during formatting
            // returns the same pair.
            if(size==0){
                return new String[]{hrSize,typeText};
            }
            // Binary units of 1024, 1,048,576 and 1,073,741,824 bytes. The KB test is strictly
            // greater, so exactly 1024 bytes takes the final bytes branch, while 1,048,576 bytes
            // already counts as MB; 1536 gives f = 1.5 in the KB branch.
            long kb = 1024;
            long mb = (kb * 1024);
            long gb = (mb * 1024);

            if (size >= gb) {
                hrSize = String.format("", (float) size / gb);
                typeText="";
            } else if (size >= mb) {
                float f = (float) size / mb;

                // Each of the MB and KB ranges is split into f above 100 and f up to 100, each
                // with its own format call.
                if (f > 100) {
                    hrSize = String.format("", f);
                    typeText="";
                } else {
                    hrSize = String.format("", f);
                    typeText="";
                }
            } else if (size > kb) {
                float f = (float) size / kb;

                if (f > 100) {
                    hrSize = String.format("", f);
                    typeText="";
                } else {
                    hrSize = String.format("", f);
                    typeText="";
                }
            } else {
                hrSize = String.format("", size);
                typeText="";
            }

            return new String[]{hrSize,typeText};
        }catch(Exception e){
            return new String[]{"0",""};
        }
    }
    public static Bitmap loadScaledBitmap(Activity act, Uri URI)throws IOException {
        int inWidth = 0;
        int inHeight = 0;

        // The URI is opened twice because the bounds-only decode consumes the first stream.
        InputStream in = act.getContentResolver().openInputStream(URI);

        // decode image size (decode metadata only, not the whole image)
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        options.inDither = true;
        options.inPreferredConfig = Bitmap.Config.ARGB_8888;
        BitmapFactory.decodeStream(in, null, options);
        in.close(); in = null;

        // save width and height
        inWidth = options.outWidth;
        inHeight = options.outHeight;
        // An outWidth or outHeight of -1 means the bounds decode failed, so null is returned
        // before the second open.
        if(inWidth ==-1 || inHeight ==-1)return null;
        // decode full image pre-resized
        in = act.getContentResolver().openInputStream(URI);
        int maxWidth=480;
        int maxHeight=800;
        options = new BitmapFactory.Options();
        // calc rought re-size (this is no exact resize)
        int sampleSize = 1;
        if(inWidth >=inHeight && inWidth >maxWidth){
            sampleSize = (int)(inWidth /(float)maxWidth);
        }else if(inWidth <inHeight && inHeight >maxHeight){
            sampleSize = (int)(inHeight /(float)maxHeight);
        }
        if(sampleSize <=0){
            sampleSize =1;
        }
        options.inSampleSize = sampleSize;
        options.inDither = true;
        options.inPreferredConfig = Bitmap.Config.ARGB_8888;

        Bitmap resizedBitmap = BitmapFactory.decodeStream(in, null, options);
        in.close(); in = null;
        // A failed full decode returns null; otherwise the downsampled bitmap goes through
        // compressToLimit, which keeps its dimensions but applies JPEG loss.
        if(resizedBitmap == null)return null;

        resizedBitmap = compressToLimit(resizedBitmap);
        return resizedBitmap;
    }



    /** True once a config from the backend has been saved. */
    public static boolean isConfigReady(Context context) {
        // Only the "NULL" sentinel, in any letter case, means not ready; a null stored config
        // counts as ready, since equalsIgnoreCase(null) is false.
        return !"NULL".equalsIgnoreCase(ConnectTimeoutHelper.getConfigJson());
    }

    /** The node config text from its encrypted form, or null when there is none or it does not decrypt. */
    public static String readConfig(String file) {
        // Unlike isConfigReady, the "NULL" check here is case-sensitive. decryptString's "NULL"
        // failure sentinel is mapped to null, so a plaintext that is literally "NULL" is also
        // reported as missing.
        if (file == null || "NULL".equals(file)) return null;
        String config = decryptString(file);
        return "NULL".equals(config) ? null : config;
    }

    /** A speed in bytes per second as {value, unit}, e.g. {"1.5", "KB/s"}. */
    public static String[] formatSpeed(long bytesPerSecond) {
        String[] units = {"B/s", "KB/s", "MB/s", "GB/s"};
        double value = bytesPerSecond;
        int unit = 0;
        // Divides by 1024 until below 1024 or at GB/s, so larger speeds stay in GB/s with values
        // over 1024. Example: 1536 gives {"1.5", "KB/s"}, while 500 or a negative value stays
        // unscaled and prints without decimals. Locale.US fixes the dot as the decimal separator.
        while (value >= 1024 && unit < units.length - 1) {
            value /= 1024;
            unit++;
        }
        String text = unit == 0 ? String.valueOf(bytesPerSecond) : String.format(Locale.US, "%.1f", value);
        return new String[]{text, units[unit]};
    }

}
