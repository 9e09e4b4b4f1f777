/*
 * Shows the channel catalogue as a horizontal row of vertical lists, one per category, and starts
 * playback from it. onCreate checks the network; with no cached version or XML it runs initing on
 * a worker thread, which downloads and parses the catalogue into the static beanOnline, merges
 * favourites and posts to handler. With a cache it opens VideoPlayerActivity directly.
 * showOnlineList then posts message 3 to initHandler, which builds the columns through
 * initListView or restores focus. The 1-based column index position, the column lists and the
 * static VideoPlayerActivity.stored flag, which forces a rebuild, are shared by the click, focus,
 * key and favourite methods.
 */
package Newpo.VideoPlayer;

import Newpo.ch.animlist.BackManagerScroll;
import Newpo.ch.animlist.DrawBackViewScroll;
import Newpo.ch.animlist.OnAnimFinishListener;
import Newpo.ch.animview.AnimView;
import Newpo.ch.dialog.MDialog;
import Newpo.ch.progress.ProgressView;
import Newpo.ch.store.BeanStore;
import Newpo.ch.store.StoreUtils;
import Newpo.ch.utils.ActivityUtils;
import Newpo.ch.utils.NetUtils;
import Newpo.ch.utils.Printer;
import Newpo.ch.utils.Share;
import Newpo.ch.utils.Utils;
import Newpo.ch.xml.BeanOnline;
import Newpo.ch.xml.SAXPaser;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * 实现列表
 * 
 * @note 实现选中、焦点、换行处理 焦点与视频列表对应，过滤处理后节目列表对应
 */
public class VideoIndex extends Activity {
  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // 全屏显示
    getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
    setContentView(R.layout.main);// 加载主界面
    ActivityUtils.getActivities().add(this);
    checkupdate();
    layout_gettingchannel = (RelativeLayout) findViewById(R.id.layout_gettingchannel);
    /**
     * 先判断网络是否连接 若未连接 则提示网络错误
     */
    try {
      // getNetworkState returns CONNECTED or null, so null compares false here; both that case and
      // any exception show the error dialog through handler message 1, and the return skips all
      // loading.
      boolean isNetworkok = NetworkInfo.State.CONNECTED == getNetworkState(VideoIndex.this);
      if (!isNetworkok) {
        handler.sendEmptyMessage(1);
        return;
      }
    } catch (Exception e) {
      handler.sendEmptyMessage(1);
      return;
    }
    // Backgrounds for an unfocused and a focused column, used by initListView, the click and focus
    // listeners, and message 1 of initHandler.
    animviewFocusDrawable = new BitmapDrawable(BitmapFactory.decodeResource(getResources(), R.drawable.bg_list_focus));
    animviewUnfocusDrawable = new BitmapDrawable(BitmapFactory.decodeResource(getResources(), R.drawable.bg_list_unfocus));
    String updateVersionPreLoc = Share.getVersion(this);
    String xmlPreLoc = Share.getChannelXml(this);
    Printer.p("init get verloc", updateVersionPreLoc);
    Printer.p("init get xmlloc", xmlPreLoc);
    // When either the saved version or the saved XML is empty, the loading layout and progress bar
    // are shown and initing fetches the catalogue. Otherwise the player opens at once with request
    // code VIEW, so onActivityResult builds the list on return.
    if ("".equals(updateVersionPreLoc) || "".equals(xmlPreLoc)) {
      layout_gettingchannel.setVisibility(View.VISIBLE);
      proview = (ProgressView) findViewById(R.id.proview);// 实例化自定义进度条
      proview.setVisibility(View.VISIBLE);
      proview.start();// 启动进度条动画
      initing();
    } else {
      // 直接打开播放界面
      proview = (ProgressView) findViewById(R.id.proview);// 实例化自定义进度条
      proview.setVisibility(View.GONE);
      proview.stop();// 关闭进度条动画
      startActivityForResult(new Intent(this, VideoPlayerActivity.class), VIEW);
    }
  }

  private void checkupdate() {
  }

  /**
   * Runs on the main thread and is fed by showOnlineList (message 3), which queues the others.
   * Message 2 attaches the built view and falls through into 1, so a fresh list also gets its
   * focus restored. Message 0 hides the progress bar.
   */
  private Handler initHandler = new Handler() {
    public void handleMessage(Message msg) {
      switch (msg.what) {
      case 0:// 数据加载完成 关闭进度条
        proview.setVisibility(View.GONE);// 进度条不可见
        proview.stop();// 关闭进度条动画
        break;
      case 2:
        horizontalScrollView.addView(view);// 加载列表视图
        horizontalScrollView.requestFocus();
      case 1:// 恢复listview
        View listView = null;
        if (animViews != null) {
          try {
            // position is 1-based, so position 3 reads index 2; an out-of-range index is caught,
            // leaving listView null so only the scroll view is shown.
            listView = animViews.get(position - 1);
          } catch (Exception e) {
            e.printStackTrace();
          }
        }
        horizontalScrollView.setVisibility(View.VISIBLE);
        if (listView != null) {
          listView.requestFocus();
          if (position - 1 == 0)
            listView.setBackgroundDrawable(animviewFocusDrawable);
        }
        break;
      case 3:
        // Rebuilds on the first pass, while the static scroll view is still null, or when stored
        // was set by reStoreCol. animViews and layoutOnes are nulled because initListView only
        // creates new lists when they are null and otherwise appends to them.
        if (horizontalScrollView == null || VideoPlayerActivity.stored) {// 判断是否需要重建列表
          VideoPlayerActivity.stored = false;
          animViews = null;
          layoutOnes = null;
          // The old content is removed first so that message 2 adds the new layout as the only
          // child.
          if (view != null)
            horizontalScrollView.removeView(view);
          tv_bottom_count = (TextView) findViewById(R.id.tv_bottom_count);// 底部计数显示框
          sw = getWindow().getWindowManager().getDefaultDisplay().getWidth();// 获取窗口宽度
          horizontalScrollView = (HorizontalScrollView) findViewById(R.id.horizontalScrollView);// 获取listview父视图
          // A touch turns off the border animation; returning false lets the scroll view still
          // handle the touch.
          horizontalScrollView.setOnTouchListener(new View.OnTouchListener() {// 设置水平滑动视图的触摸事件监听器
                public boolean onTouch(View v, MotionEvent event) {
                  try {
                    if (backMng != null)// 如果焦点动画管理类不为空 则不开启焦点动画
                      backMng.setDrawBack(false);
                  } catch (Exception e) {
                    e.printStackTrace();
                  }
                  return false;
                }
              });
          titles = beanOnline.getLiveTypes();// 节目分类名列表
          details = beanOnline.getChannels();
          urls = beanOnline.getUrls();
          view = initListView(titles, details, urls);
          // The zero delay queues message 2 behind this one, and message 0 hides the progress bar
          // about one second later on either branch.
          initHandler.sendEmptyMessageDelayed(2, 0);
        } else {
          initHandler.sendEmptyMessageDelayed(1, 0);
        }
        initHandler.sendEmptyMessageDelayed(0, 1000);
        break;
      }
    }
  };

  /**
   * Column that last gained focus or was clicked; onKeyDown forwards unhandled keys to it and
   * clears it on left or right.
   */
  public AnimView animView;

  /**
   * The stored check here and the !stored check in onActivityResult are complementary, so a return
   * from the player triggers one showOnlineList call.
   */
  @Override
  protected void onResume() {
    super.onResume();
    if (VideoPlayerActivity.stored)
      showOnlineList();
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    if (requestCode == VIEW && !VideoPlayerActivity.stored) {
      showOnlineList();
    }
  }

  /**
   * Shows the progress bar and asks initHandler to build or restore the list after 500 ms; message
   * 0 hides the bar again.
   */
  private void showOnlineList() {
    proview.setVisibility(View.VISIBLE);
    proview.start();
    initHandler.sendEmptyMessageDelayed(3, 500);
  }

  private static final int VIEW = 0;
  private ProgressView proview;
  private RelativeLayout layout_gettingchannel;

  /**
   * The download runs only when beanOnline is null or has no categories. A reply is accepted only
   * if it contains both attributes tags. It is then parsed, merged with favourites, and its XML
   * and version are saved so the next onCreate skips the fetch. A rejected reply falls back to the
   * saved XML when internet is available.
   */
  public void initing() {
    new Thread(new Runnable() {
      public void run() {
        if (beanOnline == null || beanOnline.getLiveTypes().size() == 0) {
          beanOnline = new BeanOnline();
          String url = NetUtils.getServer() + "/iptv/androidtv.aspx?version=0";
          String xmlTmp = NetUtils.downLoadXML(url, false);
          if (xmlTmp != null && xmlTmp.contains("<attributes>") && xmlTmp.contains("</attributes>")) {// xml合法性判断
            SAXPaser.paser(xmlTmp, beanOnline);// 解析xml
            // 合并收藏数据
            beanOnline = beanOnline.addStoreData(StoreUtils.getBeanStore(VideoIndex.this));
            Share.setChannelXml(VideoIndex.this, xmlTmp);
            String localVerStr = beanOnline.getVersion();
            Share.setVersion(VideoIndex.this, localVerStr);
            Printer.p("init set ver", localVerStr);
            Printer.p("init set xml", xmlTmp);
          } else {// 合法性不通过
            if (NetUtils.hasInternet()) {
              SAXPaser.paser(Share.getChannelXml(VideoIndex.this), beanOnline);// 若有网络读取本地保留的xml
              beanOnline = beanOnline.addStoreData(StoreUtils.getBeanStore(VideoIndex.this));
            }
          }
        }
        /** 把分类名称与对应数据 加入到videoNameTmp,videoUrlTmp,videoSrcTmp列表 */
        VideoIndex.videoNameTmp = new ArrayList<String>();
        VideoIndex.videoUrlTmp = new ArrayList<ArrayList<String>>();
        VideoIndex.videoSrcTmp = new ArrayList<ArrayList<String>>();
        try {
          int pos = Share.getKindPos(VideoIndex.this);
          Printer.p("getKindPos:" + pos);
          // A saved category index past the end resets to 0 and is saved back; e.g. a saved 5 with
          // 3 categories becomes 0.
          if (beanOnline.getChannels().size() <= pos) {
            pos = 0;
            Share.setKindPos(VideoIndex.this, pos);
          }
          for (int i = 0; i < beanOnline.getChannels().get(pos).size(); i++) {
            if (i < beanOnline.getSources().get(pos).size()) {
              String name = beanOnline.getChannels().get(pos).get(i).trim();
              ArrayList<String> addresss = beanOnline.getUrls().get(pos).get(i);
              ArrayList<String> srcs = beanOnline.getSources().get(pos).get(i);
              // A channel is kept only if it has a source entry, a non-blank trimmed name and
              // non-empty URL and source lists, so the three temp lists stay aligned by index.
              if (!"".equals(name) && addresss != null && addresss.size() > 0 && srcs != null && srcs.size() > 0) {
                videoNameTmp.add(name);
                videoUrlTmp.add(addresss);
                videoSrcTmp.add(srcs);
              }
            }
          }
        } catch (Exception e) {
          e.printStackTrace();
        }
        // 为空判断
        try {
          if (videoNameTmp.size() > 0)
            handler.sendEmptyMessage(2);
          else
            handler.sendEmptyMessage(1);
        } catch (Exception e) {
          e.printStackTrace();
        } finally {
          // In finally, so message 4 clears the loading layout and progress bar about one second
          // later even if sending 2 or 1 threw.
          handler.sendEmptyMessageDelayed(4, 1000);
        }
      }
    }).start();
  }

  /**
   * Receives results from initing and the network check. Message 1 shows the error dialog, where
   * both exit and cancel close all activities. Message 2 hides the loading layout and builds the
   * list. Message 4 hides loading and progress.
   */
  final Handler handler = new Handler() {
    public void handleMessage(Message msg) {
      switch (msg.what) {
      case 1:
        layout_gettingchannel.setVisibility(View.GONE);
        findViewById(R.id.layout_bottom).setVisibility(View.INVISIBLE);
        MDialog mDialog = new MDialog(VideoIndex.this);
        mDialog.show(R.string.networkError, R.string.Exit, new View.OnClickListener() {
          @Override
          public void onClick(View v) {
            ActivityUtils.closeActivities();
          }
        }, new DialogInterface.OnCancelListener() {
          @Override
          public void onCancel(DialogInterface dialog) {
            ActivityUtils.closeActivities();
          }
        });
        break;
      case 2:
        layout_gettingchannel.setVisibility(View.GONE);
        showOnlineList();
        break;
      case 3:
        grid_tvonline.setVisibility(View.GONE);
        break;
      case 4:
        layout_gettingchannel.setVisibility(View.GONE);
        proview.setVisibility(View.GONE);
        proview.stop();// 关闭进度条动画
        break;
      case 5:
        findViewById(R.id.tv_bottom_l3).setVisibility(View.VISIBLE);
        break;
      }
    };
  };

  @Override
  protected void onDestroy() {
    super.onDestroy();
    // Asks ActivityManager to restart the package and then ends the VM, so the static fields such
    // as beanOnline do not outlive this activity.
    ActivityManager am = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
    am.restartPackage(getPackageName());
    System.exit(0);
  }

  // 绘制边框滚动管理器
  public BackManagerScroll backMng;
  /**
   * The two most recent clicked column positions; onItemClick compares them to decide whether to
   * start playback.
   */
  private int click_pre, click_now;
  /**
   * 1-based column index, taken from a column's tag on focus or click; the default 1 is the first
   * column.
   */
  private int position = 1;

  /**
   * The manager is created once; its finish callback updates the column at position - 1, and each
   * call moves the border to the given column.
   */
  private void initBackView(AnimView listView) {
    if (backView == null) {
      backView = (DrawBackViewScroll) findViewById(R.id.drawBackView);
      backMng = new BackManagerScroll();
      backMng.init(this, backView);// 初始化管理类
      backMng.setSpeed(100, 0, 0);// 设置初始速度
      backMng.setOnAnimFinishListener(new OnAnimFinishListener() {
        @Override
        public void onAnimFinish(boolean isfinish) {
          animViews.get(position - 1).setAnimFinished(isfinish);
        }
      });
    }
    backMng.init(listView, R.drawable.bg_list_edge);
  }

  /**
   * Turns off the border on every column; animViews must already be built.
   */
  public void clearBack() {
    for (AnimView view : animViews) {
      view.setDrawBack(false);
    }
  }

  /**
   * Static and null until message 3 first runs, which is how that case detects the first build.
   */
  private static HorizontalScrollView horizontalScrollView;
  private ArrayList<LinearLayout> layoutOnes;
  private ArrayList<AnimView> animViews;
  public Drawable animviewFocusDrawable;
  public Drawable animviewUnfocusDrawable;

  /**
   * 初始化listview
   * 
   * @param titles
   *          节目分类名列表
   * @param details
   *          具体组类集团名
   * @param urls
   *          具体组类地址串
   * @return 包含所有分类列表的水平布局
   */
  private View initListView(final ArrayList<String> titles, final ArrayList<ArrayList<String>> details, final ArrayList<ArrayList<ArrayList<String>>> urls) {
    ArrayList<String> titles_c = titles == null ? new ArrayList<String>() : titles;
    // The choice is keyed on titles: null titles give two empty lists, while null details with
    // non-null titles leave details_c null and the lookup below is caught.
    ArrayList<ArrayList<String>> details_c = titles == null ? new ArrayList<ArrayList<String>>() : details;
    final int len = titles_c.size();
    AdapterView.OnItemClickListener itemclick = new AdapterView.OnItemClickListener() {
      @Override
      public void onItemClick(AdapterView<?> parent, final View view_c, final int position_t, long id) {
        AnimView listView;
        String link;
        int positionTmp;
        try {
          listView = (AnimView) view_c;
          for (AnimView listView_t : animViews) {
            listView_t.setBackgroundDrawable(animviewUnfocusDrawable);
          }
          // Tags are i + 1 from the build loop, so the third column gives position 3 and
          // positionTmp 2.
          position = Integer.valueOf(listView.getTag().toString());
          click_pre = click_now;
          click_now = position;
          // For example "3/5" for the third of five columns.
          tv_bottom_count.setText(position + "/" + len);
          if (requestFocus) {
            for (int c = 0; c < layoutOnes.size(); c++) {
              LinearLayout layout_c = layoutOnes.get(c);
              // Child 1 of each column layout is its AnimView, because the title is added first.
              AnimView listView_c = (AnimView) layout_c.getChildAt(1);
              if (listView_c.equals(view_c)) {
                Printer.p("click type", c);
                LinearLayout layout = layoutOnes.get(c);
                horizontalScrollView.requestChildFocus(layout, layout);
                layout.requestFocus();
                layout.requestChildFocus(listView_c, listView_c);
                listView_c.requestFocus();
                listView.setBackgroundDrawable(animviewFocusDrawable);
              }
            }
          } else {
            // With requestFocus false, both click fields become equal, so the play check below
            // depends only on getClickedNone; requestFocus is reset to false after every click.
            click_pre = click_now;
          }
          animView = listView;
          requestFocus = false;
          ArrayList<String> s1 = (ArrayList<String>) listView.getAdapter().getItem(position_t);
          if (s1.size() > 0)
            link = s1.get(0);// 有具体地址。。。
          else
            link = "";
          Printer.p("clicked url", link);
          if ("".equals(link)) {
            listView.setSelection(-1);
            return;
          }
          // 根据当前列表位置索引重建列表数据列表
          VideoIndex.videoNameTmp = new ArrayList<String>();// 名称值数据列表清空
          VideoIndex.videoUrlTmp = new ArrayList<ArrayList<String>>();// url值数据列表清空
          VideoIndex.videoSrcTmp = new ArrayList<ArrayList<String>>();// 来源值数据列表清空

          positionTmp = position - 1;
          Printer.p("click type pos", positionTmp);
          for (int i = 0; i < beanOnline.getChannels().get(positionTmp).size(); i++) {
            if (i < beanOnline.getSources().get(positionTmp).size()) {
              String name = beanOnline.getChannels().get(positionTmp).get(i).trim();
              ArrayList<String> addresss = beanOnline.getUrls().get(positionTmp).get(i);
              ArrayList<String> srcs = beanOnline.getSources().get(positionTmp).get(i);
              if (!"".equals(name) && addresss != null && addresss.size() > 0 && srcs != null && srcs.size() > 0) {
                VideoIndex.videoNameTmp.add(name);
                VideoIndex.videoUrlTmp.add(addresss);
                VideoIndex.videoSrcTmp.add(srcs);
              }
            }
          }
        } catch (Exception e) {
          e.printStackTrace();
          return;
        }
        String clickedName = "";
        try {
          try {
            // Looked up by row index in the filtered list; a missing index leaves the name empty
            // without stopping playback.
            clickedName = VideoIndex.videoNameTmp.get(position_t);
            Printer.p("clicked name:" + clickedName);
          } catch (Exception e) {
          }
          if (click_pre == click_now && !listView.getClickedNone()) {
            Utils.p("begin to play", clickedName);
            Utils.p("begin to url", link);
            // The category is saved so a later initing fills the temp lists from the same column.
            Share.setKindPos(VideoIndex.this, positionTmp);// 当前分类保存
            Intent mpintent;
            // 跳转至播放 activity
            mpintent = new Intent(VideoIndex.this, VideoPlayerActivity.class);
            mpintent.putExtra("pos", position_t);
            mpintent.putExtra("link", link);
            mpintent.putExtra("type", "online");
            startActivityForResult(mpintent, VIEW);
          }
        } catch (Exception ee) {
          ee.printStackTrace();
        }
      }
    };
    View.OnFocusChangeListener focuslistner = new View.OnFocusChangeListener() {
      // Any focus change resets every column's background and border. On gain it records the
      // column, updates the count, makes it the key target and moves the border to it.
      @Override
      public void onFocusChange(View v, boolean hasFocus) {
        try {
          for (AnimView listView : animViews) {
            listView.setBackgroundDrawable(animviewUnfocusDrawable);
            listView.setDrawBack(false);
          }
        } catch (Exception e) {
          e.printStackTrace();
        }
        if (hasFocus) {
          position = Integer.valueOf(v.getTag().toString());
          tv_bottom_count.setText(position + "/" + len);
          animView = (AnimView) v;
          initBackView((AnimView) v);
        }
      }
    };
    LinearLayout layoutAll = new LinearLayout(this);
    layoutAll.setOrientation(LinearLayout.HORIZONTAL);
    // Each category becomes a vertical layout with a title and a 10-row, 1-column AnimView tagged
    // i + 1, with a 5-pixel spacer on each side.
    for (int i = 0; i < titles_c.size(); i++) {
      LinearLayout layoutOne = new LinearLayout(VideoIndex.this);
      layoutOne.setOrientation(LinearLayout.VERTICAL);
      layoutOne.setGravity(Gravity.CENTER_HORIZONTAL);
      // 初始化类项标题
      TextView typetitle = new TextView(this);
      typetitle.setTextSize(26);
      typetitle.setTextColor(Color.WHITE);
      typetitle.setGravity(Gravity.CENTER);
      typetitle.setText(titles_c.get(i));
      if (animViews == null) {
        animViews = new ArrayList<AnimView>();
        layoutOnes = new ArrayList<LinearLayout>();
      }
      AnimView listView = new AnimView(this);
      animViews.add(listView);
      listView.setNumRowsCols(10, 1);
      listView.setHorizontalSpace(0);
      listView.setVerticalSpace(20);
      listView.setSpeed(15, 15, 0);
      listView.initPaint(0, 30);
      listView.setSelector(R.drawable.lv_online_selector);
      listView.setPaddings(0, 25, 0, 25);
      listView.setBackgroundDrawable(animviewUnfocusDrawable);
      listView.setOnItemClickListener(itemclick);
      listView.setTag(i + 1);
      listView.setFocusable(true);
      listView.setOnFocusChangeListener(focuslistner);
      ArrayList<String> dt = new ArrayList<String>();
      ArrayList<ArrayList<String>> ur = new ArrayList<ArrayList<String>>();
      try {
        dt = details_c.get(i);
      } catch (Exception e) {
        e.printStackTrace();
      }
      try {
        ur = urls.get(i);
      } catch (Exception e) {
        e.printStackTrace();
      }
      // 不足12项时用空项补齐
      while (dt.size() < 12) {
        dt.add("");
        ArrayList<String> ur_tmp = new ArrayList<String>();
        ur_tmp.add("");
        ur.add(ur_tmp);
      }
      Adapter adapter = new Adapter(this, dt, ur);
      listView.setAdapter(adapter);
      layoutOne.addView(typetitle);
      // Column width is a fraction of the window width sw; e.g. sw 1920 gives (int) 451.76 = 451
      // px.
      layoutOne.addView(listView, new ViewGroup.LayoutParams((int) (sw / 4.25F), ViewGroup.LayoutParams.MATCH_PARENT));

      layoutOnes.add(layoutOne);

      View viewl = new View(this);
      viewl.setLayoutParams(new ViewGroup.LayoutParams(5, 1));
      View viewr = new View(this);
      viewr.setLayoutParams(new ViewGroup.LayoutParams(5, 1));
      layoutAll.addView(viewl);
      layoutAll.addView(layoutOne, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT));
      layoutAll.addView(viewr);
    }
    return layoutAll;
  }

  private static GridView grid_tvonline;

  public NetworkInfo.State getNetworkState(Context mContext) {// 获取当前网络状态 wifi或以太网任一连接即视为已连接
    ConnectivityManager conMan = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
    // Either Wi-Fi or Ethernet counts as connected; any other state returns null, which onCreate
    // treats as no network. A device without one of the two interfaces has no info for it.
    NetworkInfo wifiInfo = conMan.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
    NetworkInfo ethernetInfo = conMan.getNetworkInfo(ConnectivityManager.TYPE_ETHERNET);
    NetworkInfo.State wifi = wifiInfo == null ? null : wifiInfo.getState();
    NetworkInfo.State ethernet = ethernetInfo == null ? null : ethernetInfo.getState();
    if (wifi == NetworkInfo.State.CONNECTED || ethernet == NetworkInfo.State.CONNECTED) {
      return NetworkInfo.State.CONNECTED;
    } else
      return null;
  }

  @Override
  public boolean onKeyDown(int keyCode, KeyEvent event) {
    Utils.p("videoindex onKeyDown", keyCode);
    switch (keyCode) {
    case KeyEvent.KEYCODE_DPAD_LEFT:
    case KeyEvent.KEYCODE_DPAD_RIGHT:
      if (animView != null) {
        animView.setDrawBack(false);
        animView = null;
      }
      break;
    case KeyEvent.KEYCODE_MENU:
      BeanStore store = StoreUtils.getBeanStore(VideoIndex.this);
      if (store != null && store.getChannels().size() > 0) {
        if (position == 1) {
          delete();
        } else
          add();
      } else
        add();
      break;
    case KeyEvent.KEYCODE_MEDIA_STOP:
      break;
    case KeyEvent.KEYCODE_BACK:
      quit();
      break;
    default:
      if (animView != null) {
        Utils.p("videoindex --- onKeyDown", keyCode);
        return animView.onKeyDown(keyCode, event);
      }
      break;
    }
    return super.onKeyDown(keyCode, event);
  }

  private void add() {
    MDialog mDialog = new MDialog(VideoIndex.this);
    // Only confirmation stores the channel; the null cancel listener makes cancelling do nothing.
    mDialog.show(R.string.istostore, R.string.tostore, R.string.cancel, new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        addChannelNow();
      }
    }, null);
  }

  private void addChannelNow() {
    // Stores the selected channel of the focused column; a padding row has no channel to store.
    int col = position - 1;
    AnimView animViewNow = animViews.get(col);
    Adapter adapter = (Adapter) animViewNow.getAdapter();
    // The selected row indexes the adapter and beanOnline's URLs and sources alike, so the column
    // order must match beanOnline's category order.
    int row = animViewNow.getSelection();
    String channelName = adapter.getItemTitle(row);
    if ("".equals(channelName))
      return;
    StoreUtils.saveBeanStore(VideoIndex.this, channelName, beanOnline.getUrls().get(col).get(row), beanOnline.getSources().get(col).get(row));
    // The favourites are merged again and the whole list rebuilt, since the favourites column
    // changes.
    beanOnline = beanOnline.addStoreData(StoreUtils.getBeanStore(VideoIndex.this));
    reStoreCol();
  }

  private void delete() {
    MDialog mDialog = new MDialog(VideoIndex.this);
    mDialog.show(R.string.istodelstore, R.string.nottostore, R.string.cancel, new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        delChannelNow();
      }
    }, null);
  }

  private void delChannelNow() {
    // Always acts on column 0, the column onKeyDown offers deletion in, and deletes by the
    // selected row's title.
    AnimView animViewNow = animViews.get(0);
    Adapter adapter = (Adapter) animViewNow.getAdapter();
    final String channelName = adapter.getItemTitle(animViewNow.getSelection());
    StoreUtils.delBeanStore(VideoIndex.this, channelName);

    BeanStore beanStore = StoreUtils.getBeanStore(VideoIndex.this);
    if (beanStore != null) {
      beanOnline = beanOnline.addStoreData(beanStore);
      // With favourites left only column 0's adapter is refilled in place; with none left the
      // whole list is rebuilt.
      if (beanStore.getChannels().size() > 0)
        resetStoreCol();
      else
        reStoreCol();
    }
  }

  /**
   * Refills column 0 from category 0 of beanOnline, padded to 12 rows as in initListView.
   */
  private void resetStoreCol() {
    AnimView listViewTmp = animViews.get(0);
    ArrayList<String> dt = null;
    ArrayList<ArrayList<String>> ur = null;
    try {
      dt = beanOnline.getChannels().get(0);
    } catch (Exception e) {
      e.printStackTrace();
    }
    try {
      ur = beanOnline.getUrls().get(0);
    } catch (Exception e) {
      e.printStackTrace();
    }
    while (dt.size() < 12) {
      dt.add("");
      ArrayList<String> ur_tmp = new ArrayList<String>();
      ur_tmp.add("");
      ur.add(ur_tmp);
    }
    Adapter adpt = new Adapter(VideoIndex.this, dt, ur);
    listViewTmp.setAdapter(adpt);
  }

  private void reStoreCol() {
    // Setting the flag makes message 3 take the rebuild branch.
    VideoPlayerActivity.stored = true;
    showOnlineList();
  }

  /**
   * 退出程序
   */
  private void quit() {
    // Closes the registered activities and then ends the VM.
    ActivityUtils.closeActivities();
    System.exit(0);
  }

  private DrawBackViewScroll backView;

  /**
   * Window width, set in message 3 before initListView sizes the columns.
   */
  public static int sw;

  private TextView tv_bottom_count;

  private ArrayList<String> titles;
  public static String videoNameNow;
  /**
   * Static so VideoPlayerActivity can read them; the temp lists are refilled by initing and by
   * each item click.
   */
  public static ArrayList<String> videoNameTmp, videoSrcNow, videoUrlNow;
  public static ArrayList<ArrayList<String>> videoUrlTmp, videoSrcTmp;
  private ArrayList<ArrayList<String>> details;
  private ArrayList<ArrayList<ArrayList<String>>> urls;

  /**
   * Parsed catalogue merged with favourites, downloaded again only when null or without
   * categories.
   */
  public static BeanOnline beanOnline = null;

  public static String model = "M6";

  /**
   * When true, the next click also moves focus to the clicked column and requires the previous
   * click in that column to play.
   */
  public boolean requestFocus = false;
  /**
   * The layout returned by initListView, kept so a rebuild can remove it from the scroll view.
   */
  private View view;

}
