package cn.com.broadlink.econtrol.plus.common;

import android.icu.text.Transliterator;
import android.text.TextUtils;

import java.util.Locale;

/**
 * Chinese text to its pinyin in plain lower-case letters without tones or spaces, through the
 * platform's ICU transliterator; other letters and digits are kept.
 */
public class HanziToPinyin {

    private static HanziToPinyin mInstance;

    private final Transliterator mTransliterator;

    private HanziToPinyin() {
        mTransliterator = Transliterator.getInstance("Han-Latin; Latin-ASCII");
    }

    public static synchronized HanziToPinyin getInstance() {
        if (mInstance == null) {
            mInstance = new HanziToPinyin();
        }
        return mInstance;
    }

    /**
     * The pinyin of the text, e.g. "北京" gives "beijing"; null for no text.
     */
    public String pinyin(String text) {
        if (TextUtils.isEmpty(text)) {
            return null;
        }
        return mTransliterator.transliterate(text).replace(" ", "").toLowerCase(Locale.US);
    }
}
