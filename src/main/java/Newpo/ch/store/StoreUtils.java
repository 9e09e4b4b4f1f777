/*
 * Keeps one BeanStore in the app's private file named "store" through Java serialization. Each
 * save or delete reads the whole object, changes the three parallel lists at one index and writes
 * the whole object back. Read and write errors are printed and not passed on to callers.
 */
package Newpo.ch.store;

import Newpo.VideoPlayer.R;

import android.content.Context;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.StreamCorruptedException;
import java.util.ArrayList;

public class StoreUtils {
    private static String fileName = "store";

    /**
     * Overwrites the file in private mode, and a failure leaves only a stack trace with no signal
     * to the caller.
     */
    private static void write(Context context, BeanStore beanStore) {
        FileOutputStream fos = null;
        try {
            fos = context.openFileOutput(fileName, Context.MODE_PRIVATE);
            ObjectOutputStream oos = new ObjectOutputStream(fos);
            oos.writeObject(beanStore);
            fos.flush();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (fos != null) {
                try {
                    fos.close();
                } catch (IOException e) {}
            }
        }
    }

    public static void saveBeanStore(Context context, String channelName, ArrayList<String> urls, ArrayList<String> sources) {
        // A missing or unreadable file gives null, so a fresh store is started and the write below
        // replaces the old file with it.
        BeanStore beanStore = getBeanStore(context);
        if (beanStore == null) {
            beanStore = new BeanStore();
        }
        ArrayList<String> channels = beanStore.getChannels();
        ArrayList<ArrayList<String>> urls_save = beanStore.getUrls();
        ArrayList<ArrayList<String>> sources_save = beanStore.getSources();
        // A channel name already present is ignored, so saving the same name twice keeps the first
        // urls and sources.
        if(!channels.contains(channelName)) {
            channels.add(channelName);
            urls_save.add(urls);
            sources_save.add(sources);
            // liveType is reset to the store string resource on every change.
            beanStore.setLiveType(context.getString(R.string.store));
            beanStore.setChannels(channels);
            beanStore.setUrls(urls_save);
            beanStore.setSources(sources_save);
            write(context, beanStore);
        }
    }

    public static void delBeanStore(Context context, String channelName) {
        BeanStore beanStore = getBeanStore(context);
        if (beanStore != null) {
            ArrayList<String> channels = beanStore.getChannels();
            ArrayList<ArrayList<String>> urls_save = beanStore.getUrls();
            ArrayList<ArrayList<String>> sources_save = beanStore.getSources();
            // One index removes the matching entry from all three lists, which keeps them aligned,
            // and an unknown name changes and writes nothing.
            int index =  channels.indexOf(channelName);
            if(index != -1) {
                channels.remove(index);
                urls_save.remove(index);
                sources_save.remove(index);
                beanStore.setLiveType(context.getString(R.string.store));
                beanStore.setChannels(channels);
                beanStore.setUrls(urls_save);
                beanStore.setSources(sources_save);
                write(context, beanStore);
            }
        }
    }

    /**
     * Returns null when the file is absent, corrupt or holds an unknown class, so callers must
     * handle null.
     */
    public static BeanStore getBeanStore(Context context) {
        BeanStore beanStore = null;
        FileInputStream fis = null;
        try {
            fis = context.openFileInput(fileName);
            ObjectInputStream ois = new ObjectInputStream(fis);
            beanStore = (BeanStore) ois.readObject();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (StreamCorruptedException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        } finally {
            if (fis != null) {
                try {
                    fis.close();
                } catch (IOException e) {}
            }
        }
        return beanStore;
    }

}
