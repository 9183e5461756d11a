/*
 * Shows one feed entry's page in a WebView, with the URL, title and id taken from the launching
 * Intent. Its options menu can share a shortened link, copy the URL, share a screenshot of the
 * loaded page, or open the URL in a browser. Sharing is a chain: startShareLink shows the static
 * dialog and starts HttpAsyncTask, which fetches a short URL off the UI thread. onPostExecute then
 * dismisses the dialog and calls shareLink, which looks the title up in Database_RSS by id. These
 * static helpers use the static fields set in onCreate, so they work only after an instance has
 * been created. Preferences decide whether a banner ad appears and whether the page is handed
 * straight to an external browser.
 */
package com.eltevex.newsair.newsair;

import android.app.Activity;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Picture;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.Toolbar;
import android.text.ClipboardManager;
import android.text.Html;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.afollestad.materialdialogs.MaterialDialog;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

public class DetailActivity extends ActionBarActivity 
{
   /**
    * The ids 1 to 4 are matched by the cases in onOptionsItemSelected.
    */
   final int menu_share = 1;
   final int menu_copy = 2;
   final int menu_screenshot = 3;
   final int menu_open = 4;
   
   static Toolbar toolbar;
   WebView webview;
   private String url;
   
   ProgressBar progressBar;
   private AdView adView;
   Database_Feeds m_database_feeds;
   private Resources res;
   /**
    * Set in onPageFinished; the screenshot action does nothing while it is null.
    */
   Picture picture;
   static Context mcontext;
   static Activity mactivity;

   static MaterialDialog dialog;
   /**
    * Static, so shareLink uses the id of the most recently created DetailActivity.
    */
   static String id;
   static Database_RSS m_database_rss;
   float yPosition;

   Menu myMenu;
   private int group1Id = Menu.FIRST;

   static SwipeRefreshLayout mSwipeRefreshLayout;

   @Override
   protected void onCreate(Bundle savedInstanceState)
   {
      super.onCreate(savedInstanceState);
      setContentView(R.layout.activity_detail);

      // The static helpers (isConnected, shareLink) read mcontext. mactivity is used to start
      // chooser activities, so no new-task flag is needed.
      mcontext = DetailActivity.this.getApplicationContext();
      mactivity = DetailActivity.this;

      res = DetailActivity.this.getResources();

      m_database_feeds = new Database_Feeds(mcontext);
      m_database_rss = new Database_RSS(mcontext);

      toolbar = (Toolbar) findViewById(R.id.toolbar);
      this.setSupportActionBar(toolbar);
      toolbar.setTitleTextColor(Color.WHITE);
      toolbar.setNavigationIcon(R.drawable.inapp);	
      getSupportActionBar().setDisplayHomeAsUpEnabled(true);

      //Intent
      url = getIntent().getStringExtra("url");  
      String title = getIntent().getStringExtra("title");
      id = getIntent().getStringExtra("id");

      // setStatusBarColor exists from API 21. FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS must be set for
      // the colour to take effect.
      if(Build.VERSION.SDK_INT >= 21)
      {
         Window window = this.getWindow();
         window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
         window.setStatusBarColor(getResources().getColor(R.color.statusbar_red));
      }

      toolbar.setTitle(getString(R.string.app_name));
      // The title is inserted as HTML inside a white font tag, so any markup it contains is
      // interpreted.
      toolbar.setSubtitle(Html.fromHtml("<font color='#ffffff'>" + title + "</font>"));

      // Built once here as an indeterminate progress dialog; startShareLink shows it and
      // HttpAsyncTask.onPostExecute dismisses it.
      dialog = new MaterialDialog.Builder(this)
      .title(getString(R.string.shorturlerstellt))
      .content(getString(R.string.bittewarten))
      .progress(true, 0)
      .build();

      progressBar = (ProgressBar) this.findViewById(R.id.progressBar);

      //Webview
      this.webview = (WebView) this.findViewById(R.id.webView); 

      // 100 * 1024 * 1024 = 104,857,600 bytes of app cache.
      this.webview.getSettings().setAppCacheMaxSize(100 * 1024 * 1024); 
      this.webview.getSettings().setAppCachePath(getApplicationContext().getCacheDir().getAbsolutePath());
      this.webview.getSettings().setAllowFileAccess(false); 
      this.webview.getSettings().setAppCacheEnabled(true); 
      this.webview.getSettings().setJavaScriptEnabled(true);
      this.webview.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT); 

      // Connectivity is checked only once, here. When offline, cached copies are used even if
      // stale, and the network is tried only on a cache miss.
      if (!this.isConnected())
      {
         this.webview.getSettings().setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK); 
      }

      this.webview.setWebViewClient(new MyAppWebViewClient());

      // Hides the bar once progress passes 90; onPageFinished hides it as well.
      this.webview.setWebChromeClient(new WebChromeClient() {
         @Override
         public void onProgressChanged(WebView view, int progress) 
         {
            if (progress > 90) {
               progressBar.setVisibility(View.GONE);

            }
         }
      });

      this.webview.loadUrl(url);

      mSwipeRefreshLayout = (SwipeRefreshLayout)findViewById(R.id.swipeRefreshLayout); 
      mSwipeRefreshLayout.setOnRefreshListener(
            new SwipeRefreshLayout.OnRefreshListener() {

               @Override
               public void onRefresh() {
                  try
                  {
                     // The refresh indicator is cleared right after reload is requested, not when
                     // loading ends.
                     webview.reload();
                     mSwipeRefreshLayout.setRefreshing(false);
                  }
                  catch (Exception ex)
                  {

                  }
               }
            }
            );



      // Preferences file "NewsAir" with mode 0 (MODE_PRIVATE). While "iv" is false, which is its
      // default, a smart banner is added at the bottom of mainLayout.
      SharedPreferences settings = mcontext.getSharedPreferences("NewsAir", 0);
      boolean cansave = settings.getBoolean("iv", false);

      if (cansave == false)
      {
         this.adView = new AdView(this);
         this.adView.setAdUnitId("ca-app-pub-0000000000000000/0000000000");
         this.adView.setAdSize(AdSize.SMART_BANNER);


         RelativeLayout layout = (RelativeLayout) findViewById(R.id.mainLayout);
         RelativeLayout.LayoutParams adViewParams =  
               new RelativeLayout.LayoutParams(         
                     RelativeLayout.LayoutParams.WRAP_CONTENT, 
                     RelativeLayout.LayoutParams.WRAP_CONTENT);

         adViewParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);           
         layout.addView(this.adView, adViewParams);  

         AdRequest adRequest = new AdRequest.Builder().build();      
         this.adView.loadAd(adRequest);
      }

      // When app_openinbrowser is 1, the URL goes to an external viewer and this activity
      // finishes, even though the WebView has already started loading.
      int _open = settings.getInt("app_openinbrowser", 0);

      if (_open == 1)
      {
         Intent i = new Intent(Intent.ACTION_VIEW);
         i.setData(Uri.parse(url));
         startActivity(i);

         finish();
      }
   }

   private int scrolledDistance = 0;
   private boolean controlsVisible = true;
   private static final int HIDE_THRESHOLD = 20;

   private void hideToolbar()
   {
      if (toolbar.getVisibility() != View.GONE)
      {
         toolbar.setVisibility(View.GONE);
      }
   }

   private void showToolbar()
   {
      if (toolbar.getVisibility() != View.VISIBLE)
      {
         toolbar.setVisibility(View.VISIBLE);
      }
   }

   public class MyAppWebViewClient extends WebViewClient 
   {
      @Override
      public boolean shouldOverrideUrlLoading(WebView view, String url) 
      {
         // Returning false keeps link navigation inside this WebView.
         return false;
      }

      @Override
      public void onPageFinished(WebView view, String url)
      {
         // Snapshots the page for the screenshot action, then reveals that menu item. This relies
         // on onCreateOptionsMenu having already set myMenu.
         picture = view.capturePicture();
         progressBar.setVisibility(View.GONE);
         myMenu.findItem(menu_screenshot).setVisible(true);
      }
   }

   @Override
   public void onPause()
   {
      // adView stays null when no ad was added, so every lifecycle call is guarded.
      if(this.adView != null)
      {
         this.adView.pause();
      }
      super.onPause();
   }

   @Override
   public void onResume()
   {
      super.onResume();
      if (this.adView != null)
      {
         this.adView.resume();  
      }
   }

   @Override
   public void onDestroy()
   {
      if(this.adView != null)
      {
         this.adView.destroy();
      }
      super.onDestroy();
   }

   @Override
   public boolean onKeyDown(int keyCode, KeyEvent event)
   {

      // Back steps through the WebView history first; only with no history left does the activity
      // handle it.
      if ((keyCode == KeyEvent.KEYCODE_BACK) && this.webview.canGoBack())
      {
         this.webview.goBack();
         return true;
      }

      return super.onKeyDown(keyCode, event);
   }

   /**
    * Returns false when there is no active network; needs mcontext from onCreate.
    */
   static boolean isConnected()
   {
      boolean answer = false;
      ConnectivityManager conMgr = (ConnectivityManager) mcontext.getSystemService(Context.CONNECTIVITY_SERVICE);
      NetworkInfo activeNetwork = conMgr.getActiveNetworkInfo();

      if (activeNetwork != null) 
      {
         answer = activeNetwork.isConnected();
      }
      return answer;
   }

   @Override
   public boolean onCreateOptionsMenu(Menu menu) 
   {
      this.myMenu = menu;
      // Item ids double as the sort order.
      menu.add(group1Id, menu_share, menu_share, getString(R.string.teilen)).setIcon(       R.drawable.ic_share_black_18dp);
      menu.add(group1Id, menu_copy, menu_copy, getString(R.string.urlkopieren));
      menu.add(group1Id, menu_screenshot, menu_screenshot, getString(R.string.screenshotteilen)).setVisible(false);
      menu.add(group1Id, menu_open, menu_open, getString(R.string.imbrowser));

      return super.onCreateOptionsMenu(menu);
   }

   @Override
   public boolean onOptionsItemSelected(MenuItem item) 
   {
      // handle item selection
      switch (item.getItemId()) 
      {
      case menu_share:
         startShareLink(this.url);
         return true;

      case menu_copy:
         // Before Honeycomb only the older android.text.ClipboardManager exists. Later versions
         // store a labelled ClipData.
         if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) 
         {
            ClipboardManager clipboard = (ClipboardManager) this.getSystemService(Context.CLIPBOARD_SERVICE); 
            clipboard.setText(this.url);
         }
         else 
         {
            android.content.ClipboardManager clipboard = (android.content.ClipboardManager) this.getSystemService(Context.CLIPBOARD_SERVICE); 
            ClipData clip = ClipData.newPlainText("NewsAir Feedlink", this.url);
            clipboard.setPrimaryClip(clip);
         }

         Toast.makeText(getApplicationContext(), DetailActivity.this.getString(R.string.urlindiezwischenablage), Toast.LENGTH_SHORT).show();

         return true;

      case menu_screenshot:

         // The bitmap is the page width by the screen height, so only the top screen-height of the
         // page is drawn. For example, 1080 × 1920 in ARGB_8888 uses 1080 × 1920 × 4 = 8,294,400
         // bytes.
         if (this.picture != null)
         {
            DisplayMetrics metrics = new DisplayMetrics();
            mactivity.getWindowManager().getDefaultDisplay().getMetrics(metrics);

            int screenshotheight = metrics.heightPixels;

            Bitmap b = Bitmap.createBitmap(this.picture.getWidth(), screenshotheight, Bitmap.Config.ARGB_8888); 

            Canvas c = new Canvas(b); 
            this.picture.draw(c); 

            try 
            {
               File outputDir = mcontext.getExternalCacheDir();

               // Writes a JPEG at quality 100 to a new temp file in the external cache dir and
               // shares it by file Uri. Any failure is swallowed and nothing is shared.
               File outputFile = File.createTempFile("screen", ".jpg", outputDir);
               FileOutputStream fos = new FileOutputStream(outputFile);

               if (fos != null) 
               {
                  b.compress(Bitmap.CompressFormat.JPEG,100,fos);
                  fos.close();

                  final Intent sharingIntent = new Intent(android.content.Intent.ACTION_SEND);
                  sharingIntent.setType("image/jpg");
                  Uri uri = Uri.fromFile(outputFile);
                  sharingIntent.putExtra(android.content.Intent.EXTRA_STREAM, uri);

                  mactivity.startActivity(Intent.createChooser(sharingIntent, getString(R.string.screenshotshare)));
               }
            } 
            catch (Exception e) 
            {
            }
         }
         return true;
         
      case menu_open:
         
         Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(this.url));
         startActivity(browserIntent);
         return true;
         
      // The toolbar's up arrow closes the screen.
      case android.R.id.home:
         finish();
         return true;

      default:
         return super.onOptionsItemSelected(item);
      }
   }

   /**
    * Start ShareMenu for RSS Feeds
    */
   static void startShareLink(String _url)
   {
      // Does nothing when offline. The first task argument is the shortener request with the long
      // URL percent-encoded; the second is the raw URL, used as a fallback.
      if (isConnected() == true)
      {
         dialog.show();
         new HttpAsyncTask().execute("http://shortlinks.example/api.create.shorturl.php?url=" + Uri.encode(_url), _url);
      }
   }

   /**
    * Returns "" on any exception and "Did not work!" when there is no body stream. HttpAsyncTask
    * shares the long URL in place of "".
    */
   public static String GET(String url)
   {
      InputStream inputStream = null;
      String result = "";
      try 
      {

         // create HttpClient
         HttpClient httpclient = new DefaultHttpClient();
         // make GET request to the given URL
         HttpResponse httpResponse = httpclient.execute(new HttpGet(url));

         // receive response as inputStream
         inputStream = httpResponse.getEntity().getContent();

         // convert inputstream to string
         if(inputStream != null)
         {
            result = convertInputStreamToString(inputStream);
         }
         else
         {
            result = "Did not work!";
         }

      } catch (Exception e)
      {
         // On failure, only the message is logged and result stays "".
         Log.d("InputStream", String.valueOf(e.getLocalizedMessage()));
      }

      return result;
   }

   private static String convertInputStreamToString(InputStream inputStream) throws IOException{
      // Uses the platform default charset and joins lines without separators, so "ab\ncd" becomes
      // "abcd".
      BufferedReader bufferedReader = new BufferedReader( new InputStreamReader(inputStream));
      String line = "";
      String result = "";
      while((line = bufferedReader.readLine()) != null)
         result += line;

      inputStream.close();
      return result;

   }

   /**
    * Static, so it reaches the UI only through the static fields dialog, m_database_rss, mcontext
    * and mactivity.
    */
   static class HttpAsyncTask extends AsyncTask<String, Void, String>
   {
      @Override
      protected String doInBackground(String... urls) 
      {
         // urls[1] is the long URL, shared when the request failed.
         String result = GET(urls[0]);
         // Any non-empty body, including "Did not work!", is shared as-is.
         return result.length() > 0 ? result : urls[1];
      }

      // onPostExecute shares the shortened link returned by the AsyncTask.
      @Override
      protected void onPostExecute(String result) 
      {
         dialog.dismiss();
         // Runs on the UI thread.
         shareLink(result);
      }
   }

   /**
    * Builds the text "\n" + title + "\n\n" + url; for example, title "X" and url "u" give
    * "\nX\n\nu". The title is "" when no row has the current id. Exceptions are swallowed and
    * nothing is shared.
    */
   static void shareLink(String _url)
   {
      try
      {
         String newtitle = m_database_rss.getTitle(id);

         Intent i = new Intent(Intent.ACTION_SEND);
         i.setType("text/plain");
         i.putExtra(Intent.EXTRA_SUBJECT, mcontext.getString(R.string.app_name));

         String sAux = "\n" + newtitle + "\n\n";
         sAux = sAux + _url;

         i.putExtra(Intent.EXTRA_TEXT, sAux);
         mactivity.startActivity(Intent.createChooser(i, mcontext.getString(R.string.feedteilen)));	
      }
      catch (Exception ex)
      {

      }
   }
}
