/*
 * Serializable record of saved channels: channels, urls and sources are parallel lists in which
 * index i of each belongs to the same channel, and liveType holds a label string.
 */
package Newpo.ch.store;

import java.io.Serializable;
import java.util.ArrayList;

public class BeanStore implements Serializable {

    /**
     * Fixed value, so a stored file stays readable by ObjectInputStream while the fields remain
     * compatible.
     */
    private static final long serialVersionUID = 1L;
    private String liveType;
    private ArrayList<String> channels;
    private ArrayList<ArrayList<String>> urls;
    private ArrayList<ArrayList<String>> sources;

    /**
     * Starts with an empty label and empty lists, so the store code can add entries at once
     * without null checks.
     */
    public BeanStore(){
        liveType = "";
        channels = new ArrayList<String>();
        urls = new ArrayList<ArrayList<String>>();
        sources = new ArrayList<ArrayList<String>>();
    }

    public String getLiveType() {
        return liveType;
    }

    public void setLiveType(String liveType) {
        this.liveType = liveType;
    }

    public ArrayList<String> getChannels() {
        return channels;
    }

    public void setChannels(ArrayList<String> channels) {
        this.channels = channels;
    }

    public ArrayList<ArrayList<String>> getUrls() {
        return urls;
    }

    public void setUrls(ArrayList<ArrayList<String>> urls) {
        this.urls = urls;
    }

    public ArrayList<ArrayList<String>> getSources() {
        return sources;
    }

    public void setSources(ArrayList<ArrayList<String>> sources) {
        this.sources = sources;
    }

    @Override
    public String toString() {
        return "liveType:" + liveType + "\nchannels:" + channels + "\nurls" + urls + "\nsources" + sources;
    }

}
