/*
 * Shows the list of entries from the service's "style" array for one estate. onCreate reads the
 * estate id and title from the launching intent, shows a spinning indicator and starts
 * LoadMainTask, which fetches and parses JSON off the UI thread into mListItem. Its onPostExecute
 * builds the ListView with MyAdapter, removes the indicator and starts LoadImageTask. That task
 * swaps each row's placeholder bitmap for a cached, scaled, rounded image and then refreshes the
 * list. mListItem is the shared state: each map holds listTitle, listImage, listImagePath and
 * listUrl, and tapping a row opens WebGroupActivity with that row's url and title.
 */
package com.dralaren.estate.detail;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.mobclick.android.MobclickAgent;
import com.dralaren.estate.R;
import com.dralaren.estate.components.WebGroupActivity;
import com.dralaren.estate.utils.FilesTool;
import com.dralaren.estate.utils.WebTools;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 小区户型列表
 */
public class DetailRoomActivity extends Activity
{
    private ListView listView;

    /**
     * Stays null until LoadMainTask.doInBackground assigns it, so anything that reads it (adapter,
     * click listener, reflushImages) must only run after that point.
     */
    private List<Map<String, Object>> mListItem;

    private LinearLayout bodyView;

    private ImageButton backBtn;

    private ImageView loadingView;

    private Animation anim;

    private TextView tvTitle;

    /**
     * Used when the intent carries no xiaoquID extra; the same default is repeated in onCreate,
     * and getData sends the value as the ID query parameter.
     */
    private int xiaoquID = 25141;

    private MyAdapter adapter;

    private View rootView;

    /**
     * Display width in pixels, set in onCreate before initMainView, because it positions the
     * loading indicator and picks the thumbnail size band in getView.
     */
    private int winWidth = 0;

    /**
     * Placeholder decoded once; getData rounds it for every new row and reflushImages falls back
     * to it when loading a row's image fails.
     */
    private Bitmap defaultAvatar = null;

    /**
     * Outer container that holds the inflated layout, with the loading indicator added on top of
     * it by showLoadingDialog.
     */
    private RelativeLayout root = null;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Window features must be requested before setContentView runs below, otherwise Android
        // throws.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);// 不显示程序的标题栏
        this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);// 不显示系统的标题栏

        root = new RelativeLayout(this);
        LayoutInflater mLayoutInflater = LayoutInflater.from(this);
        // Inflated with no parent, so its size comes from lpRoot when it is added to root.
        rootView = mLayoutInflater.inflate(R.layout.webgroup, null);
        RelativeLayout.LayoutParams lpRoot = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.FILL_PARENT,
                RelativeLayout.LayoutParams.FILL_PARENT);
        root.addView(rootView, lpRoot);

        this.setContentView(root);

        Intent aIntent = this.getIntent();
        xiaoquID = aIntent.getIntExtra("xiaoquID", 25141);

        Display dis = this.getWindowManager().getDefaultDisplay();
        winWidth = dis.getWidth();

        defaultAvatar = BitmapFactory.decodeResource(this.getResources(),
                R.drawable.smallpic2);

        // Must run before showLoadingDialog, since it creates loadingView and anim.
        this.initMainView();

        LoadMainTask asynTask = new LoadMainTask();
        // The indicator is added before the task starts, so LoadMainTask.onPostExecute always has
        // a view to remove.
        showLoadingDialog();
        asynTask.execute("");

    }

    /**
     * 初始化视图
     */
    private void initMainView()
    {
        bodyView = (LinearLayout) rootView.findViewById(R.id.webBody);
        backBtn = (ImageButton) rootView.findViewById(R.id.backBtn);
        tvTitle = (TextView) rootView.findViewById(R.id.tv_title);
        backBtn.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                finish();
            }
        });

        String strTitle = this.getIntent().getStringExtra("title");
        if (strTitle == null)
        {
            strTitle = "户型列表";
        }
        // Titles longer than 12 characters are cut, e.g. a 15-character title becomes its first 12
        // characters plus "...".
        if (strTitle.length() > 12)
        {
            strTitle = strTitle.substring(0, 12) + "...";
        }
        tvTitle.setText(strTitle);

        this.loadingView = new ImageView(this);
        this.loadingView.setImageResource(R.drawable.loadingcircle);
        this.loadingView.setBackgroundColor(Color.TRANSPARENT);
        RelativeLayout.LayoutParams lpLoading = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT);
        lpLoading.addRule(RelativeLayout.CENTER_HORIZONTAL);
        // Scales the offset with screen width, multiplying first to keep integer precision: a 480
        // px wide screen gives 480 * 220 / 320 = 330 px.
        lpLoading.topMargin = winWidth * 220 / 320;
        this.loadingView.setLayoutParams(lpLoading);
        anim = AnimationUtils.loadAnimation(this, R.anim.loading_rotate);
        LinearInterpolator lir = new LinearInterpolator();
        anim.setInterpolator(lir);
        // Repeats forever, so the rotation runs until removeLoadingDialog clears it.
        anim.setRepeatCount(Animation.INFINITE);
    }

    /**
     * 显示正在加载对话框
     */
    private void showLoadingDialog()
    {
        // Added to root rather than bodyView so it overlays the inflated layout, centred
        // horizontally by its layout rules.
        this.root.addView(this.loadingView);
        this.loadingView.setVisibility(View.VISIBLE);
        this.loadingView.startAnimation(anim);
        this.loadingView.invalidate();
        this.root.invalidate();
    }

    /**
     * 移除正在加载对话框
     */
    private void removeLoadingDialog()
    {
        this.loadingView.clearAnimation();
        this.loadingView.setVisibility(View.GONE);
        this.loadingView.invalidate();
        // Detaching the view lets a later showLoadingDialog add it again.
        this.root.removeView(this.loadingView);
        this.root.invalidate();
    }

    /**
     * position indexes mListItem directly; rows match items one to one because getCount returns
     * mListItem.size().
     */
    private AdapterView.OnItemClickListener itemListener = new AdapterView.OnItemClickListener()
    {

        public void onItemClick(AdapterView<?> parent, View view, int position,
                long id)
        {

            Intent intent = new Intent(DetailRoomActivity.this,
                    WebGroupActivity.class);

            intent
                    .putExtra(
                            "url",
                            (String) DetailRoomActivity.this.mListItem.get(position)
                                    .get("listUrl"));
            intent
                    .putExtra(
                            "title",
                            (String) DetailRoomActivity.this.mListItem.get(position)
                                    .get("listTitle"));
            DetailRoomActivity.this.startActivity(intent);

        }
    };

    /**
     * 刷新图像
     */
    public void reflushImages()
    {
        // Called on LoadImageTask's worker thread; it replaces bitmaps inside maps the adapter
        // already shows, and rows redraw only when onPostExecute calls notifyDataSetChanged.
        int num = mListItem.size();
        for (int i = 0; i < num; i++)
        {
            Map<String, Object> item = mListItem.get(i);

            String path = (String) item.get("listImagePath");
            // Rows whose path is empty (getData stores "" for a blank filepath) keep their
            // placeholder.
            if (path != null && !path.trim().equals(""))
            {
                Bitmap bm;
                try
                {
                    // The Uri that FilesTool.cacheFile returns for the path is read back through
                    // the ContentResolver and decoded.
                    Uri uri = FilesTool.cacheFile(path, "/sdcard/estate/");
                    InputStream is = getContentResolver().openInputStream(uri);
                    Bitmap tempBMP = BitmapFactory.decodeStream(is);
                    is.close();

                    // The decoded image is scaled to 100x100 with filtering and then passed to
                    // getRoundedCornerBitmap with 10.
                    bm = WebTools.getRoundedCornerBitmap(Bitmap
                            .createScaledBitmap(tempBMP,100, 100, true), 10);
                    tempBMP.recycle();
                } catch (Exception ex)
                {
                    Log.i("DetailRoom", "getData" + ex.getMessage());
                    FilesTool.deleteCache(path, "/sdcard/estate/");
                    // 使用默认图片
                    bm = WebTools.getRoundedCornerBitmap(defaultAvatar, 10);

                    MobclickAgent.reportError(this, ex.getMessage()
                            + "picPath:" + path);
                }

                item.remove("listImage");
                item.put("listImage", bm);
            }
        }
    }

    public List<Map<String, Object>> getData()
    {
        // Blocking network call, which is why getData is only invoked from
        // LoadMainTask.doInBackground.
        String jsonStr = WebTools
                .getDataByHttpClient("http://api.estate-service.example:82/getStyle?ID="
                        + this.xiaoquID);
        List<Map<String, Object>> data = new ArrayList<Map<String, Object>>();
        // A parse error or missing key stops the loop; items built before it are still returned,
        // so the result may be partial or empty but is never null.
        try
        {
            JSONObject dataObj = new JSONObject(jsonStr);
            JSONArray styleList = dataObj.getJSONArray("style");
            int num = styleList.length();
            for (int i = 0; i < num; i++)
            {
                JSONObject temp = styleList.getJSONObject(i);
                Map<String, Object> item = new HashMap<String, Object>();
                String s = "";
                if (temp.getString("filepath") != null
                        && !temp.getString("filepath").trim().equals(""))
                {
                    s = temp.getString("filepath");
                }
                // Every row starts with the rounded placeholder; reflushImages replaces it later.
                Bitmap bm = WebTools
                        .getRoundedCornerBitmap(defaultAvatar, 10);
                item.put("listTitle", temp.getString("subject"));
                item.put("listImage", bm);
                item.put("listImagePath", s);
                item.put("listUrl", temp.getString("url"));

                data.add(item);
            }

        } catch (Exception e)
        {
            e.printStackTrace();
            MobclickAgent.reportError(this, e.getMessage());
        }

        return data;
    }

    /**
     * Reads mListItem directly rather than holding its own copy, so it must be created only after
     * LoadMainTask has set the list.
     */
    public class MyAdapter extends BaseAdapter
    {

        private LayoutInflater mInflater;

        public MyAdapter(Context context)
        {
            this.mInflater = LayoutInflater.from(context);
        }

        public int getCount()
        {
            return mListItem.size();

        }

        /**
         * getItem and getItemId carry no data; the click listener looks items up in mListItem by
         * position instead.
         */
        public Object getItem(int position)
        {
            return null;
        }

        public long getItemId(int position)
        {
            return 0;
        }

        public View getView(int position, View convertView, ViewGroup vg)
        {
            try
            {
                final ViewHolder holder;
                // Recycled rows reuse their cached child views; new rows are inflated and sized
                // once here.
                if (convertView != null && convertView.getTag() != null)
                {
                    holder = (ViewHolder) convertView.getTag();
                }
                else
                {
                    holder = new ViewHolder();
                    convertView = mInflater.inflate(R.layout.list_item, null);
                    holder.listImage = (ImageView) convertView
                            .findViewById(R.id.listImage);
                    // Thumbnail size follows screen width bands: 480 and up gets 103x106, 241 to
                    // 479 gets 68x70, 240 and below gets 64x60. For example, a 320 px wide screen
                    // takes the middle band, and the three branches cover every width.
                    if (winWidth >= 480)
                    {
                        LinearLayout.LayoutParams lpContainer = new LinearLayout.LayoutParams(
                                103, 106);
                        lpContainer.setMargins(5, 5, 3, 5);
                        holder.listImage.setLayoutParams(lpContainer);
                        holder.listImage.setScaleType(ImageView.ScaleType.FIT_XY);
                    }
                    else if (winWidth > 240 && winWidth < 480)
                    {
                        LinearLayout.LayoutParams lpContainer = new LinearLayout.LayoutParams(
                                68, 70);
                        lpContainer.setMargins(4, 4, 4, 4);
                        holder.listImage.setLayoutParams(lpContainer);
                        holder.listImage.setScaleType(ImageView.ScaleType.FIT_XY);
                    }
                    else if (winWidth <= 240)
                    {
                        LinearLayout.LayoutParams lpContainer = new LinearLayout.LayoutParams(
                                64, 60);
                        lpContainer.setMargins(4, 4, 4, 4);
                        holder.listImage.setLayoutParams(lpContainer);
                        holder.listImage.setScaleType(ImageView.ScaleType.FIT_XY);
                    }

                    holder.title = (TextView) convertView
                            .findViewById(R.id.listTittle);
                    holder.title.setGravity(Gravity.CENTER_VERTICAL);
                    holder.content = (TextView) convertView
                            .findViewById(R.id.listContent);
                    // Only the image and title are shown; the content and date views of the shared
                    // row layout are hidden.
                    holder.content.setVisibility(View.GONE);
                    holder.price = (TextView) convertView
                            .findViewById(R.id.listDate);
                    holder.price.setVisibility(View.GONE);
                    convertView.setTag(holder);

                }

                // The row bitmap goes in the background, with flag360_none drawn as the foreground
                // image over it.
                holder
                        .listImage
                        .setBackgroundDrawable(new BitmapDrawable(
                                (Bitmap) (mListItem.get(position)
                                        .get("listImage"))));
                holder.listImage.setImageResource(R.drawable.flag360_none);

                String title = (String) mListItem.get(position)
                        .get("listTitle");
                // Titles over 16 characters are cut to 16 plus "...".
                if (title.length() > 16)
                {
                    title = title.substring(0, 16) + "...";
                }
                holder.title.setText(title);
            }
            catch (Exception ex)
            {
                // Any error while binding is logged and reported, and convertView is returned as
                // it stands.
                Log.i("Err", "Error:" + ex.getMessage());
                MobclickAgent.reportError(DetailRoomActivity.this, ex
                        .getMessage());
            }
            return convertView;
        }

    }

    /**
     * Caches a row's child views, stored as the row's tag so getView skips findViewById on reuse.
     */
    public final class ViewHolder
    {
        public ImageView listImage;

        public TextView title;

        public TextView content;

        public TextView price;

    }

    /**
     * 加载图像线程
     */
    private class LoadImageTask extends AsyncTask<Object, Object, String>
    {

        @Override
        protected String doInBackground(Object... params)
        {
            DetailRoomActivity.this.reflushImages();

            return null;
        }

        @Override
        protected void onPostExecute(String result)
        {
            // Makes visible rows rebind and pick up the bitmaps reflushImages put in mListItem.
            DetailRoomActivity.this.adapter.notifyDataSetChanged();
            DetailRoomActivity.this.listView.invalidate();
        }
    }

    /**
     * 初始加载数据
     */
    private class LoadMainTask extends AsyncTask<Object, Object, String>
    {

        @Override
        protected String doInBackground(Object... params)
        {
            // The list is assigned on the worker thread and first read in onPostExecute on the UI
            // thread.
            DetailRoomActivity.this.mListItem = DetailRoomActivity.this
                    .getData();

            return "";
        }

        @Override
        protected void onPostExecute(String result)
        {
            // The ListView is built only once data exists, so the adapter never sees a null
            // mListItem.
            DetailRoomActivity.this.listView = new ListView(
                    DetailRoomActivity.this);
            DetailRoomActivity.this.adapter = new MyAdapter(
                    DetailRoomActivity.this);
            DetailRoomActivity.this.listView
                    .setAdapter(DetailRoomActivity.this.adapter);
            DetailRoomActivity.this.listView.setVerticalFadingEdgeEnabled(false);
            DetailRoomActivity.this.listView.setOnItemClickListener(itemListener);

            DetailRoomActivity.this.bodyView
                    .addView(DetailRoomActivity.this.listView);

            DetailRoomActivity.this.removeLoadingDialog();

            // Image loading starts only after the list is attached, so titles appear first with
            // placeholders.
            LoadImageTask asynTask = new LoadImageTask();
            asynTask.execute("");

        }

    }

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
