package com.dralara.arpera;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Environment;
import android.text.TextPaint;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.widget.EditText;
import android.widget.TextView;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;

public class Tools {



    static public String DEBUGTAG="ARPERA";
    static public boolean DEBUGMODE=false;
    static public int DEBUGLEVEL;


    /**
     * @param seconds (in seconds)
     * @return The current system time in seconds + the givven seconds
     */
    static public String getCurrentTimeInSeconds(int seconds) {
        // The sum is returned as a decimal string; a negative seconds value gives an earlier time.
        long time = (Calendar.getInstance().getTimeInMillis() / 1000) + seconds;
        return time + "";
    }

    /**
     *
     * @param origin_time (given by webservice)
     * @param divider is the sign between day month and year.
     * @return DD.MM.YYYY or whatever divider is given
     */
    static public String convertDate(long origin_time, char divider){
        // origin_time is in seconds; it is formatted in the default time zone.
        java.util.Date time=new java.util.Date(origin_time*1000);
        SimpleDateFormat sdf = new SimpleDateFormat("dd"+divider+"MM"+divider+"yyyy",  Locale.getDefault());
        return sdf.format(time);
    }


    /**
     * time is in seconds since the epoch. A month counts as 30 days (2592000 s) and a year as 12
     * such months (31104000 s). The plural form starts above two units, so 7300 s gives "2" with
     * the hours string.
     */
    static public String prettyDate(long time, Context mContext, boolean showAgo)
    {
        String stAgo;
        long curTime  = Calendar.getInstance().getTimeInMillis()/1000;
        long diffTime = curTime - time;
        if(showAgo)
            stAgo=mContext.getResources().getString(R.string.time_ago);
        else
            stAgo="";
        String sp=" ";
        // Anything under 5 seconds, including times in the future, is reported as "now".
        if(diffTime<5)
            return mContext.getResources().getString(R.string.time_now);
        else if(diffTime<60)
        {
            if(diffTime>1)
                return diffTime+" "+mContext.getResources().getString(R.string.time_small_seconds)+sp+stAgo;
            else
                return diffTime+" "+mContext.getResources().getString(R.string.time_small_second)+sp+stAgo;
        }
        else if(diffTime<3600)
        {
            if(diffTime>120)
                return (diffTime/60)+" "+mContext.getResources().getString(R.string.time_small_minutes)+sp+stAgo;
            else
                return (diffTime/60)+" "+mContext.getResources().getString(R.string.time_small_minute)+sp+stAgo;
        }
        else if(diffTime<86400)
        {
            if(diffTime>7200)
                return (diffTime/3600)+" "+mContext.getResources().getString(R.string.time_small_hours)+sp+stAgo;
            else
                return (diffTime/3600)+" "+mContext.getResources().getString(R.string.time_small_hour)+sp+stAgo;
        }
        else if(diffTime<2592000)
        {
            if(diffTime>172800)
                return (diffTime/86400)+" "+mContext.getResources().getString(R.string.time_small_days)+sp+stAgo;
            else
                return (diffTime/86400)+" "+mContext.getResources().getString(R.string.time_small_day)+sp+stAgo;
        }
        else if(diffTime<31104000)
        {
            if(diffTime>5184000)
                return (diffTime/2592000)+" "+mContext.getResources().getString(R.string.time_small_months)+sp+stAgo;
            else
                return (diffTime/2592000)+" "+mContext.getResources().getString(R.string.time_small_month)+sp+stAgo;
        }
        else
        {
            if(diffTime>62208000)
                return (diffTime/31104000)+" "+mContext.getResources().getString(R.string.time_small_years)+sp+stAgo;
            else
                return (diffTime/31104000)+" "+mContext.getResources().getString(R.string.time_small_year)+sp+stAgo;
        }
    }
    static public String prettyInteractions(int amount){
        String temp;
        if(amount>=1000000){
            // The ".0" is dropped and the decimal point becomes a comma: 1500 gives "1,5K", 2000
            // gives "2K", 999999 gives "1000K". Both separators are handled because the default
            // locale may already use a comma.
            temp=String.format(Locale.getDefault(), "%.1fM", amount/1000000f);
        }else if(amount >= 1000 ){
            temp=String.format(Locale.getDefault(), "%.1fK", amount/1000.0f);
        }else{
            temp=amount+"";
        }
        temp=temp.replace(".0M","M");
        temp=temp.replace(".0K","K");
        temp=temp.replace(",0M","M");
        temp=temp.replace(",0K","K");
        temp= temp.replace(".",",");
        return temp;
    }

    static public String prettyStandings(int standing){

        String points=standing+"";
        // Only 1, 2 and 3 get their own suffix; every other value, including 0 and negatives, gets
        // "th".
        switch(standing){
            case 1:
                points="1st";
                break;
            case 2:
                points="2nd";
                break;
            case 3:
                points="3rd";
                break;
            default:
                points=points+"th";
                break;
        }
        return points;

    }






    /**
     *  Converts the numeric value of dp (density independent pixels) unit to its equivalent pixels number
     *  according to current screen size. (This method is useful if you want to implement custom view that
     *  has some drawing primitive operations.)
     *
     * @param dp
     * @param context
     * @return float
     */
    static public float convertDpToPixel(final float dp, final Context context) {
        final Resources resources = context.getResources();
        final DisplayMetrics metrics = resources.getDisplayMetrics();
        // densityDpi / 160 is the scale factor: at 480 dpi, 10 dp gives 30 px.
        return dp * (metrics.densityDpi / 160f);
    }



    /**
     * Converts the numeric pixel value to its equivalent numeric value of dp (density independent pixels
     * ) unit according to current screen size. (This method is useful if you want to implement custom
     * view that has some drawing primitive operations.)
     *
     * @param pixel
     * @param context
     * @return float
     */
    static public float convertPixelsToDp(final float pixel, final Context context) {
        final Resources resources = context.getResources();
        final DisplayMetrics metrics = resources.getDisplayMetrics();
        return pixel / (metrics.densityDpi / 160f);
    }

    /**
     * Convert the numeric value of pixel to its equivalent numeric value of sp(scale-independent pixel)
     * unit according to current screen size which scales the sp value due to user's choice of font
     * style. (This method is useful if you want to implement font size animation upon transition
     * between complex action bar tabs and to center letters within the custom view.)
     *
     * @param px_value
     * @param mContext
     * @return float
     */
    static public float convertPixelToSp(final float px_value, final Context mContext){
        // scaledDensity includes the user's font size setting, so the result changes with it.
        final float scaledDensity = mContext.getResources().getDisplayMetrics().scaledDensity;
        return px_value / scaledDensity;
    }

    /**
     * Convert the numeric value of sp(scale-independent pixel) to its equivalent numeric value of
     * pixel unit according to current screen size which scales the sp value due to user's choice of font
     * style.
     *
     * @param sp
     * @param mContext
     * @return float
     */
    static public float convertSpToPixel(final float sp, final Context mContext){
        final float scaledDensity = mContext.getResources().getDisplayMetrics().scaledDensity;
        return sp * scaledDensity;
    }

    /**
     * Height comes before width in the parameters. Each axis is scaled on its own, so the aspect
     * ratio is not kept.
     */
    static public Bitmap getResizedBitmap(final Bitmap bm, final int newHeight, final int newWidth) {

        int width = bm.getWidth();
        int height = bm.getHeight();
        float scaleWidth = ((float) newWidth) / width;
        float scaleHeight = ((float) newHeight) / height;

        Matrix matrix = new Matrix();
        matrix.postScale(scaleWidth, scaleHeight);
        return Bitmap.createBitmap(bm, 0, 0, width, height, matrix, false);
    }

    static public Bitmap decodeFile(final String file_path) {
        Bitmap bmp = null;


        if (file_path == null)
            return null;


        try {
            BitmapFactory.Options o = new BitmapFactory.Options();
            o.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(file_path, o);
            int width_tmp = o.outWidth, height_tmp = o.outHeight;
            // Counts how many times both sides can be halved and still stay at 70 pixels or more;
            // that count becomes the sample size.
            int scale = 0;
            while (true) {
                if (width_tmp / 2 < 70 || height_tmp / 2 < 70)
                    break;
                width_tmp /= 2;
                height_tmp /= 2;
                scale++;
            }
            BitmapFactory.Options o2 = new BitmapFactory.Options();
            o2.inSampleSize = scale;
            bmp = BitmapFactory.decodeFile(file_path, o2);

            final android.media.ExifInterface exif = new android.media.ExifInterface(file_path);
            int rotation = exif.getAttributeInt(android.media.ExifInterface.TAG_ORIENTATION, android.media.ExifInterface.ORIENTATION_NORMAL);
            Log.e("ExifInteface .........", "rotation =" + rotation);

            Log.e("orientation", "" + rotation);
            Matrix m = new Matrix();

            // Only the 90, 180 and 270 EXIF orientations are applied; any other value returns the
            // bitmap as decoded.
            if ((rotation == android.media.ExifInterface.ORIENTATION_ROTATE_180)) {
                m.postRotate(180);
                Log.e("in orientation", "" + rotation);
                bmp = Bitmap.createBitmap(bmp, 0, 0,bmp.getWidth(), bmp.getHeight(), m, true);
                return bmp;
            }
            else if ((rotation == android.media.ExifInterface.ORIENTATION_ROTATE_90)) {
                m.postRotate(90);
                Log.e("in orientation", "" + rotation);
                bmp = Bitmap.createBitmap(bmp, 0, 0,bmp.getWidth(), bmp.getHeight(), m, true);
                return bmp;
            }
            else if ((rotation == android.media.ExifInterface.ORIENTATION_ROTATE_270)) {
                m.postRotate(270);
                Log.e("in orientation", "" + rotation);
                bmp = Bitmap.createBitmap(bmp, 0, 0,bmp.getWidth(), bmp.getHeight(), m, true);
                return bmp;
            }

            return bmp;
        } catch (final Exception e) {
            bmp = null;
        }
        return bmp;
    }



    static public String nameDivider(final String s) {
        // Keeps only the first and last space-separated parts: "Anna Maria Lee" gives "Anna Lee".
        // A single word is returned as it is.
        String nameSplit[] = s.split(" ");

        if (nameSplit.length > 1) {
            return nameSplit[0] + " " + nameSplit[nameSplit.length-1];
        } else {
            return nameSplit[0];
        }

    }

    static public String generateQuote(final String s) {
        return "\"" + s + "\"";
    }

    @Deprecated
    static public Bitmap cB(final Bitmap src, String text,final String author,final Typeface tp) {
        Bitmap dest = Bitmap.createBitmap(src.getWidth(), src.getHeight(),
                Bitmap.Config.ARGB_8888);
        text = generateQuote(text);
        Canvas cs = new Canvas(dest);
        Paint tPaint = new Paint();
        tPaint.setTextSize(42);
        tPaint.setAntiAlias(true);
        tPaint.setColor(Color.YELLOW);
        tPaint.setStyle(Paint.Style.FILL);
        if(tp != null) {
            tPaint.setTypeface(tp);
        }
        cs.drawBitmap(src, 0f, 0f, null);

        int lineHeight = 0;

        for (final String oneLine : wordCombination(wordDivider(text), 30)) {
            // The width of "yY" stands in for the line height.
            final float textHeight = tPaint.measureText("yY");
            final float textWidth = tPaint.measureText(oneLine);
            final float x_coord = (src.getWidth() - textWidth) / 2f - 100f;
            final float y_coord = (src.getHeight() - textHeight) / 2f + lineHeight;

            cs.drawText(oneLine, x_coord, y_coord, tPaint);

            lineHeight = (int) (lineHeight + textHeight);
        }

        final float textHeight = tPaint.measureText("yY");
        final float textWidth = tPaint.measureText(author);
        final float x_coord = (src.getWidth() - textWidth) / 2f -100f  ;
        final float y_coord = (src.getHeight() - textHeight) / 2f;

        cs.drawText(author,x_coord+150f , y_coord+200f, tPaint);



        return dest;
    }

    static private String[] wordDivider(final String str) {
        return str.split(" ");
    }

    /**
     * Greedy wrap by character count; each word is stored with a trailing space, which counts
     * toward limit. A word longer than limit on an empty line becomes a line of its own.
     */
    @Deprecated
    static private List<String> wordCombination(final String[] arrayString,
                                                int limit) {
        List<String> countLines = new ArrayList<String>();

        StringBuilder builder = new StringBuilder();

        for (final String str : arrayString) {
            if ((builder.length() > 0) && (builder.length() + str.length() > limit)) {
                countLines.add(builder.toString());
                builder = new StringBuilder();
                builder.append(str + " ");
            } else if ((builder.length() == 0)
                    && (builder.length() + str.length() > limit)) {

                countLines.add(str);

            } else {

                builder.append(str + " ");

            }

        }
        // Adds the last open line unless it matches the one just added.
        if(countLines.isEmpty() || !countLines.get(countLines.size()-1).equalsIgnoreCase(builder.toString()))
            countLines.add(builder.toString());

        return countLines;
    }


    static public String trimNewLines(final String str) {

        return str.replace("\n", "");
    }

    /**
     * Scan a file with the media scanner.
     *
     * @param context Application context
     * @param path The file to be scanned.
     * @param mimeType The mime-type of the file
     */
    static public void scanFile(Context context, final String path, final String mimeType) {
        // The connection needs the client in its constructor, so it is attached afterwards. It has
        // to be set before connect(), because the scan starts from the connected callback.
        final Client client = new Client(path, mimeType);
        client.connection = new MediaScannerConnection(context, client);
        client.connection.connect();
    }

    /**
     * Scans a single file, then disconnects once the scanner reports completion.
     */
    static private final class Client implements
            MediaScannerConnection.MediaScannerConnectionClient {

        private final String path;
        private final String mimeType;
        MediaScannerConnection connection;

        public Client(String path, String mimeType) {
            this.path = path;
            this.mimeType = mimeType;
        }

        @Override
        public void onMediaScannerConnected() {
            connection.scanFile(path, mimeType);
        }

        @Override
        public void onScanCompleted(final String path, final Uri uri) {
            connection.disconnect();
        }

    }


    static public String getStringEllipsized(final String str,final int width,final float textSize, Typeface type){

        final TextPaint paint = new TextPaint();
        paint.setTextSize(textSize);
        paint.setTypeface(type);
        paint.setAntiAlias(true);
        paint.setSubpixelText(true);

        int index = 0;
        int length = str.length();

        String copy_str=str;

        // Strings shorter than two characters are returned unchanged.
        if(index <length - 1)
        {
            index += paint.breakText(copy_str, index, length, true, width, null);
            // cut the text where it no longer fits the width
            if(index<length)
            {
                copy_str=copy_str.substring(0, index);
                // The dots are added after the cut, so the result can be wider than width.
                copy_str += "...";
            }
        }
        return copy_str;
    }
    /**
     * Estimates the pixel height of str when wrapped at word boundaries within width. If ed is
     * given, its paint is used and textSize and type are ignored.
     */
    static public int getTextHeight(final EditText ed,final String str,final int width,final float textSize, Typeface type, Context context){

        final TextPaint paint;

        if(ed!=null)
        {
            paint=ed.getPaint();
        }
        else
        {
            paint = new TextPaint();
            paint.setTextSize(textSize);
            paint.setTypeface(type);
            paint.setAntiAlias(true);
            paint.setSubpixelText(true);
        }

        int index = 0;
        int length = str.length();
        int count=0;  //count lines

        int last_index=0;
        while(index < length)
        {

            //One problem ... If last letters of word are ony a third part on the next line, e.g. elephon => eleph-
            //|Eelph| <- breakText
            //To Solve this there must be a check if some word parts are too long to draw words as a whole, e.g. Elephon

            index += paint.breakText(str, index, length, true, width, null);

            String word=str.substring(last_index,index);

            if(word.contains(" ")) //only treat this part if we have whitespaces from the original string
            {

                if(str.length()>index) {
                    index--; //for-- and substring -> need to be exactly the last char of word
                    while (str.charAt(index) != ' ' && index > 0) {  //go back to whitespace -> TO solve correct words
                        index--;
                    }


                }

                // Skips the space so the next line starts at the word itself.
                index++;  //prevent  that the word starts with whitespace
                last_index=index;
            }

            count++;

        }

        //Get the height between a line of the textView
        Rect bounds = new Rect();
        int textHeight=0;
        paint.getTextBounds("Py", 0, 2, bounds);  //2 needed to work with some characters

        // Every line is counted at the height of "Py", plus a quarter of that height for each gap
        // between lines. With a height of 40 and 3 lines: 3 * 40 + 2 * 10 = 140.
        double extra_spaces=Math.max(0, (count - 1) * bounds.height() * 0.25);
        float fTextHieght= bounds.height();

        textHeight=(int) Math.floor(count * fTextHieght + extra_spaces);



        return textHeight;
    }

    /**
     * Counts the lines str takes when wrapped at word boundaries within width, using the same
     * breaking rule as getTextHeight.
     */
    static public int countLines(final String str,final int width,final float textSize, Typeface type){


        final TextPaint paint = new TextPaint();
        paint.setTextSize(textSize);
        paint.setTypeface(type);
        paint.setAntiAlias(true);
        paint.setSubpixelText(true);



        int index = 0;
        int length = str.length();
        int count=0;  //count lines

        int last_index=0;
        while(index < length)
        {


            //One problem ... If last letters of word are ony a third part on the next line, e.g. elephon => eleph-
            //|Eelph| <- breakText
            //To Solve this there must be a check if some word parts are too long to draw words as a whole, e.g. Elephon


            index += paint.breakText(str, index, length, true, width, null);

            String word=str.substring(last_index,index);

            if(word.contains(" ")) //only treat this part if we have whitespaces from the original string
            {

                if(str.length()>index) {
                    index--; //for-- and substring -> need to be exactly the last char of word
                    while (str.charAt(index) != ' ' && index > 0) {  //go back to whitespace -> TO solve correct words
                        index--;
                    }


                }

                index++;  //prevent  that the word starts with whitespace
                last_index=index;
            }

            count++;


        }



        return count;
    }

    /**
     * Returns how many wrapped lines of str fit within height. If tv is given, its paint is used
     * and textSize and type are ignored.
     */
    static public int getMaxLinesForGivenTextView(final TextView tv,final String str,final int width,int height,final float textSize, Typeface type, Context context){

        final TextPaint paint;

        if(tv!=null)
        {
            paint=tv.getPaint();
        }
        else
        {
            paint = new TextPaint();
            paint.setTextSize(textSize);
            paint.setTypeface(type);
            paint.setAntiAlias(true);
            paint.setSubpixelText(true);
        }

        int index = 0;
        int length = str.length();
        int count=0;  //count lines

        int last_index=0;
        while(index < length)
        {

            //One problem ... If last letters of word are ony a third part on the next line, e.g. elephon => eleph-
            //|Eelph| <- breakText
            //To Solve this there must be a check if some word parts are too long to draw words as a whole, e.g. Elephon


            index += paint.breakText(str, index, length, true, width, null);

            String word=str.substring(last_index,index);

            if(word.contains(" ")) //only treat this part if we have whitespaces from the original string
            {

                if(str.length()>index) {
                    index--; //for-- and substring -> need to be exactly the last char of word
                    while (str.charAt(index) != ' ' && index > 0) {  //go back to whitespace -> TO solve correct words
                        index--;
                    }


                }

                index++;  //prevent  that the word starts with whitespace
                last_index=index;
            }

            count++;

        }

        //Get the height between a line of the textView
        Rect bounds = new Rect();
        int textHeight=0;
        paint.getTextBounds("Py", 0, 2, bounds);  //2 needed to work with some characters

        double extra_spaces=Math.max(0, (count - 1) * bounds.height() * 0.25);
        float fTextHieght= bounds.height();

        textHeight=(int) Math.floor(count * fTextHieght + extra_spaces);

        // Drops lines until the estimated height fits. It uses the same formula as getTextHeight,
        // so both methods must change together.
        while(textHeight>height)
        {
            count--;
            extra_spaces=Math.max(0, (count - 1) * bounds.height() * 0.25);
            textHeight=(int) Math.floor(count * fTextHieght + extra_spaces);

        }

        return count;
    }

    /**
     * W3C perceived brightness with channels expected in 0–255. Yellow (255, 255, 0) scores about
     * 226, so it counts as too light.
     */
    static public boolean isTooLightForWhite(final float r,final float g,final float b){
        //W3C brightness
        return (r*299 + g*587 + b*114)/1000 >= 175;
    }


    /**
     * type 1 gives a .png path and type 2 an .mp4 path; any other type, or a directory that cannot
     * be created, gives null. Names have one-second resolution, so two calls in the same second
     * return the same path.
     */
    static public File getOutputMediaFile(int type){
        int MEDIA_TYPE_IMAGE = 1;
        int MEDIA_TYPE_VIDEO = 2;

        File mediaStorageDir = new File(Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_PICTURES), "ArperaGallery");

        // Create the storage directory if it does not exist
        if (! mediaStorageDir.exists()){
            if (! mediaStorageDir.mkdirs()){
                Log.d("MyCameraApp", "failed to create directory");
                return null;
            }
        }

        // Create a media file name
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault()).format(new Date());
        File mediaFile=null;
        if (type == MEDIA_TYPE_IMAGE){
            mediaFile = new File(mediaStorageDir.getPath() + File.separator +
                    "IMG_"+ timeStamp + ".png");
        } else if(type == MEDIA_TYPE_VIDEO) {
            mediaFile = new File(mediaStorageDir.getPath() + File.separator +
                    "VID_"+ timeStamp + ".mp4");
        } else {
            return null;
        }

        return mediaFile;
    }
    static public String getCuttedVersion(final String orig,final int totallimit){
        // The result is exactly totallimit characters long: "abcdefgh" with 6 gives "abc...".
        // totallimit must be at least 3 and no more than orig's length plus 3.
        return orig.substring(0, totallimit-3)+"...";
    }

    static public String iOSStringFormat(final String base,final String ...values) {
        final int sizeStrings = values.length;
        String finalString = base;

        for(int i = 0; i < sizeStrings; ++i) {
            // "%@" has no regex metacharacters, so it matches literally, and the value is quoted, so
            // a $ or \ in it stays as it is. Leftover placeholders stay in the string, and extra
            // values are ignored.
            finalString = finalString.replaceFirst("%@", Matcher.quoteReplacement(values[i]));
        }

        return finalString;
    }

    static public String getYoutubeIdFromURL(final String url){

        //Find out last occurenc of v=
        int posv=url.lastIndexOf("v=");
        // A link with no "v=" names no video id.
        if(posv==-1)
            return "";
        int possString=0;
        int possPoint=0;
        int possMax=0;
        int possWhiteSpace=0;

        // Each end is the first space, dot or "&" after the last "v=", measured from that "v="
        // position; a value not found falls back to posv, which the checks below turn into "no
        // end". For "watch?v=abc&t=1" the id is "abc".
        possWhiteSpace=posv+(url.substring(posv, url.length()).lastIndexOf(" ")> 0? url.substring(posv, url.length()).indexOf(" "):0);
        possPoint=posv+(url.substring(posv, url.length()).lastIndexOf(".")> 0? url.substring(posv, url.length()).indexOf("."):0);
        possString=posv+(url.substring(posv, url.length()).lastIndexOf("&")> 0? url.substring(posv, url.length()).indexOf("&"):0);

        if(possWhiteSpace==-1 || possWhiteSpace<=posv)
            possWhiteSpace=Integer.MAX_VALUE;

        if(possPoint==-1 || possPoint<=posv)
            possPoint=Integer.MAX_VALUE;

        if(possString==-1 || possString<=posv)
            possString=Integer.MAX_VALUE;



        possMax=Math.min(possWhiteSpace, Math.min(possPoint, possString));
        // With no separator after "v=", the id runs to the end of the string.
        if(possMax==Integer.MAX_VALUE || possMax<=posv)
            possMax=url.length();


        return url.substring(posv+2,possMax);

    }

    static public String getYouTubeVideoTime(String durationAPI) {


        int p = durationAPI.lastIndexOf("P");
        int t = durationAPI.lastIndexOf("T");
        int w = durationAPI.lastIndexOf("W");
        int d = durationAPI.lastIndexOf("D");
        int s = durationAPI.lastIndexOf("S");
        int m = durationAPI.lastIndexOf("M");
        int h = durationAPI.lastIndexOf("H");

        // Hours start after the last of P, T, W or D, so a day or week count is not added to the
        // hours. "P1DT2H" gives "02:00:00".
        int start = (Math.max(Math.max(p, t),Math.max(w, d))==-1) ?0  : Math.max(Math.max(p, t),Math.max(w, d));

        int hours = 0;
        int minutes = 0;
        int seconds = 0;

        if (h != -1) {
            // For "PT1H2M3S", start is 1 (the T), so hours come from "1", minutes from "2",
            // seconds from "3", giving "01:02:03".
            hours = Integer.valueOf(durationAPI.substring(start+1, h));
        }

        if (m != -1) {
            minutes = Integer.valueOf(durationAPI.substring(Math.max(h, start)+1, m));
        }
        if (s != -1) {
            seconds = Integer.valueOf(durationAPI.substring(Math.max(Math.max(m, h),start)+1, s));
        }

        String tempSeconds="";
        String tempHours="";
        String tempMinutes="";

        if(h>0)
        {
            tempHours= String.format(Locale.ENGLISH,"%02d:", hours);
        }

        if(m>0)
        {

            tempMinutes= String.format(Locale.ENGLISH,"%02d:", minutes);
        }
        else
        {
            // Minutes are always shown, so "PT45S" gives "00:45" and "PT5M" gives "05:00".
            tempMinutes="00:";
        }

        if(s>0)
        {
            tempSeconds= String.format(Locale.ENGLISH,"%02d", seconds);

        }
        else if(h >0 || m>0)
        {
            tempSeconds="00";
        }

        return tempHours+tempMinutes+tempSeconds;

    }

    @Deprecated
    static public String getYouTubeVideoTime2(String duration) {
        Log.d("Arpera", "DurationBefore: " + duration);

        String h="";
        String m="";
        String s="";
        String d="";
        String w="";
        String temp="";
        String removeTime="";

        // Hours, minutes and seconds come from the part after the last T; days and weeks from the
        // part before it. "PT1H2M3S" gives "01:02:03".
        if(duration.contains("T"))
            temp=duration.substring(duration.lastIndexOf("T") + 1, duration.length());

        if(duration.contains("T"))
            removeTime=duration.substring(0, duration.lastIndexOf("T"));
        else
            removeTime=duration;

        int sOccur = temp.lastIndexOf("S");
        int mOccur = temp.lastIndexOf("M");
        int hOccur = temp.lastIndexOf("H");

        int dOccur = removeTime.lastIndexOf("D");
        int wOccur = removeTime.lastIndexOf("W");


        if (sOccur > 0)

        {
            if (mOccur > 0) {
                s = temp.substring(mOccur + 1, sOccur);
            }
            else
            {
                s = temp.substring(hOccur + 1, sOccur);
            }
        }

        if (mOccur > 0)
        {
            m = temp.substring(hOccur + 1, mOccur);
        }

        if (hOccur > 0)
        {
            h = temp.substring(0, hOccur);
        }



        if (dOccur > 1)
        {
            if (wOccur > 0) {
                d = removeTime.substring(wOccur + 1, dOccur);
            }
            else
            {
                d = removeTime.substring(1, dOccur);
            }
        }

        if (wOccur > 1)
        {
            w = removeTime.substring(1, wOccur);
        }

        if (s.length() == 1) {
            s = "0" + s;
        }
        if (m.length() == 1) {
            m = "0" + m;
        }
        if (h.length() == 1) {
            h = "0" + h;
        }
        if (d.length() == 1) {
            d = "0" + d;
        }
        if (w.length() == 1) {
            w = "0" + w;
        }


        if(d.length()>0)
        {
            d+=":";
        }
        else if(w.length()>0)
        {
            d="00:";
        }

        if(w.length()>0)
        {
            w+=":";
        }


        if(h.length()>0)
        {
            h+=":";
        }
        else if(d.length()>0)
        {
            h="00:";
        }


        if(m.length()>0)
        {
            m+=":";
        }
        else
        {
            m="00:";
        }




        if(s.length()==0 && m.length()>0)
        {
            s="00";
        }


        // The week count only decides whether an empty day count becomes "00:"; it is not part of
        // the result.
        String time = d+h + m+s;

        Log.d("Arpera", "DurationAfter: " + duration);

        return time;
    }
    static public int getSmileyFromCode(Context mContext, final String imageID){
        int resID=0;
        try{
            // The first five characters of imageID are dropped before lookup. Any failure, such as
            // a shorter string or a different application class, returns 0.
            final String ripped=imageID.substring(5,imageID.length());
            resID=((ArperaApplication)mContext.getApplicationContext()).getSmileyFromCode(ripped);
        }catch(Exception ex){
            ex.printStackTrace();
        }
        return resID;
    }


    static public void applyAlphaToView(View v,float alpha_v){
        // Start and end alpha are the same and fill-after keeps the result. Only the drawing
        // changes; the view's own alpha property is left as it is.
        AlphaAnimation alpha = new AlphaAnimation(alpha_v, alpha_v);
        alpha.setDuration(0); // Make animation instant
        alpha.setFillAfter(true); // Tell it to persist after the animation ends
        if(alpha!=null)
            v.startAnimation(alpha);

    }
    static public void logverbose(int level,String message)
    {
        // Logs only when DEBUGMODE is on and DEBUGLEVEL is at least level. DEBUGLEVEL starts at 0,
        // so only levels of 0 or below pass until it is raised.
        if(DEBUGMODE)
            if(DEBUGLEVEL>=level)
        {
            Log.v(DEBUGTAG,message);
        }

    }

    static public void logdebug(int level,String message)
    {
        if(DEBUGMODE)
            if(DEBUGLEVEL>=level)
            {
                Log.d(DEBUGTAG,message);
            }

    }

    static public void logerror(int level,String message)
    {
        if(DEBUGMODE)
            if(DEBUGLEVEL>=level)
            {
                Log.e(DEBUGTAG,message);
            }

    }




}
