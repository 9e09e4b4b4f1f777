/*
 * Stores and reads small settings in private SharedPreferences files: the selected category
 * position, the last played name and link, a version string and a cached channel XML. Each setter
 * opens its file, writes one or two keys and commits synchronously, and each getter supplies a
 * default when the key is missing. The last-play name and url share one file, so saveLastLink
 * replaces only the url and keeps the earlier name.
 */
package Newpo.ch.utils;

import Newpo.VideoPlayer.VideoIndex;

import android.content.Context;
import android.content.SharedPreferences;

public class Share {
	public static void setKindPos(Context context,int pos) {
		// 指定操作的文件名称
		SharedPreferences sp = context.getSharedPreferences("kindpos",
				Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sp.edit();
		editor.putInt("pos", pos);
		editor.commit();
	}

	public static Integer getKindPos(Context context) {
		// 读取kindpos.xml文档中的数据
		SharedPreferences sp = context.getSharedPreferences("kindpos",
				Context.MODE_PRIVATE);
		// Returns 0 when no position was saved.
		return sp.getInt("pos", 0);
	}

	public static void saveLastPlay(Context context, String name, String url) {
		// 指定操作的文件名称
		SharedPreferences sp = context.getSharedPreferences("tvOnline",
				Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sp.edit();
		editor.putString("name", name);
		editor.putString("url", url);
		editor.commit();
	}

	public static void saveLastLink(Context context, String url) {
		// 指定操作的文件名称
		SharedPreferences sp = context.getSharedPreferences("tvOnline",
				Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sp.edit();
		editor.putString("url", url);
		editor.commit();
	}

	public static String getName(Context context) {
		String name = "";
		try {
			// 读取tvOnline.xml文档中的数据
			SharedPreferences sp = context.getSharedPreferences("tvOnline",
					Context.MODE_PRIVATE);
			// The default argument is evaluated on every call, even when a name is stored, so a
			// NullPointerException from it makes the method return "".
			name = sp.getString("name", VideoIndex.videoNameTmp.get(0));
		} catch (NullPointerException e) {
		}

		return name;
	}

	public static String getUrl(Context context) {
		// 读取tvOnline.xml文档中的数据
		SharedPreferences sp = context.getSharedPreferences("tvOnline",
				Context.MODE_PRIVATE);
		// Unlike getName, this default lookup is not guarded and still runs on every call.
		String url = sp.getString("url", VideoIndex.videoUrlTmp.get(0).get(0));
		return url;
	}

	public static void setVersion(Context context, String ver) {
		// 指定操作的文件名称
		SharedPreferences sp = context.getSharedPreferences("version",
				Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sp.edit();
		editor.putString("ver", ver);
		editor.commit();
	}

	public static String getVersion(Context context) {
		// 读取version.xml文档中的数据
		SharedPreferences sp = context.getSharedPreferences("version",
				Context.MODE_PRIVATE);
		// An empty string means no version has been saved yet.
		String ver = sp.getString("ver", "");
		return ver;
	}

	public static void setChannelXml(Context context, String xml) {
		// 指定操作的文件名称
		SharedPreferences sp = context.getSharedPreferences("channelxml",
				Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sp.edit();
		editor.putString("xml", xml);
		editor.commit();
	}

	public static String getChannelXml(Context context) {
		// 读取channelxml.xml文档中的数据
		SharedPreferences sp = context.getSharedPreferences("channelxml",
				Context.MODE_PRIVATE);
		String xml = sp.getString("xml", "");
		return xml;
	}
}
