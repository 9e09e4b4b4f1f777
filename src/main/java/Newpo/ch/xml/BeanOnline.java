/*
 * Holds parsed channel data as four parallel lists, where index i of liveTypes, channels, urls and
 * sources describes the same category, and urls and sources nest one further list per channel. The
 * parser fills the lists through the getters, and addStoreData then places a category from
 * BeanStore at the front.
 */
package Newpo.ch.xml;

import Newpo.ch.store.BeanStore;
import Newpo.ch.utils.Printer;

import java.util.ArrayList;

public class BeanOnline {
	private String version="";
	private ArrayList<String> liveTypes = new ArrayList<String>();
	private ArrayList<ArrayList<String>> channels = new ArrayList<ArrayList<String>>();
	private ArrayList<ArrayList<ArrayList<String>>> urls = new ArrayList<ArrayList<ArrayList<String>>>();
	private ArrayList<ArrayList<ArrayList<String>>> sources = new ArrayList<ArrayList<ArrayList<String>>>();

	public String getVersion() {
		return version;
	}

	public void setVersion(String version) {
		this.version = version;
	}

	public ArrayList<String> getLiveTypes() {
		return liveTypes;
	}

	public ArrayList<ArrayList<String>> getChannels() {
		return channels;
	}

	public ArrayList<ArrayList<ArrayList<String>>> getUrls() {
		return urls;
	}

	public ArrayList<ArrayList<ArrayList<String>>> getSources() {
		return sources;
	}

	/**
	 * Works only on index 0. If the store's type is already listed, the front entry is dropped
	 * and, when the store has channels, replaced by it. Otherwise the store goes in front only
	 * when other categories exist and it has channels. With liveTypes [A, B] and a store S holding
	 * two channels, the result is [S, A, B]. A later S with no channels then gives [A, B].
	 */
	public BeanOnline addStoreData(BeanStore beanStore) {
		if (beanStore != null) {
			if (liveTypes.contains(beanStore.getLiveType())) {
				if (beanStore.getChannels().size() == 0) {
					liveTypes.remove(0);
					channels.remove(0);
					urls.remove(0);
					sources.remove(0);
				} else {
					liveTypes.remove(0);
					channels.remove(0);
					urls.remove(0);
					sources.remove(0);
					liveTypes.add(0, beanStore.getLiveType());
					channels.add(0, beanStore.getChannels());
					urls.add(0, beanStore.getUrls());
					sources.add(0, beanStore.getSources());

				}

			} else {
				if (liveTypes.size() > 0 && beanStore.getChannels().size() != 0) {
					liveTypes.add(0, beanStore.getLiveType());
					channels.add(0, beanStore.getChannels());
					urls.add(0, beanStore.getUrls());
					sources.add(0, beanStore.getSources());
				}
			}
			// The lists can be left empty, for example after removing the only category.
			if (channels.size() > 0)
				Printer.p("channel col 0",channels.get(0));
		}
		return this;
	}

	@Override
	public String toString() {
		String result = "";
		result += "version:"+version;
		result += "\nliveTypes:" + liveTypes;
		result += "\nchannels:" + channels;
		result += "\nurls:" + urls;
		result += "\nsources:" + sources;
		
		result += "\nliveTypes:" + liveTypes.size();
		result += "\nchannels:" + channels.size();
		result += "\nurls:" + urls.size();
		result += "\nsources:" + sources.size();
		return result;
	}

}
