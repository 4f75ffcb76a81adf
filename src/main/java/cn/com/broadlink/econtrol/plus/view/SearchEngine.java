package cn.com.broadlink.econtrol.plus.view;

import android.content.Context;

import cn.com.broadlink.econtrol.plus.common.HanziToPinyin;

/**
 * Search keys for names: their pinyin, through the app's HanziToPinyin. prepare() loads the
 * transliteration off the main thread, then runs the caller's work on that thread.
 */
public class SearchEngine {

    public static void prepare(Context context, final Runnable onReady) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                HanziToPinyin.getInstance();
                onReady.run();
            }
        }).start();
    }

    public SearchIndex pinyin(String text) {
        return new SearchIndex(HanziToPinyin.getInstance().pinyin(text));
    }

    public static class SearchIndex {

        private final String mPinyin;

        SearchIndex(String pinyin) {
            mPinyin = pinyin;
        }

        /** The pinyin of the text, null for no text. */
        public String getPinyin() {
            return mPinyin;
        }
    }
}
