/*
 * Shows the About screen. onCreate sets up the layout, the navigation sidebar and the fonts, in
 * that order. Each click handler then opens another app, a web page or another screen of this app
 * through an Intent. Server notifications that arrive while the screen is shown appear as an
 * in-app banner through arperaNotification.
 */
package com.dralara.arpera.activities;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.dralara.arpera.ArperaApplication;
import com.dralara.arpera.R;
import com.dralara.arpera.models.ServerNotification;

public class AboutActivity extends ArperaActivity {

    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        // setContentView must come before init and before the findViewById lookups in
        // defineTypefacesForView, because those lookups search this layout.
        setContentView(R.layout.activity_aboutv2);

        init();

        setupSideNavLeft(R.layout.layout_sidebar);
        fillSideBarContent();

        ((ArperaApplication) getApplicationContext()).requestDecoder(this);

        defineTypefacesForView();

    }


    /**
     * Buttons get the medium face and the explanatory texts get the book face. Each lookup expects
     * its id in activity_aboutv2; a missing view would return null and fail on setTypeface.
     */
    public void defineTypefacesForView() {
        // About Give us feedback text
        TextView tv = (TextView) findViewById(R.id.about_giveusfeedback_text);
        tv.setTypeface(typeFaceGothamNarrowBook);

        // About Useful links text
        TextView tv1 = (TextView) findViewById(R.id.about_usefulllinks_text);
        tv1.setTypeface(typeFaceGothamNarrowBook);

        // About Help Room text
        TextView tv2 = (TextView) findViewById(R.id.about_helproom_text);
        tv2.setTypeface(typeFaceGothamNarrowBook);

        // About Contact Us button
        Button bt = (Button) findViewById(R.id.about_emailus);
        bt.setTypeface(typeFaceGothamNarrowMedium);

        // About Follow Us button
        Button bt1 = (Button) findViewById(R.id.about_followus);
        bt1.setTypeface(typeFaceGothamNarrowMedium);

        // About Rate Us button
        Button bt2 = (Button) findViewById(R.id.about_rateus);
        bt2.setTypeface(typeFaceGothamNarrowMedium);

        // About Privacy button
        Button bt3 = (Button) findViewById(R.id.about_privacy);
        bt3.setTypeface(typeFaceGothamNarrowMedium);

        // About Visit Us button
        Button bt4 = (Button) findViewById(R.id.about_visitus);
        bt4.setTypeface(typeFaceGothamNarrowMedium);

        // About Help Room Button
        Button bt5 = (Button) findViewById(R.id.about_helproom);
        bt5.setTypeface(typeFaceGothamNarrowMedium);

        // About Watermark text
        TextView about_watermark = (TextView) findViewById(R.id.about_watermark);
        about_watermark.setTypeface(typeFaceGothamNarrowMedium);
    }


    public void handleNotification(ServerNotification serverNotification) {
        // The notification is stored on arperaNotification before it is shown.
        arperaNotification.serverNotification = serverNotification;

        // An image id is passed only when hasImage reports one; otherwise null is passed.
        arperaNotification.showNotification(serverNotification.nUserName, serverNotification.nDescription, serverNotification.nRoomName, serverNotification.hasImage() ? serverNotification.nImageId : null, serverNotification.nType, true, false);
    }

    public void onClickEmailUs(View v) {

        // ACTION_SENDTO with a mailto URI restricts the chooser to email apps. The subject comes
        // from resources, and the body starts with blank lines above the signature.
        Intent intent = new Intent(Intent.ACTION_SENDTO);
        intent.setData(Uri.parse("mailto:" + "contact@app.example"));
        intent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.about_contact_subject));
        intent.putExtra(Intent.EXTRA_TEXT, "\n\n\nSent by Arpera");

        startActivity(Intent.createChooser(intent, "Send Email"));
    }

    public void onClickRateUs(View v) {
        // The store-scheme URI needs a store app to handle it. If none can, startActivity throws
        // ActivityNotFoundException and the same app listing opens on the web instead.
        try {
            String url = "market://details?id=com.dralara.arpera";
            Intent i = new Intent(Intent.ACTION_VIEW);
            i.setData(Uri.parse(url));
            startActivity(i);
        } catch (ActivityNotFoundException e) {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=com.dralara.arpera")));
        }
    }

    public void onClickWebsite(View v) {
        String url = "http://www.app.example";
        Intent i = new Intent(Intent.ACTION_VIEW);
        i.setData(Uri.parse(url));
        startActivity(i);
    }

    public void onClickFollowFB(View v) {

        Intent intent = getOpenFacebookIntent(this);
        startActivity(intent);
    }

    public void onClickPrivacyPolicy(View v) {
        // The PDF is wrapped in an embedded web document-viewer URL, so a browser can display it
        // without a PDF app.
        String url = "http://docs.google.com/gview?embedded=true&url=http://www.app.example/PrivacyPolicy.pdf";
        Intent i = new Intent(Intent.ACTION_VIEW);
        i.setData(Uri.parse(url));
        startActivity(i);
    }


    private Intent getOpenFacebookIntent(Context context) {

        try {
            // getPackageInfo throws when the Facebook app is not installed. Reaching the next line
            // therefore means the app's page deep link can open; any exception falls back to the
            // web page.
            context.getPackageManager().getPackageInfo("com.facebook.katana", 0);
            return new Intent(Intent.ACTION_VIEW, Uri.parse("fb://page/000000000000000"));
        } catch (Exception e) {
            return new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.facebook.com/example.page"));
        }
    }

    public void onClickTutorial(View v) {
        startActivity(new Intent(this, TutorialActivity.class));
    }

    public void onClickHelpRoom(View v) {
        Intent roomIntent = new Intent(this, RoomActivity.class);
        // Opens one fixed room, passing its id and name as the "id" and "name" extras.
        roomIntent.putExtra("id", "335");
        roomIntent.putExtra("name", "Arpera Info");

        startActivity(roomIntent);
    }

}
