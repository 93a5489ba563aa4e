/*
 * Shows a set of web pages as pages of a BookScrollViewGroup. onCreate takes WebView instances for
 * the "urls" extra from the application object, enables JavaScript on each, passes every touch to
 * the group as well and attaches it full screen. A LoadMainTask that does no background work then
 * posts message 100 to mHandler, which scrolls to the startPage extra. onDestroy clears the
 * application's web views and nulls the group, which handleMessage checks before scrolling.
 */
package com.dralaren.estate.detail;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.RelativeLayout;

import com.mobclick.android.MobclickAgent;
import com.dralaren.estate.components.BookScrollViewGroup;
import com.dralaren.estate.utils.MyApplication;

public class DetailWebBookActivity extends Activity
{
    private BookScrollViewGroup viewGroup;

    /**
     * Page index taken from the startPage extra, 0 when absent, and used only for the initial
     * scroll.
     */
    private int startPage = 0;

    private String[] webUrls;

    private MyApplication myApp;
    
    private RelativeLayout root;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        this.requestWindowFeature(Window.FEATURE_NO_TITLE);// 不显示程序的标题栏
        this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);// 不显示系统的标题栏

        myApp = (MyApplication) this.getApplication();
        
        root = new RelativeLayout(this);

        startPage = this.getIntent().getIntExtra("startPage", 0);

        webUrls = this.getIntent().getStringArrayExtra("urls");
        String strTitle = this.getIntent().getStringExtra("title");

        // The views come from the shared application object rather than being created here, so
        // onDestroy hands them back through clearWebViews.
        WebView[] tempViews = myApp.getWebViews(this, webUrls);
        viewGroup = new BookScrollViewGroup(this,root);
        viewGroup.setTitleAndButton("", strTitle);
        int num = tempViews.length;
        for (int i = 0; i < num; i++)
        {
            viewGroup.addView(tempViews[i]);
            tempViews[i].getSettings()
                    .setJavaScriptCanOpenWindowsAutomatically(true);
            tempViews[i].getSettings().setJavaScriptEnabled(true);
            tempViews[i].setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
            tempViews[i].setOnTouchListener(new View.OnTouchListener()
            {
                public boolean onTouch(View v, MotionEvent event)
                {
                    // Returning false lets the WebView still handle the event itself while the
                    // group also receives every event.
                    viewGroup.onTouchEvent(event);
                    return false;
                }
            });
        }

        root.addView(viewGroup);
        this.setContentView(root);

        // Defers the initial scroll to a later UI-thread turn instead of running it inside
        // onCreate.
        LoadMainTask task = new LoadMainTask();
        task.execute("");
    }

    @Override
    protected void onDestroy()
    {
        // Clears the application's views first, then empties the group; nulling viewGroup makes a
        // late message 100 a no-op.
        myApp.clearWebViews();

        viewGroup.removeAllViews();
        viewGroup = null;
        System.gc();
        super.onDestroy();
    }

    private class LoadMainTask extends AsyncTask<Object, Object, String>
    {

        @Override
        protected String doInBackground(Object... params)
        {
            return "";
        }

        @Override
        protected void onPostExecute(String result)
        {

            Message message = mHandler.obtainMessage(100);
            mHandler.sendMessage(message);
        }
    }

    /**
     * Created on the UI thread, so handleMessage and the scroll run there.
     */
    private Handler mHandler = new Handler()
    {
        public void handleMessage(Message msg)
        {
            switch (msg.what)
            {
                case 100:
                {
                    // This scrolls the group to the page given by the startPage extra, which
                    // defaults to 0, unless onDestroy has dropped the group already.
                    if (viewGroup != null)
                    {
                        viewGroup.initToScroll(startPage);
                    }
                }
                    break;
            }
        }
    };

    @Override
    public void onResume()
    {
        super.onResume();
        MobclickAgent.onResume(this);
    }

    @Override
    public void onPause()
    {
        super.onPause();
        MobclickAgent.onPause(this);
    }
}
