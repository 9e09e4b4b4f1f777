/*
 * Plays a live TV stream full screen and lets a remote or a touch screen switch channels,
 * categories, sources, screen modes and volume. loading() builds the channel data on a background
 * thread and posts to handler, whose message 2 runs initView() on the main thread; the views, the
 * player and adapterVideo exist only after that, so key handling waits for adapterVideo. The
 * shared VideoIndex lists hold the current category's channel names, URL lists and source labels
 * at matching indexes, and the videoNow lists hold the playing channel's sources. Timed UI steps
 * and channel switches go through myHandler messages, while AutoSource, the clock loop and the
 * startProgress wait run on their own threads and post back to it.
 */
package Newpo.VideoPlayer;

import Newpo.VideoPlayer.SoundView.OnVolumeChangedListener;
import Newpo.VideoPlayer.VideoView.MySizeChangeLinstener;
import Newpo.ch.animlist.BackManager;
import Newpo.ch.animlist.DrawBackView;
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
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnErrorListener;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnKeyListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

public class VideoPlayerActivity extends Activity {
	/**
	 * Set by startProgress and cleared by stopProgress; the wait thread reads it once a second.
	 */
	private boolean flag;
	/**
	 * URL of the stream now playing; source switching finds its position in VideoIndex.videoUrlNow
	 * by a case-insensitive match.
	 */
	private String link;
	/**
	 * Set true here whenever the stored channel list changes, and reset to false on each resume.
	 */
	public static boolean stored = false;
	/**
	 * Set to "online" by loading() once channels are found; the online UI branch and several key
	 * actions require that value.
	 */
	private String play_type;

	private boolean isPauseShow; // 暂停按钮是否正常显示
	private BackManager backMng;
	/**
	 * Found on the first initBackView call and reused after that.
	 */
	private DrawBackView backView;

	/**
	 * Counts about eleven seconds after each stream starts and moves to the next source unless the
	 * size-change callback stops it first.
	 */
	private AutoSource autoSource;
	/**
	 * Seconds the wait thread counts before it posts HIDE_PROGRESS; its loop breaks once the
	 * counter passes this value, so about 181 seconds pass.
	 */
	private final int sec = 180; // 3 min then hide progress
	/**
	 * Its value must stay distinct from the other myHandler codes, because one switch dispatches
	 * them all.
	 */
	private final int AUTOSOURCE = 20; // 自动换源消息

	private AdapterVideo adapterVideo;

	/**
	 * Clock text written by the clock thread and shown by SET_TIME on the main thread.
	 */
	private String time = "";
	/**
	 * Index of the category browsed with toLeft/toRight, or -1 before any browsing; playPos saves
	 * it as the kind position when a different channel starts.
	 */
	private int nowPos = -1;
	/**
	 * When false, the next size-change callback skips showing the loading indicator again; the
	 * resume key clears it and the callback sets it back.
	 */
	private boolean showpd = true;

	private Animation anim_bottom_show, anim_bottom_dis, anim_pause_show,
			anim_pause_dis;
	private VideoView vv = null;
	// volume
	private AudioManager mAudioManager = null;
	private SoundView mSoundView = null; // volume view
	private PopupWindow mSoundWindow = null;
	Thread progressDialogThread = null;

	private ProgressView proview;
	private RelativeLayout layout_tip, tv_online_right_tip;
	private TextView tv_online_name, tv_online_source, tv_online_seek,
			tv_online_time;
	private Button btn_online_change_left, btn_online_change_right;
	private ListView leftlv_tvonline;
	private TextView tv_leftlv_bg, tv_online_change, tv_online_pause;

	/**
	 * Set by exit() so that a late finish of loading() does not show the no-channel dialog.
	 */
	private boolean quited;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.play);
		// Registers this activity in the shared list that closeActivities and onlineErrorDialog
		// rely on; exit() removes it again.
		ActivityUtils.getActivities().add(this);
		quited = false;
		proview = (ProgressView) findViewById(R.id.proview);
		proview.setVisibility(View.VISIBLE);
		proview.start();

		// Broadcasts a pause command on the music service action so that other audio stops before
		// the stream starts.
		Intent i = new Intent();
		i.setAction("com.android.music.musicservicecommand.pause");
		i.putExtra("command", "stop");
		sendBroadcast(i);

		// Everything beyond the loading indicator is set up only after loading() posts its result.
		loading();
	}

	/**
	 * 进度条
	 * 
	 * @param msg
	 */
	private void startProgress(final int sec, final int msg) {
		// Callers run stopProgress first, so an older wait is interrupted rather than also posting
		// its message later.
		flag = true;
		progressDialogThread = new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					int i = 0;
					// stopProgress() interrupts this wait, and msg is then not sent.
					while (VideoPlayerActivity.this.flag) {
						Thread.sleep(1000);
						i++;
						// With sec 180 the counter reaches 181 after about 181 seconds, the loop
						// breaks and msg is posted once.
						if (i > sec) {
							break;
						}
					}
					myHandler.sendEmptyMessage(msg);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		});
		progressDialogThread.start();
	}

	/**
	 * Clears the flag and interrupts a running wait thread, which then ends without posting its
	 * message.
	 */
	private void stopProgress() {
		flag = false;
		if (progressDialogThread != null)
			progressDialogThread.interrupt();
		progressDialogThread = null;
	}

	@Override
	protected void onPause() {
		// Stops the auto-source countdown so that no source switch is posted while the activity is
		// in the background.
		if (autoSource != null)
			autoSource.stop();
		super.onPause();
	}

	@Override
	protected void onResume() {
		VideoPlayerActivity.stored = false;
		// Forces landscape whenever the activity comes back to the front.
		if (getRequestedOrientation() != ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE) {
			this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		}
		super.onResume();
	}

	@Override
	protected void onDestroy() {
		// Releases the volume popup and the player; exceptions are only printed, so
		// super.onDestroy still runs.
		try {
			if (mSoundWindow != null && mSoundWindow.isShowing())
				mSoundWindow.dismiss();
			if (vv != null && vv.isPlaying())
				vv.stopPlayback();
		} catch (Exception e) {
			e.printStackTrace();
		}
		super.onDestroy();
	}

	@SuppressWarnings("rawtypes")
	private void initBackView(AbsListView desView, BaseAdapter adapter) {
		if (backView == null) {
			backView = (DrawBackView) findViewById(R.id.drawBackView);
		}
		// The selection background starts off; the list's up/down key listener turns it on and a
		// touch turns it off.
		backView.setDrawBack(false);
		backMng = new BackManager();
		backMng.init(this, desView, adapter, backView,
				R.drawable.lv_online_selector, null);
		backMng.setSpeed(7f, 17f, 0);

		if (VideoIndex.videoNameTmp.contains(Share.getName(this)))
			desView.setSelection(VideoIndex.videoNameTmp.indexOf(Share
					.getName(this)));
		else
			desView.setSelection(0);
	}

	/**
	 * Builds the channel data off the main thread and reports through handler: 2 when the current
	 * category has playable channels, 1 when it has none, and 3 when neither the server nor the
	 * cached XML gives usable data.
	 */
	public void loading() {
		new Thread(new Runnable() {
			@Override
			public void run() {
				String versionLoc = null;
				// Downloads only when no category list is loaded yet; otherwise the existing
				// VideoIndex.beanOnline is reused.
				if (VideoIndex.beanOnline == null
						|| VideoIndex.beanOnline.getLiveTypes().size() == 0) {
					versionLoc = Share.getVersion(VideoPlayerActivity.this);
					Printer.p("init get verloc", versionLoc);
					VideoIndex.beanOnline = new BeanOnline();

					// An empty stored version is sent to the server as "0".
					if ("".equals(versionLoc))
						versionLoc = "0";
					String url = NetUtils.getServer() + "/iptv/androidtv.aspx?version="
							+ versionLoc;
					String xml = NetUtils.downLoadXML(url, false);
					// An "error" reply together with no connection ends loading at once; any other
					// unusable reply falls back to the cached XML.
					if ("error".equals(xml)
							&& !NetUtils.hasInternet()) {
						handler.sendEmptyMessage(3);
						return;
					} else if (xml != null && xml.contains("<attributes>")
							&& xml.contains("</attributes>")) {
						SAXPaser.paser(xml, VideoIndex.beanOnline);
						// Stored channels are merged into the parsed data, then the raw XML and
						// its version are cached for the next start.
						VideoIndex.beanOnline = VideoIndex.beanOnline
								.addStoreData(StoreUtils
										.getBeanStore(VideoPlayerActivity.this));
						Share.setChannelXml(VideoPlayerActivity.this, xml);
						String versionNet = VideoIndex.beanOnline.getVersion();
						Share.setVersion(VideoPlayerActivity.this, versionNet);
						Printer.p("init set ver", versionNet);
						Printer.p("init set xml", xml);
					} else {
						// XML cached by an earlier good download is parsed when the server reply
						// is unusable.
						xml = Share.getChannelXml(VideoPlayerActivity.this);
						if (xml != null && xml.contains("<attributes>")
								&& xml.contains("</attributes>")) {
							SAXPaser.paser(xml, VideoIndex.beanOnline);
							VideoIndex.beanOnline = VideoIndex.beanOnline
									.addStoreData(StoreUtils
											.getBeanStore(VideoPlayerActivity.this));
						} else {
							handler.sendEmptyMessage(3);
							return;
						}
					}
				}
				// init channel lists
				VideoIndex.videoNameTmp = new ArrayList<String>();
				VideoIndex.videoUrlTmp = new ArrayList<ArrayList<String>>();
				VideoIndex.videoSrcTmp = new ArrayList<ArrayList<String>>();
				try {
					int kindPos = Share.getKindPos(VideoPlayerActivity.this);
					Printer.p("getKindPos:" + kindPos);
					// A saved category index beyond the loaded categories is reset to 0 and saved;
					// with 3 categories, a saved index of 5 becomes 0.
					if (VideoIndex.beanOnline.getChannels().size() <= kindPos) {
						Share.setKindPos(VideoPlayerActivity.this, 0);
						kindPos = 0;
					}
					for (int i = 0; i < VideoIndex.beanOnline.getChannels()
							.get(kindPos).size(); i++) {
						// Channels whose index has no source entry are skipped, as are those with
						// a blank trimmed name or an empty URL or source list.
						if (i < VideoIndex.beanOnline.getSources().get(kindPos)
								.size()) {
							String name = VideoIndex.beanOnline.getChannels()
									.get(kindPos).get(i).trim();

							ArrayList<String> addr = VideoIndex.beanOnline
									.getUrls().get(kindPos).get(i);
							ArrayList<String> src = VideoIndex.beanOnline
									.getSources().get(kindPos).get(i);

							if (!"".equals(name) && addr != null
									&& addr.size() > 0 && src != null
									&& src.size() > 0) {
								VideoIndex.videoNameTmp.add(name);
								VideoIndex.videoUrlTmp.add(addr);
								VideoIndex.videoSrcTmp.add(src);
							}
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				// The stream to open is the last played URL from Share; initView may replace it
				// with the first URL of the chosen channel.
				if (VideoIndex.videoUrlTmp.size() > 0) {
					String url = Share.getUrl(VideoPlayerActivity.this);
					link = url;
					play_type = "online";
					handler.sendEmptyMessage(2);
				} else {
					// No dialog is shown once exit() has run.
					if (!quited)
						handler.sendEmptyMessage(1);
				}
			}
		}).start();
	}

	/**
	 * Runs on the main thread after loading() succeeds: wires the views, starts the clock, fills
	 * the channel list and starts the stream. onKeyDown ignores every key except back until this
	 * has set adapterVideo.
	 */
	public void initView() {
		autoSource = new AutoSource();
		anim_bottom_show = AnimationUtils.loadAnimation(this,
				R.anim.bottom_show);
		anim_bottom_dis = AnimationUtils
				.loadAnimation(this, R.anim.bottom_dismiss);
		anim_pause_show = AnimationUtils.loadAnimation(this, R.anim.pause_show);
		anim_pause_dis = AnimationUtils
				.loadAnimation(this, R.anim.pause_dismiss);

		tv_online_name = (TextView) findViewById(R.id.tv_online_name);
		tv_online_source = (TextView) findViewById(R.id.tv_online_source);
		tv_online_time = (TextView) findViewById(R.id.tv_online_time);
		tv_online_seek = (TextView) findViewById(R.id.tv_online_seek);
		btn_online_change_left = (Button) findViewById(R.id.btn_online_change_left);
		btn_online_change_right = (Button) findViewById(R.id.btn_online_change_right);

		btn_online_change_left.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				toLeft();
			}
		});
		btn_online_change_right.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				toRight();
			}
		});
		tv_online_right_tip = (RelativeLayout) findViewById(R.id.tv_online_right_tip);
		layout_tip = (RelativeLayout) findViewById(R.id.layout_tip);
		proview = (ProgressView) findViewById(R.id.proview);

		// "hh" is the 12-hour clock with no AM/PM marker. The loop below updates the clock once a
		// second until the activity is destroyed.
		final SimpleDateFormat sdf = new SimpleDateFormat("hh:mm:ss");
		new Thread(new Runnable() {
			@Override
			public void run() {
				while (!isDestroyed()) {
					time = sdf.format(new Date());
					myHandler.sendEmptyMessage(SET_TIME);
					try {
						Thread.sleep(1000);
					} catch (Exception e) {
					}
				}
			}
		}).start();

		// Shows the loading indicator and has the wait thread hide it after about three minutes.
		myHandler.sendEmptyMessage(START_PRO);
		stopProgress();
		startProgress(sec, HIDE_PROGRESS);

		mSoundView = new SoundView(this);
		mSoundView.setOnVolumeChangeListener(new OnVolumeChangedListener() {
			@Override
			public void setYourVolume(int index) {
				updateVolume(index);
			}
		});
		// Volume popup of 350 by 350 pixels; the volume and mute keys show it centred over the
		// video.
		mSoundWindow = new PopupWindow(mSoundView, 350, 350);

		leftlv_tvonline = (ListView) findViewById(R.id.leftlv_tvonline);
		leftlv_tvonline.setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (backView != null) {
					backView.setDrawBack(false);
				}
				return false;
			}
		});
		// Up and down inside the list turn on the selection background and push the list's
		// automatic hiding back by another 10 seconds; returning false lets the list still move
		// its selection.
		leftlv_tvonline.setOnKeyListener(new OnKeyListener() {
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				Utils.p("leftlv_tvonline onkeydown", keyCode);
				switch (keyCode) {
				case KeyEvent.KEYCODE_DPAD_UP:
				case KeyEvent.KEYCODE_DPAD_DOWN:
					backView.setDrawBack(true);
					myHandler.removeMessages(DIS_LEFT);
					myHandler.sendEmptyMessageDelayed(DIS_LEFT, 10000);
					break;
				}
				return false;
			}
		});
		tv_leftlv_bg = (TextView) findViewById(R.id.tv_leftlv_bg);
		tv_online_change = (TextView) findViewById(R.id.tv_online_change);
		tv_online_pause = (TextView) findViewById(R.id.tv_online_pause);
		// The category label uses the saved kind position, which loading() has already clamped to
		// a valid index.
		tv_online_change.setText(VideoIndex.beanOnline.getLiveTypes().get(
				Share.getKindPos(this)));

		if (play_type.equals("online")) {
			tv_online_name.setVisibility(View.VISIBLE);
			tv_online_source.setVisibility(View.VISIBLE);
			tv_online_right_tip.setVisibility(View.VISIBLE);
			layout_tip.setVisibility(View.VISIBLE);
			layout_tip.startAnimation(anim_bottom_show);

			// A "pos" extra from the starting intent picks a row of videoNameTmp; -1 means resume
			// the last played channel.
			int pos = getIntent().getIntExtra("pos", -1);
			String name;
			if (pos != -1)
				name = VideoIndex.videoNameTmp.get(pos);
			else
				name = Share.getName(this);
			try {
				int index = VideoIndex.videoNameTmp.indexOf(name);
				// A last played channel that is not in this category gives way to its first one.
				if (index == -1) {
					pos = index = 0;
					name = VideoIndex.videoNameTmp.get(0);
				}
				// With a chosen row, including the fallback to row 0, the first URL of that
				// channel plays; otherwise the last played URL stays.
				if (pos != -1)
					link = VideoIndex.videoUrlTmp.get(index).get(0);
				else
					link = Share.getUrl(this);
				// Saves the name and URL as last played, then sets the videoNow lists that source
				// switching walks through.
				Share.saveLastPlay(this, name, link);

				VideoIndex.videoNameNow = name;
				VideoIndex.videoUrlNow = VideoIndex.videoUrlTmp.get(index);
				VideoIndex.videoSrcNow = VideoIndex.videoSrcTmp.get(index);
			} catch (Exception e) {
				e.printStackTrace();
			}

			tv_online_name.setText(name);
			setSourceName(name);
			// The list and its background take five sevenths of the display height; a 1080-pixel
			// display gives (int)(1080 * 5/7f) = 771.
			ViewGroup.LayoutParams leftPara = leftlv_tvonline.getLayoutParams();
			leftPara.height = (int) (getWindow().getWindowManager()
					.getDefaultDisplay().getHeight() * (5 / 7f));
			leftlv_tvonline.setLayoutParams(leftPara);
			tv_leftlv_bg.setLayoutParams(leftPara);
			ViewGroup.LayoutParams lp = tv_online_change.getLayoutParams();
			tv_online_change.setLayoutParams(lp);

			ArrayList<String> list = VideoIndex.videoNameTmp;
			adapterVideo = new AdapterVideo(this, list);
			leftlv_tvonline.setAdapter(adapterVideo);
			leftlv_tvonline.setSelection(list.indexOf(name));
			// Choosing a row plays that channel through playPos.
			leftlv_tvonline.setOnItemClickListener(new OnItemClickListener() {
				public void onItemClick(AdapterView<?> parent, View view, int pos,
						long id) {
					playPos(pos);
				}
			});
			initBackView(leftlv_tvonline, adapterVideo);
		} else {
			layout_tip.setVisibility(View.GONE);
			layout_tip.startAnimation(anim_bottom_dis);
		}

		vv = (VideoView) findViewById(R.id.vv);
		// On a player error the switching gate is reopened first, so that nextSourceWhenError can
		// move on to another source.
		vv.setOnErrorListener(new OnErrorListener() {
			public boolean onError(MediaPlayer mp, int what, int extra) {
				Printer.p("OnErrorListener=----------------");
				vv.stopPlayback();
				sourceChangeOk = true;
				myHandler.sendEmptyMessage(HIDE_PROGRESS);
				nextSourceWhenError();
				return false;
			}
		});

		// If parsing throws, for example on a null link, a short "error" toast appears and nothing
		// is started.
		Uri uri = null;
		try {
			uri = Uri.parse(link);
		} catch (Exception e1) {
			Toast.makeText(this, "error", Toast.LENGTH_SHORT).show();
		}

		if (uri != null) {
			vv.stopPlayback();
			Printer.p("start1", uri);
			// The auto-source countdown starts with each new stream and is stopped by the
			// size-change listener below.
			autoSource.start();
			vv.setVideoURI(uri);
			vv.start();
		}
		// When the player calls this listener, the auto-source countdown stops, all overlays hide
		// and screen mode "3" is set 500 ms later.
		vv.setMySizeChangeLinstener(new MySizeChangeLinstener() {
			@Override
			public void doMyThings() {
				autoSource.stop();
				myHandler.sendEmptyMessage(HIDE_PROGRESS);
				stopProgress();
				hideAll();
				myHandler.sendEmptyMessageDelayed(CHANGESCREEN, 500);
				// Unless playback has just resumed from pause, the loading indicator shows again
				// from 1 s to 4.5 s after the callback; queued START_PRO and HIDE_PROGRESS
				// messages are dropped first so the two do not overlap.
				if (showpd) {
					myHandler.removeMessages(START_PRO);
					myHandler.removeMessages(HIDE_PROGRESS);
					myHandler.sendEmptyMessageDelayed(START_PRO, 1000);
					myHandler.sendEmptyMessageDelayed(HIDE_PROGRESS, 4500);
				}
				showpd = true;
			}
		});

		mAudioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);

	}

	/**
	 * Shows in brackets the source label of link within the named channel: the label at link's
	 * index in that channel's URL list, the first label if link is not among them, and empty text
	 * when the name is not in the current category.
	 */
	private void setSourceName(String name) {
		String src = "";
		int index = VideoIndex.videoNameTmp.indexOf(name);
		if (index != -1) {
			ArrayList<String> srcs = VideoIndex.videoSrcTmp.get(index);
			ArrayList<String> links = VideoIndex.videoUrlTmp.get(index);
			int idx = links.indexOf(link);
			if (idx != -1) {
				src = srcs.get(idx);
			} else {
				src = srcs.get(0);
			}
		}
		if ("".equals(src)) {
			tv_online_source.setText("");
		} else {
			tv_online_source.setText("(" + src + ")");
		}
	}

	/**
	 * Message codes for myHandler; with AUTOSOURCE and HIDE_SOUNDWINDOW they must stay distinct
	 * because a single switch dispatches them.
	 */
	private final int SHOW_PROGRESS_DARK = 10;
	private final int DIS_SEEK = 9;
	private final int HIDE_TOP_RIGHT_TIP = 12;
	private final int DIS_SCREEN_MODEL = 11;
	private final int SET_TIME = 13;
	private final int HIDE_BOTTOM = 14;
	private final int START_PRO = 4;
	private final int HIDE_PROGRESS = 5;
	private final int PAUSE = 7;
	private final int SHOW_PROGRESS_LIGHT = 8;
	private final int STOP = 15;
	private final int START = 16;
	private final int CHANGESCREEN = 17;
	private final int DIS_LEFT = 18;
	private final int DIS_PAUSE = 19;

	/**
	 * Receives loading()'s result on the main thread: 2 builds the UI and starts playback, while 1
	 * and 3 show the same network error dialog whose button or cancel closes every registered
	 * activity.
	 */
	final Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 2:// 数据加载完成
				initView();
				break;
			case 1:// 提醒用户连接网络
				MDialog dialog = new MDialog(VideoPlayerActivity.this);
				dialog.show(R.string.networkError, R.string.Exit,
						new OnClickListener() {
							@Override
							public void onClick(View v) {
								ActivityUtils.closeActivities();
							}
						}, new OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								ActivityUtils.closeActivities();
							}
						});
				break;
			case 3:// 提醒用户连接网络
				MDialog netError = new MDialog(VideoPlayerActivity.this);
				netError.show(R.string.networkError, R.string.Exit,
						new OnClickListener() {
							@Override
							public void onClick(View v) {
								ActivityUtils.closeActivities();
							}
						}, new OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								ActivityUtils.closeActivities();
							}
						});
				break;
			}
		}
	};

	/**
	 * Main-thread dispatcher for timed UI steps, clock ticks and channel starts; other methods
	 * cancel or detect pending steps through its removeMessages and hasMessages.
	 */
	Handler myHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case DIS_PAUSE: // 隐藏暂停图标
				if (tv_online_pause != null) {
					tv_online_pause.setVisibility(View.GONE);
					tv_online_pause.setBackgroundResource(R.drawable.paused);
				}
				break;
			case DIS_LEFT: // 隐藏左侧列表
				dismissLeftList();
				break;
			case CHANGESCREEN: // 自动适应屏幕
				ScreenMode.setScreenMode("3");
				break;
			case HIDE_PROGRESS: // 隐藏进度条
				// Posted by the wait thread, the size-change listener and the error listener.
				proview.setVisibility(View.GONE);
				proview.stop();
				break;
			case START_PRO: // 显示进度条
				proview.setVisibility(View.VISIBLE);
				proview.start();
				break;
			case HIDE_BOTTOM:
				// 当显示暂停的时候不隐藏
				if (tv_online_pause.getVisibility() != View.VISIBLE) {
					layout_tip.startAnimation(anim_bottom_dis);
					tv_online_name.setVisibility(View.GONE);
					tv_online_source.setVisibility(View.GONE);
					layout_tip.setVisibility(View.GONE);
				}
				break;
			// Runs 3 s after a screen-mode key: puts the channel name back in place of the mode
			// label and reopens the gate so the next mode key can schedule it again.
			case DIS_SCREEN_MODEL:
				String screenname = Share.getName(VideoPlayerActivity.this);
				tv_online_name.setText(screenname);
				setSourceName(screenname);
				// 当显示暂停的时候不隐藏
				if (tv_online_pause.getVisibility() != View.VISIBLE) {
					tv_online_name.setVisibility(View.GONE);
					tv_online_source.setVisibility(View.GONE);
					layout_tip.setVisibility(View.GONE);
					layout_tip.startAnimation(anim_bottom_dis);
				}
				sendScreenModelOk = true;
				break;
			// First step of a chain: HIDE_TOP_RIGHT_TIP follows after 4 s, then
			// SHOW_PROGRESS_LIGHT leaves full screen and re-enters it 100 ms later through PAUSE.
			case SHOW_PROGRESS_DARK:
				proview.setVisibility(View.VISIBLE);
				proview.start();
				myHandler.sendEmptyMessageDelayed(HIDE_TOP_RIGHT_TIP, 4000);
				break;
			// The clock thread posts this once a second.
			case SET_TIME:
				tv_online_time.setText(time);
				break;
			case HIDE_TOP_RIGHT_TIP:
				layout_tip.startAnimation(anim_bottom_dis);
				tv_online_name.setVisibility(View.GONE);
				tv_online_source.setVisibility(View.GONE);
				tv_online_right_tip.setVisibility(View.GONE);
				layout_tip.setVisibility(View.GONE);
				myHandler.sendEmptyMessage(SHOW_PROGRESS_LIGHT);
				break;
			// Hides the typed channel number and lets showSeek schedule the next hiding.
			case DIS_SEEK:
				tv_online_seek.setVisibility(View.GONE);
				sendOk = true;
				break;
			// Besides setting full screen, a queued PAUSE makes playPos ignore new requests until
			// it runs.
			case PAUSE:
				getWindow().setFlags(
						WindowManager.LayoutParams.FLAG_FULLSCREEN,
						WindowManager.LayoutParams.FLAG_FULLSCREEN); // 设置全屏
				break;
			case SHOW_PROGRESS_LIGHT:
				getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN); // 退出全屏
				myHandler.sendEmptyMessageDelayed(PAUSE, 100);
				break;
			// Closes the volume popup and shows the pause icon again if playback is paused,
			// because the volume keys hide that icon.
			case HIDE_SOUNDWINDOW:
				if (mSoundWindow.isShowing()) {
					mSoundWindow.dismiss();
					if (isPauseShow) {
						tv_online_pause.setVisibility(View.VISIBLE);
						isPauseShow = true;
					}
				}
				break;
			// Second step of a channel switch, 500 ms after playPos; also resets the screen mode
			// to "3".
			case STOP:
				if (vv != null)
					vv.stopPlayback();
				ScreenMode.setScreenMode("3");
				break;

			// Posted by AutoSource when no size callback came in time; moves to the next source
			// without a toast.
			case AUTOSOURCE:
				nextSource(false);
				break;
			// Last step of a channel switch, 1 s after playPos: the row index comes from the
			// message data, 0 if absent, and that channel's first URL plays and is saved as last
			// played.
			case START:
				int pos = msg.getData().getInt("pos", 0);
				tv_online_name.setVisibility(View.VISIBLE);
				tv_online_source.setVisibility(View.VISIBLE);
				tv_online_right_tip.setVisibility(View.VISIBLE);
				layout_tip.setVisibility(View.VISIBLE);
				layout_tip.startAnimation(anim_bottom_show);
				String vname = VideoIndex.videoNameTmp.get(pos);
				tv_online_name.setText(vname);
				setSourceName(vname);
				myHandler.sendEmptyMessage(START_PRO);
				stopProgress();
				startProgress(sec, HIDE_PROGRESS);
				leftlv_tvonline.setVisibility(View.GONE);
				tv_leftlv_bg.setVisibility(View.GONE);
				tv_online_change.setVisibility(View.GONE);
				link = VideoIndex.videoUrlTmp.get(pos).get(0);
				Printer.p("start2", link);
				// The videoNow lists are replaced here so that later source keys walk this
				// channel's sources.
				VideoIndex.videoNameNow = VideoIndex.videoNameTmp.get(pos);
				VideoIndex.videoUrlNow = VideoIndex.videoUrlTmp.get(pos);
				VideoIndex.videoSrcNow = VideoIndex.videoSrcTmp.get(pos);

				autoSource.start();

				vv.setVideoPath(link);
				Share.saveLastPlay(VideoPlayerActivity.this,
						VideoIndex.videoNameTmp.get(pos), link);
				vv.start();
				tv_online_pause.setBackgroundResource(R.drawable.playing);
				tv_online_pause.setVisibility(View.GONE);
				isPauseShow = false;
				// Reopens the source-switch gate for the new channel.
				sourceChangeOk = true;
				adapterVideo.notifyDataSetChanged();
				break;
			}
			super.handleMessage(msg);
		};
	};

	/**
	 * 播放指定条目的视频
	 * 
	 * @param pos
	 */
	private synchronized void playPos(int pos) {
		if (myHandler.hasMessages(START) || myHandler.hasMessages(STOP)
				|| myHandler.hasMessages(PAUSE))
			return;
		isPauseShow = false;
		proview.setVisibility(View.GONE);
		proview.stop();
		tv_online_right_tip.setVisibility(View.GONE);
		tv_online_pause.setBackgroundResource(R.drawable.playing);
		tv_online_pause.setVisibility(View.GONE);
		leftlv_tvonline.setVisibility(View.GONE);
		tv_leftlv_bg.setVisibility(View.GONE);
		tv_online_change.setVisibility(View.GONE);
		layout_tip.setVisibility(View.GONE);
		tv_online_seek.setVisibility(View.GONE);
		if (mSoundWindow != null)
			mSoundWindow.dismiss();
		myHandler.sendEmptyMessage(PAUSE); // 设置全屏
		String toUrl = "";
		String nowUrl = Share.getUrl(this);
		try {
			toUrl = VideoIndex.videoUrlTmp.get(pos).get(0);
		} catch (Exception e) {
			e.printStackTrace();
		}
		Printer.p("toUrl,nowUrl:" + toUrl + "," + nowUrl);
		// Nothing restarts when the chosen channel's first URL equals the last played URL, so
		// picking the playing channel only hides the overlays.
		if (!nowUrl.equals(toUrl)) {
			// The browsed category becomes the saved one only when a different channel actually
			// starts.
			if (nowPos != -1)
				Share.setKindPos(this, nowPos);
			myHandler.sendEmptyMessageDelayed(STOP, 500); // 停止播放
			Message message = new Message();
			message.what = START;
			// The row travels in the message bundle because START reads it one second later.
			message.getData().putInt("pos", pos);
			myHandler.sendMessageDelayed(message, 1000); // 1秒后重新播放
		}
	}

	/**
	 * Steps one row back from the last played channel, wrapping from the first row to the last.
	 * With 5 rows, row 0 gives -1 and then 4; a name missing from the list gives -2 and also row
	 * 4.
	 */
	private void playPre() {
		int pos = VideoIndex.videoNameTmp.indexOf(Share.getName(this));
		pos--;
		if (pos < 0)
			pos = VideoIndex.videoNameTmp.size() - 1;
		playPos(pos);
	}

	/**
	 * Steps one row forward with wrap: row 4 of 5 gives 5 and then 0; a name missing from the list
	 * gives -1 + 1, so row 0.
	 */
	private void playNext() {
		int pos = VideoIndex.videoNameTmp.indexOf(Share.getName(this));
		pos++;
		if (pos == VideoIndex.videoNameTmp.size())
			pos = 0;
		playPos(pos);
	}

	/**
	 * Sets the music stream to index with flags 0, so the system shows no volume UI of its own.
	 */
	private void updateVolume(int index) {
		if (mAudioManager != null)
			mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, index, 0);
	}

	/**
	 * Code for closing the volume popup in myHandler; handler uses the same number 1 for its own,
	 * unrelated meaning.
	 */
	private final int HIDE_SOUNDWINDOW = 1;

	/**
	 * Hides the loading indicator, bottom tip, pause icon, typed number, name, source and right
	 * tip, and the volume popup, and marks playback as not paused. Called before a new source
	 * starts, on exit and from the size-change listener.
	 */
	private void hideAll() {
		try {
			if (proview != null) {
				proview.setVisibility(View.GONE);
				proview.stop();
			}
			if (proview != null) {
				layout_tip.setVisibility(View.GONE);
				tv_online_pause.setBackgroundResource(R.drawable.playing);
				tv_online_pause.setVisibility(View.GONE);
				isPauseShow = false;
				tv_online_seek.setVisibility(View.GONE);
				tv_online_name.setVisibility(View.GONE);
				tv_online_source.setVisibility(View.GONE);
				tv_online_right_tip.setVisibility(View.GONE);
				proview.setVisibility(View.GONE);
				proview.stop();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		if (mSoundWindow != null)
			mSoundWindow.dismiss();
	}

	/**
	 * Stops playback and, 500 ms later, resets the screen mode to "0", then either finishes this
	 * activity or, if no categories were loaded, closes every activity and ends the process; any
	 * exception takes that second path.
	 */
	private void exit() {
		try {
			quited = true;
			hideAll();
			if (vv != null)
				vv.stopPlayback();
			new Handler().postDelayed(new Runnable() {
				@Override
				public void run() {
					ScreenMode.setScreenMode("0");
					try {
						if (VideoIndex.beanOnline.getLiveTypes().size() == 0) {
							ActivityUtils.closeActivities();
							System.exit(0);
						} else {
							ActivityUtils.getActivities().remove(
									VideoPlayerActivity.this);
							VideoPlayerActivity.this.finish();
						}
					} catch (Exception e) {
						e.printStackTrace();
						ActivityUtils.closeActivities();
						System.exit(0);
					}
				}
			}, 500);

		} catch (Exception e) {
			e.printStackTrace();
			ActivityUtils.closeActivities();
			System.exit(0);
		}
	}

	/**
	 * 播放时保存频道
	 */

	private void saveChannelNow() {
		try {
			for (int i = 0; i < VideoIndex.videoUrlTmp.size(); i++) {
				ArrayList<String> urlall = VideoIndex.videoUrlTmp.get(i);
				for (int j = 0; j < urlall.size(); j++) {
					String inlist = urlall.get(j);
					if (link != null && link.equalsIgnoreCase(inlist)) {
						String channelName = VideoIndex.videoNameTmp.get(i);
						ArrayList<String> sources = VideoIndex.videoSrcTmp
								.get(i);
						StoreUtils.saveBeanStore(this, channelName, urlall,
								sources);
						VideoIndex.beanOnline = VideoIndex.beanOnline
								.addStoreData(StoreUtils.getBeanStore(this));
						VideoPlayerActivity.stored = true;
						return;
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Asks before leaving: with channel lists loaded the dialog offers store-then-exit or plain
	 * exit, without them only exit.
	 */
	private void quit() {
		MDialog dialog1 = new MDialog(this);
		if (VideoIndex.videoUrlTmp == null) {
			dialog1.show(R.string.suretoquit, R.string.Exit,
					new OnClickListener() {
						@Override
						public void onClick(View v) {
							exit();
						}
					}, null);
		} else {
			dialog1.show(R.string.istostore, R.string.tostore, R.string.Exit,
					new OnClickListener() {
						@Override
						public void onClick(View v) {
							saveChannelNow();
							exit();
						}
					}, new OnClickListener() {
						@Override
						public void onClick(View v) {
							exit();
						}
					});
		}
	}

	/**
	 * Hides the channel list and, unless playback is paused, the bottom tip; the pending DIS_LEFT
	 * is dropped because the list is already gone.
	 */
	private void dismissLeftList() {
		leftlv_tvonline.setVisibility(View.GONE);
		tv_leftlv_bg.setVisibility(View.GONE);
		tv_online_change.setVisibility(View.GONE);
		if(tv_online_pause.getVisibility() != View.VISIBLE){
		layout_tip.startAnimation(anim_bottom_dis);
		tv_online_name.setVisibility(View.GONE);
		tv_online_source.setVisibility(View.GONE);
		layout_tip.setVisibility(View.GONE);
		}
		myHandler.removeMessages(DIS_LEFT);
	}

	/**
	 * Queues HIDE_SOUNDWINDOW 6868 ms ahead; each call adds one more message, and the earliest one
	 * closes the popup.
	 */
	private void hideControllerDelay() {
		myHandler.sendEmptyMessageDelayed(HIDE_SOUNDWINDOW, 6868);
	}

	/**
	 * Target position in milliseconds for the seek branches.
	 */
	private int seekTime;
	/**
	 * Gate so only one DIS_SCREEN_MODEL is queued at a time: cleared when one is scheduled and set
	 * again when it runs.
	 */
	private boolean sendScreenModelOk = true;
	/**
	 * Same kind of gate for DIS_SEEK.
	 */
	private boolean sendOk = true;
	/**
	 * Seek step in seconds; 5 gives 5000 ms.
	 */
	private int changeMeasure = 5;

	/**
	 * Gate against overlapping source switches: closed when a switch begins, reopened by start(),
	 * by START and by the player error listener.
	 */
	private boolean sourceChangeOk = true;

	@Override
	public synchronized boolean onKeyDown(int keyCode, KeyEvent event) {
		Printer.p("code:" + keyCode);
		if (event.getAction() == KeyEvent.ACTION_DOWN) {
			if (keyCode == KeyEvent.KEYCODE_BACK) {
				// With no stream or not online, back asks to quit; when the channel list is open
				// it only closes the list.
				if (link == null || !"online".equals(play_type)) {
					quit();
				} else {
					if (leftlv_tvonline != null
							&& leftlv_tvonline.getVisibility() == View.VISIBLE) {
						dismissLeftList();
					} else
						quit();
				}
			}
			if (adapterVideo == null)
				return true;
			if (keyCode == KeyEvent.KEYCODE_MENU) {
				showStoreTip();
				return true;
			} else if (keyCode == KeyEvent.KEYCODE_DPAD_CENTER) {
				// Center toggles the channel list; when the list ends up visible, its automatic
				// hiding is pushed back by 10 seconds.
				showTvSelectDialog();
				if (leftlv_tvonline.getVisibility() == View.VISIBLE
						|| leftlv_tvonline.isShown()) {
					myHandler.removeMessages(DIS_LEFT);
					myHandler.sendEmptyMessageDelayed(DIS_LEFT, 10000);
				}
				return true;
			} else if (keyCode == KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE
					|| keyCode == KeyEvent.KEYCODE_NOTIFICATION) {
				// Pause and resume work only while AutoSource is not counting, that is after the
				// size callback or after the countdown has fired.
				if (link != null && "online".equals(play_type) && vv != null
						&& autoSource != null && !autoSource.isRun()) {
					if (tv_online_pause.getVisibility() == View.GONE) {
						if (leftlv_tvonline.getVisibility() == View.VISIBLE)
							myHandler.removeMessages(DIS_LEFT);
						leftlv_tvonline.setVisibility(View.GONE);
						tv_leftlv_bg.setVisibility(View.GONE);
						tv_online_change.setVisibility(View.GONE);
						tv_online_seek.setVisibility(View.GONE);
						tv_online_name.setVisibility(View.VISIBLE);
						tv_online_source.setVisibility(View.VISIBLE);
						layout_tip.setVisibility(View.VISIBLE);
						layout_tip.startAnimation(anim_bottom_show);
						tv_online_right_tip.setVisibility(View.VISIBLE);
						if (mSoundWindow != null)
							mSoundWindow.dismiss();
						vv.pause();
						tv_online_pause.setBackgroundResource(R.drawable.paused);
						tv_online_pause.setVisibility(View.VISIBLE);
						isPauseShow = true;
						if (mSoundWindow.isShowing())
							mSoundWindow.dismiss();
						tv_online_pause.startAnimation(anim_pause_show);

					} else {
						layout_tip.startAnimation(anim_bottom_dis);
						layout_tip.setVisibility(View.GONE);
						tv_online_name.setVisibility(View.GONE);
						tv_online_source.setVisibility(View.GONE);
						tv_online_right_tip.setVisibility(View.GONE);
						// Resuming clears showpd so that the next size callback does not flash the
						// loading indicator.
						showpd = false;
						vv.start();
						tv_online_pause
								.setBackgroundResource(R.drawable.playing);
						tv_online_pause.setVisibility(View.GONE);
						isPauseShow = false;
						tv_online_pause.startAnimation(anim_pause_dis);
					}
				}
			} else if (keyCode == KeyEvent.KEYCODE_MEDIA_STOP) { // 只暂停
				// Unlike play/pause this never resumes; it acts only while the pause icon is
				// hidden.
				if (link != null && "online".equals(play_type) && vv != null
						&& autoSource != null && !autoSource.isRun()
						&& tv_online_pause.getVisibility() == View.GONE) {
					if (leftlv_tvonline.getVisibility() == View.VISIBLE)
						myHandler.removeMessages(DIS_LEFT);
					leftlv_tvonline.setVisibility(View.GONE);
					tv_leftlv_bg.setVisibility(View.GONE);
					tv_online_change.setVisibility(View.GONE);
					tv_online_seek.setVisibility(View.GONE);
					tv_online_name.setVisibility(View.VISIBLE);
					tv_online_source.setVisibility(View.VISIBLE);
					layout_tip.setVisibility(View.VISIBLE);
					layout_tip.startAnimation(anim_bottom_show);
					tv_online_right_tip.setVisibility(View.VISIBLE);
					if (mSoundWindow != null)
						mSoundWindow.dismiss();
					vv.pause();
					tv_online_pause.setBackgroundResource(R.drawable.paused);
					tv_online_pause.setVisibility(View.VISIBLE);
					isPauseShow = true;
					if (mSoundWindow.isShowing())
						mSoundWindow.dismiss();
					tv_online_pause.startAnimation(anim_pause_show);
				}
			} else if (keyCode == KeyEvent.KEYCODE_MEDIA_FAST_FORWARD) { // 屏幕适配
				// Screen modes cycle from 0 to 3: from 3 the value 4 wraps to 0, and the mode's
				// name shows in the name field for 3 s.
				int index = ScreenMode.getScreenMode() + 1;
				if (index > 3)
					index = 0;
				ScreenMode.setScreenMode(String.valueOf(index));
				tv_online_name.setVisibility(View.VISIBLE);
				tv_online_source.setVisibility(View.VISIBLE);
				tv_online_right_tip.setVisibility(View.VISIBLE);
				layout_tip.setVisibility(View.VISIBLE);
				layout_tip.startAnimation(anim_bottom_show);
				// Only the first of several quick presses queues the 3-second restore; later
				// presses just change the label.
				if (sendScreenModelOk) {
					sendScreenModelOk = false;
					myHandler.sendEmptyMessageDelayed(DIS_SCREEN_MODEL, 3000);
				}
				switch (index) {
				case 0:
					tv_online_name.setText(R.string.screenDefault);
					break;
				case 1:
					tv_online_name.setText(R.string.screenFull);
					break;
				case 2:
					tv_online_name.setText(R.string.screen4_3);
					break;
				case 3:
					tv_online_name.setText(R.string.screen16_9);
					break;
				}
				return true;
			} else if (keyCode == KeyEvent.KEYCODE_MEDIA_REWIND) {
				// Backwards cycle: from 0 the value -1 wraps to 3.
				int index = ScreenMode.getScreenMode() - 1;
				if (index < 0)
					index = 3;
				ScreenMode.setScreenMode(String.valueOf(index));
				tv_online_name.setVisibility(View.VISIBLE);
				tv_online_source.setVisibility(View.VISIBLE);
				layout_tip.setVisibility(View.VISIBLE);
				tv_online_right_tip.setVisibility(View.VISIBLE);
				layout_tip.startAnimation(anim_bottom_show);
				if (sendScreenModelOk) {
					sendScreenModelOk = false;
					myHandler.sendEmptyMessageDelayed(DIS_SCREEN_MODEL, 3000);
				}
				switch (index) {
				case 0:
					tv_online_name.setText(R.string.screenDefault);
					break;
				case 1:
					tv_online_name.setText(R.string.screenFull);
					break;
				case 2:
					tv_online_name.setText(R.string.screen4_3);
					break;
				case 3:
					tv_online_name.setText(R.string.screen16_9);
					break;
				}
				return true;
			}
			else if (keyCode == KeyEvent.KEYCODE_MEDIA_PREVIOUS) {// 上一个源
				preSource(true);
				return true;
			} else if (keyCode == KeyEvent.KEYCODE_MEDIA_NEXT) {// 下一个源
				nextSource(true);
				return true;
			} else if (keyCode == KeyEvent.KEYCODE_MUTE) {// 静音
				hideControllerDelay();
				tv_online_pause.setVisibility(View.GONE);
				if (mSoundWindow.isShowing())
					mSoundWindow.update();
				else {
					mSoundWindow.showAtLocation(vv, Gravity.CENTER, 0, 0);
					mSoundWindow.update();
				}
				hideControllerDelay();
				int index = 0;
				updateVolume(index);
				mSoundView.setIndex(index);
			} else if (keyCode == KeyEvent.KEYCODE_VOLUME_UP
					|| keyCode == KeyEvent.KEYCODE_DPAD_UP) {// 音量加
				// Remote up changes the volume only while the channel list is hidden; otherwise
				// false is returned so the list moves its selection.
				if (keyCode != KeyEvent.KEYCODE_DPAD_UP || !leftlv_tvonline.isShown()) {
					hideControllerDelay();
					tv_online_pause.setVisibility(View.GONE);
					if (mSoundWindow.isShowing())
						mSoundWindow.update();
					else {
						mSoundWindow.showAtLocation(vv, Gravity.CENTER, 0, 0);
						mSoundWindow.update();
					}
					hideControllerDelay();
					int index = mSoundView.getIndex() + 1;
					// Example: index 11 becomes 12 and is raised to 15; index 10 becomes 11 and
					// stays.
					if (index >= 12)
						index = 15;
					updateVolume(index);
					mSoundView.setIndex(index);
					return true;
				}
				return false;
			} else if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN
					|| keyCode == KeyEvent.KEYCODE_DPAD_DOWN) {// 音量减
				if (keyCode != KeyEvent.KEYCODE_DPAD_DOWN
						|| !leftlv_tvonline.isShown()) {
					hideControllerDelay();
					tv_online_pause.setVisibility(View.GONE);
					if (mSoundWindow.isShowing())
						mSoundWindow.update();
					else {
						mSoundWindow.showAtLocation(vv, Gravity.CENTER, 0, 0);
						mSoundWindow.update();
					}
					hideControllerDelay();
					int index = mSoundView.getIndex() - 1;
					// Example: from 15 the value 14 is lowered to 11, mirroring the jump made when
					// raising.
					if (index > 12)
						index = 11;
					updateVolume(index);
					mSoundView.setIndex(index);
					return true;
				}
				return false;
			}

			else if (keyCode == KeyEvent.KEYCODE_MEDIA_FAST_FORWARD) {
				myHandler.sendEmptyMessage(START_PRO);
				seekTime = vv.getCurrentPosition() + changeMeasure * 1000;
				if (seekTime < vv.getDuration())
					vv.seekTo(seekTime);
				else
					vv.seekTo(vv.getDuration());
				return true;
			} else if (keyCode == KeyEvent.KEYCODE_MEDIA_REWIND) {
				myHandler.sendEmptyMessage(START_PRO);
				seekTime = vv.getCurrentPosition() - changeMeasure * 1000;
				if (seekTime < 0)
					vv.seekTo(0);
				else
					vv.seekTo(seekTime);
				return true;
			}

			// Digits type a channel number; left and right change channel while the list is hidden
			// and change category while it is shown.
			if (play_type.equals("online")) {
				switch (keyCode) {
				case KeyEvent.KEYCODE_0:
					showSeek(0);
					break;
				case KeyEvent.KEYCODE_1:
					showSeek(1);
					break;
				case KeyEvent.KEYCODE_2:
					showSeek(2);
					break;
				case KeyEvent.KEYCODE_3:
					showSeek(3);
					break;
				case KeyEvent.KEYCODE_4:
					showSeek(4);
					break;
				case KeyEvent.KEYCODE_5:
					showSeek(5);
					break;
				case KeyEvent.KEYCODE_6:
					showSeek(6);
					break;
				case KeyEvent.KEYCODE_7:
					showSeek(7);
					break;
				case KeyEvent.KEYCODE_8:
					showSeek(8);
					break;
				case KeyEvent.KEYCODE_9:
					showSeek(9);
					break;
				case KeyEvent.KEYCODE_DPAD_LEFT:
					if (!leftlv_tvonline.isShown())
						playPre();
					else
						toLeft();
					break;
				case KeyEvent.KEYCODE_DPAD_RIGHT:
					if (!leftlv_tvonline.isShown())
						playNext();
					else
						toRight();
					break;
				}
			}
		}
		return true;
	}

	/**
	 * If the last played channel's name is already stored, offers to remove it; otherwise offers
	 * to store the channel that holds the playing URL. After a removal the stored list is merged
	 * into beanOnline again and stored is set.
	 */
	private void showStoreTip() {
		BeanStore beanStore = StoreUtils.getBeanStore(this);
		final String channelName = Share.getName(this);
		if (beanStore != null && beanStore.getChannels().contains(channelName)) {
			MDialog tipDeleteDialog = new MDialog(this);
			tipDeleteDialog.show(R.string.istostore, R.string.unstore,
					R.string.cancel, new OnClickListener() {
						@Override
						public void onClick(View v) {
							StoreUtils
									.delBeanStore(VideoPlayerActivity.this, channelName);
							VideoIndex.beanOnline = VideoIndex.beanOnline
									.addStoreData(StoreUtils
											.getBeanStore(VideoPlayerActivity.this));
							VideoPlayerActivity.stored = true;
						}
					}, null);
		} else {
			MDialog tipAddDialog = new MDialog(this);
			tipAddDialog.show(R.string.istostore, R.string.tostore,
					R.string.cancel, new OnClickListener() {
						@Override
						public void onClick(View v) {
							saveChannelNow();
						}
					}, null);
		}
	}

	/**
	 * With onlyoneSrc false, plays link with label s: shows the name bar, restarts the loading
	 * indicator and its three-minute wait, restarts the auto-source countdown and saves link as
	 * the last link. With onlyoneSrc true it only reopens the switching gate.
	 */
	private void start(String link, String s, boolean onlyoneSrc) {
		if (!onlyoneSrc) {
			hideAll();
			tv_online_name.setVisibility(View.VISIBLE);
			tv_online_source.setVisibility(View.VISIBLE);
			tv_online_right_tip.setVisibility(View.VISIBLE);
			layout_tip.setVisibility(View.VISIBLE);
			layout_tip.startAnimation(anim_bottom_show);
			if (!"".equals(s)) {
				tv_online_source.setText("(" + s + ")");
			} else {
				tv_online_source.setText("");
			}
			myHandler.sendEmptyMessage(START_PRO);
			stopProgress();
			// Drops a HIDE_PROGRESS already queued by the size-change listener, so the indicator
			// stays up for the new source.
			myHandler.removeMessages(HIDE_PROGRESS);
			startProgress(sec, HIDE_PROGRESS);
			leftlv_tvonline.setVisibility(View.GONE);
			tv_leftlv_bg.setVisibility(View.GONE);
			tv_online_change.setVisibility(View.GONE);
			this.link = link;

			if (vv != null)
				vv.stopPlayback();
			Printer.p("start3", this.link);
			autoSource.start();
			vv.setVideoPath(this.link);

			Share.saveLastLink(VideoPlayerActivity.this, this.link);
			vv.start();
			tv_online_pause.setBackgroundResource(R.drawable.playing);
			tv_online_pause.setVisibility(View.GONE);
			isPauseShow = false;
			sourceChangeOk = true;
		} else {
			sourceChangeOk = true;
		}
		Printer.p("sourceChangeOk 222", sourceChangeOk);
	}

	/**
	 * Moves to the previous source of the playing channel, wrapping from the first to the last:
	 * with 3 URLs and link at index 0, index -1 becomes 2. With one URL the wrap lands on link
	 * itself, so nothing restarts and, when needTip is set, a toast says there is only one source.
	 */
	private void preSource(boolean needTip) {
		Printer.p("sourceChangeOk 111", sourceChangeOk);
		if (!sourceChangeOk)
			return;
		ArrayList<String> videoUrlNow = VideoIndex.videoUrlNow;
		if (videoUrlNow == null)
			return;
		// Closed here and reopened by start(), so a second press during the switch is ignored.
		sourceChangeOk = false;
		for (int i = 0; i < videoUrlNow.size(); i++) {
			String s = videoUrlNow.get(i);
			if (link != null && link.equalsIgnoreCase(s)) {
				int index = i - 1;
				if (index < 0)
					index = videoUrlNow.size() - 1;
				String str = videoUrlNow.get(index);

				String source = "";
				try {
					// A missing label leaves source empty and the bracketed label is cleared.
					source = VideoIndex.videoSrcNow.get(index);
				} catch (Exception e) {
					e.printStackTrace();
				}
				if (str.equalsIgnoreCase(this.link)) {
					start(str, source, true);
					if (needTip)
						Toast.makeText(this, R.string.onlyonesrc,
								Toast.LENGTH_SHORT).show();
				} else {
					start(str, source, false);
				}
				break;
			}
		}
	}

	/**
	 * Moves to the next source with wrap: with 3 URLs and link at index 2, index 3 becomes 0.
	 * AutoSource calls it with needTip false, the next-source key with true.
	 */
	private void nextSource(boolean needTip) {
		Printer.p("sourceChangeOk 111", sourceChangeOk);
		if (!sourceChangeOk)
			return;
		ArrayList<String> videoUrlNow = VideoIndex.videoUrlNow;
		if (videoUrlNow == null)
			return;
		sourceChangeOk = false;
		int size = videoUrlNow.size();
		for (int i = 0; i < size; i++) {
			String s = videoUrlNow.get(i);
			if (link != null && link.equalsIgnoreCase(s)) {
				int index = i + 1;
				if (index > videoUrlNow.size() - 1)
					index = 0;
				String str = videoUrlNow.get(index);

				String source = "";
				try {
					source = VideoIndex.videoSrcNow.get(index);
				} catch (Exception e) {
					e.printStackTrace();
				}
				if (str.equalsIgnoreCase(this.link)) {
					start(str, source, true);
					if (needTip)
						Toast.makeText(this, R.string.onlyonesrc,
								Toast.LENGTH_SHORT).show();
				} else {
					start(str, source, false);
				}
				break;
			}
		}
	}

	/**
	 * Called from the player error listener: tries the next source as nextSource does, but when
	 * the wrap lands on the same URL, or anything throws, it shows the connection error dialog
	 * instead.
	 */
	private void nextSourceWhenError() {
		Printer.p("sourceChangeOk 2222", sourceChangeOk);
		if (!sourceChangeOk)
			return;
		try {
			ArrayList<String> videoUrlNow = VideoIndex.videoUrlNow;
			if (videoUrlNow == null)
				return;
			sourceChangeOk = false;

			int size = videoUrlNow.size();
			for (int i = 0; i < size; i++) {
				String s = videoUrlNow.get(i);
				if (link != null && link.equalsIgnoreCase(s)) {
					int index = i + 1;
					if (index > videoUrlNow.size() - 1)
						index = 0;
					String str = videoUrlNow.get(index);

					String src = "";
					try {
						src = VideoIndex.videoSrcNow.get(index);
					} catch (Exception e) {
						e.printStackTrace();
					}
					if (str.equalsIgnoreCase(this.link)) {
						onlineErrorDialog();
					} else {
						start(str, src, false);
					}
					break;
				}
			}
		} catch (Exception e) {
			onlineErrorDialog();
			e.printStackTrace();
		}
	}

	/**
	 * Countdown started with each new stream: after 11 one-second ticks it posts AUTOSOURCE once
	 * and stops. stop() clears flag so the loop ends after its current sleep, and isRun reports an
	 * active countdown, which blocks the pause keys.
	 */
	private class AutoSource implements Runnable {
		private boolean flag = true;
		private int time;
		private Thread thread;

		public boolean isRun() {
			return flag;
		}

		/**
		 * Stops any running countdown and resets time, so every new stream gets the full wait.
		 */
		public void start() {
			stop();
			flag = true;
			time = 0;
			thread = new Thread(this);
			thread.start();
		}

		public void stop() {
			flag = false;
			time = 0;
			if (thread != null)
				thread = null;
		}

		public synchronized void run() {
			while (flag) {
				try {
					Thread.sleep(1000);
				} catch (Exception e) {
				}
				time++;
				Printer.p("autoSource", 11 - time);
				// time passes 10 on the eleventh tick, about 11 seconds after start; the log shows
				// the remaining 11 - time.
				if (time > 10) {
					myHandler.sendEmptyMessage(AUTOSOURCE);
					stop();
				}
			}
		}
	}

	/**
	 * Shows the previous category in the channel list without changing playback: the index comes
	 * from nowPos or, before any browsing, the saved kind position, and wraps from 0 to the last
	 * category. The three VideoIndex lists are rebuilt with the same filter as loading(), and the
	 * list hides 10 s after the last navigation key.
	 */
	private void toLeft() {
		synchronized (this) {
			myHandler.removeMessages(DIS_LEFT);
			myHandler.sendEmptyMessageDelayed(DIS_LEFT, 10000);
			if (VideoIndex.beanOnline.getChannels().size() > 0) {
				int pos = Share.getKindPos(this);
				if (nowPos != -1)
					pos = nowPos;
				int size = VideoIndex.beanOnline.getChannels().size();
				pos--;
				// Example: with 4 categories and pos 0, pos becomes -1 and wraps to 3.
				if (pos < 0)
					pos = size - 1;
				nowPos = pos;

				VideoIndex.videoNameTmp = new ArrayList<String>();
				VideoIndex.videoUrlTmp = new ArrayList<ArrayList<String>>();
				VideoIndex.videoSrcTmp = new ArrayList<ArrayList<String>>();
				for (int i = 0; i < VideoIndex.beanOnline.getChannels()
						.get(pos).size(); i++) {
					if (i < VideoIndex.beanOnline.getSources().get(pos).size()) {
						String name = VideoIndex.beanOnline.getChannels()
								.get(pos).get(i).trim();

						ArrayList<String> addr = VideoIndex.beanOnline
								.getUrls().get(pos).get(i);
						ArrayList<String> src = VideoIndex.beanOnline
								.getSources().get(pos).get(i);

						if (!"".equals(name) && addr != null
								&& addr.size() > 0 && src != null
								&& src.size() > 0) {
							VideoIndex.videoNameTmp.add(name);
							VideoIndex.videoUrlTmp.add(addr);
							VideoIndex.videoSrcTmp.add(src);
						}
					}
				}
				// The adapter gets the new names and a new BackManager is attached so the row
				// highlight follows the new data.
				adapterVideo.setData(VideoIndex.videoNameTmp);
				tv_online_change.setText(VideoIndex.beanOnline.getLiveTypes()
						.get(pos));
				initBackView(leftlv_tvonline, adapterVideo);
			}
			leftlv_tvonline.requestFocus();
		}
	}

	/**
	 * Same as toLeft in the other direction: with 4 categories, pos 3 becomes 4 and wraps to 0.
	 */
	private void toRight() {
		synchronized (this) {
			myHandler.removeMessages(DIS_LEFT);
			myHandler.sendEmptyMessageDelayed(DIS_LEFT, 10000);
			if (VideoIndex.beanOnline.getChannels().size() > 0) {
				int pos = Share.getKindPos(this);
				if (nowPos != -1)
					pos = nowPos;
				int size = VideoIndex.beanOnline.getChannels().size();
				pos++;
				if (pos > size - 1)
					pos = 0;
				nowPos = pos;

				VideoIndex.videoNameTmp = new ArrayList<String>();
				VideoIndex.videoUrlTmp = new ArrayList<ArrayList<String>>();
				VideoIndex.videoSrcTmp = new ArrayList<ArrayList<String>>();
				for (int i = 0; i < VideoIndex.beanOnline.getChannels()
						.get(pos).size(); i++) {
					if (i < VideoIndex.beanOnline.getSources().get(pos).size()) {
						String name = VideoIndex.beanOnline.getChannels()
								.get(pos).get(i).trim();

						ArrayList<String> addr = VideoIndex.beanOnline
								.getUrls().get(pos).get(i);
						ArrayList<String> src = VideoIndex.beanOnline
								.getSources().get(pos).get(i);

						if (!"".equals(name) && addr != null
								&& addr.size() > 0 && src != null
								&& src.size() > 0) {
							VideoIndex.videoNameTmp.add(name);
							VideoIndex.videoUrlTmp.add(addr);
							VideoIndex.videoSrcTmp.add(src);
						}
					}
				}
				adapterVideo.setData(VideoIndex.videoNameTmp);
				tv_online_change.setText(VideoIndex.beanOnline.getLiveTypes()
						.get(pos));
				initBackView(leftlv_tvonline, adapterVideo);
			}
			leftlv_tvonline.requestFocus();
		}
	}

	/**
	 * Builds a channel number from digit keys and selects that row in the opened channel list.
	 * Digits are appended while the text has at most three characters, so four digits at most;
	 * typing 1 then 2 gives "12" and row 11. The text clears on the first digit after DIS_SEEK has
	 * hidden it, 4 s after the first digit of a run.
	 */
	private void showSeek(int num) {
		layout_tip.startAnimation(anim_bottom_dis);
		tv_online_name.setVisibility(View.GONE);
		tv_online_source.setVisibility(View.GONE);
		tv_online_right_tip.setVisibility(View.GONE);
		layout_tip.setVisibility(View.GONE);
		if (tv_online_seek.getVisibility() == View.GONE)
			tv_online_seek.setText("");
		tv_online_seek.setVisibility(View.VISIBLE);
		if (sendOk)
			myHandler.sendEmptyMessageDelayed(DIS_SEEK, 4000);
		sendOk = false;
		String oldStr = tv_online_seek.getText().toString();
		if (oldStr.length() <= 3) {
			String newStr = oldStr + num;
			tv_online_seek.setText(newStr);
			// "0" gives -1 and a number past the list size gives a row that fails the check below,
			// so the list is left as it is.
			int pos = Integer.valueOf(newStr) - 1;
			if (VideoIndex.videoUrlTmp != null) {
				int size = VideoIndex.videoUrlTmp.size();
				if (size > pos && pos >= 0) {
					leftlv_tvonline.setVisibility(View.VISIBLE);
					tv_leftlv_bg.setVisibility(View.VISIBLE);
					tv_online_change.setVisibility(View.VISIBLE);
					leftlv_tvonline.requestFocus();
					leftlv_tvonline.setSelection(pos);
				}
			}
		}
	}

	@SuppressWarnings("deprecation")
	private void showTvSelectDialog() {
		try {
			if (leftlv_tvonline.getVisibility() == View.VISIBLE) {
				layout_tip.startAnimation(anim_bottom_dis);
				leftlv_tvonline.setVisibility(View.GONE);
				tv_leftlv_bg.setVisibility(View.GONE);
				tv_online_change.setVisibility(View.GONE);
				tv_online_name.setVisibility(View.GONE);
				tv_online_source.setVisibility(View.GONE);
				layout_tip.setVisibility(View.GONE);
				tv_online_right_tip.setVisibility(View.GONE);
			} else if (leftlv_tvonline.getVisibility() == View.GONE) {
				tv_online_right_tip.setVisibility(View.VISIBLE);
				leftlv_tvonline.setVisibility(View.VISIBLE);
				tv_leftlv_bg.setVisibility(View.VISIBLE);
				tv_online_change.setVisibility(View.VISIBLE);
				tv_online_name.setVisibility(View.VISIBLE);
				tv_online_source.setVisibility(View.VISIBLE);
				layout_tip.setVisibility(View.VISIBLE);
				layout_tip.startAnimation(anim_bottom_show);
				String name = Share.getName(this);
				tv_online_name.setText(name);
				setSourceName(name);
				leftlv_tvonline.requestFocus();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Shown by nextSourceWhenError when no other source is left to try; skipped when the activity
	 * is finishing or has already left the ActivityUtils list through exit(). One button reopens
	 * the channel list for a new choice, the other exits.
	 */
	public void onlineErrorDialog() {
		if (isFinishing())
			return;
		if (!ActivityUtils.getActivities().contains(this))
			return;
		MDialog errDialog = new MDialog(this);
		errDialog.show(R.string.ConnectTimeOut, R.string.error_reelect_tv,
				R.string.Exit, new OnClickListener() {
					@Override
					public void onClick(View v) {
						layout_tip.startAnimation(anim_bottom_dis);
						tv_online_name.setVisibility(View.GONE);
						tv_online_source.setVisibility(View.GONE);
						tv_online_right_tip.setVisibility(View.GONE);
						layout_tip.setVisibility(View.GONE);
						leftlv_tvonline.setVisibility(View.VISIBLE);
						tv_leftlv_bg.setVisibility(View.VISIBLE);
						tv_online_change.setVisibility(View.VISIBLE);
						leftlv_tvonline.requestFocus();
					}
				}, new OnClickListener() {
					@Override
					public void onClick(View v) {
						exit();
					}
				});
	}

	@Override
	public synchronized boolean onTouchEvent(MotionEvent event) {
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			showTvSelectDialog();
			if (leftlv_tvonline != null
					&& (leftlv_tvonline.getVisibility() == View.VISIBLE || leftlv_tvonline
							.isShown())) {
				myHandler.removeMessages(DIS_LEFT);
				myHandler.sendEmptyMessageDelayed(DIS_LEFT, 10000);
			}
		}
		return true;
	}

}
