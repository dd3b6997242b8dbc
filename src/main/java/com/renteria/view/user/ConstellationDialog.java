/*
 * Shows one sign's fortune above a grid of twelve signs. The constructor reads the sign file into
 * a map keyed by each line's "name", shows the entry for the sign stored in LoginHelper, then
 * fills the grid. The three parallel arrays share one index, which indexOf derives from a sign
 * name and which the adapter uses as its position. A tap stores a different sign through
 * LoginHelper before closing; tapping the current sign just closes.
 */
package com.renteria.view.user;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.renteria.R;
import com.renteria.unit.L;
import com.renteria.unit.LoginHelper;
import com.renteria.unit.TextFileReader;
import com.renteria.view.base.BaseActivity;
import com.renteria.view.base.BaseTitleDialog;
import com.renteria.view.base.DismissView;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * 星座运势：显示当前星座在星座文件（每行一个星座的 JSON）中的运势，点选另一个星座即改为该星座并以
 * RESULT_OK 关闭
 */
public class ConstellationDialog extends BaseTitleDialog {
    /**
     * The three arrays must keep the same length and order: index i in each is the same sign, and
     * indexOf, getSignText, showSign and the adapter all rely on that.
     */
    private static final String[] SIGN_NAMES = {"aries", "taurus", "gemini", "cancer", "leo", "virgo",
            "libra", "scorpio", "sagittarius", "capricorn", "aquarius", "pisces"};
    private static final String[] SIGN_TEXTS = {"白羊座", "金牛座", "双子座", "巨蟹座", "狮子座", "处女座",
            "天秤座", "天蝎座", "射手座", "摩羯座", "水瓶座", "双鱼座"};
    private static final int[] SIGN_ICONS = {R.drawable.ic_sign_aries, R.drawable.ic_sign_taurus,
            R.drawable.ic_sign_gemini, R.drawable.ic_sign_cancer, R.drawable.ic_sign_leo, R.drawable.ic_sign_virgo,
            R.drawable.ic_sign_libra, R.drawable.ic_sign_scorpio, R.drawable.ic_sign_sagittarius,
            R.drawable.ic_sign_capricorn, R.drawable.ic_sign_aquarius, R.drawable.ic_sign_pisces};

    /**
     * Assigned only after the base constructor returns, so a setBackgroundResource call made
     * during that constructor sees null and falls back to super.
     */
    private View mLayoutRoot;
    private String mSignName;
    /**
     * A later line with the same name replaces the earlier entry.
     */
    private Map<String, JSONObject> mSigns = new HashMap<String, JSONObject>();

    public ConstellationDialog(BaseActivity activity, File signFile) {
        super(activity, R.layout.dialog_constellation);
        setTitle("星座运势");
        mLayoutRoot = findViewById(R.id.layoutRoot);
        // May be null or not one of SIGN_NAMES; showSign then shows the default icon, "星座", zero
        // ratings and empty texts.
        mSignName = LoginHelper.getConstellation();

        readSignFile(signFile);
        showSign(mSigns.get(mSignName));

        GridView gdvItems = (GridView) findViewById(R.id.gdvItems);
        gdvItems.setAdapter(new SignAdapter());
        gdvItems.setOnItemClickListener(new DismissView.OnOneItemClick() {
            @Override
            public void onOneItemClick(AdapterView<?> parent, View view, int position, long id) {
                saveUseLog("Click", SIGN_TEXTS[position]);
                // Only a change is saved and reported; tapping the current sign closes without
                // setting RESULT_OK.
                if (!SIGN_NAMES[position].equals(mSignName)) {
                    LoginHelper.setConstellation(SIGN_NAMES[position]);
                    setResultCode(Activity.RESULT_OK);
                }
                dismiss();
            }
        });
    }

    /**
     * The Chinese name of a sign ("aries" gives 白羊座); "星座" for an unknown or missing sign.
     */
    public static String getSignText(String signName) {
        // indexOf calls equals on the array entry, so a null name gives -1 instead of throwing.
        int index = indexOf(signName);
        return index < 0 ? "星座" : SIGN_TEXTS[index];
    }

    @Override
    public void setBackgroundResource(int resid) {
        // The title dialog's root covers this frame, so the background goes on the content.
        if (mLayoutRoot == null)
            super.setBackgroundResource(resid);
        else
            mLayoutRoot.setBackgroundResource(resid);
    }

    /**
     * Reads one JSON object per line until readLine returns null. A read or parse error stops at
     * that line and is logged; entries read before it stay in mSigns.
     */
    private void readSignFile(File signFile) {
        TextFileReader signRd = null;
        try {
            signRd = new TextFileReader(signFile);
            String line;
            while ((line = signRd.readLine()) != null) {
                JSONObject jsonItem = new JSONObject(line);
                mSigns.put(jsonItem.optString("name"), jsonItem);
            }
        } catch (Exception e) {
            L.e(getLogTag("readSignFile"), e);
        }
        // Closed outside the try so a failed read still closes the reader; if the reader could not
        // be opened it stays null and nothing is closed.
        if (signRd != null)
            signRd.close();
    }

    private void showSign(JSONObject sign) {
        // Example: "leo" gives index 4 and ic_sign_leo; an unknown name gives the background icon.
        int index = indexOf(mSignName);
        ((ImageView) findViewById(R.id.imgSign)).setImageResource(index < 0 ? R.drawable.ic_bg_constellation : SIGN_ICONS[index]);
        ((TextView) findViewById(R.id.txvName)).setText(getSignText(mSignName));
        // A missing entry becomes an empty object, so every opt call below falls back: ratings 0,
        // texts empty.
        if (sign == null)
            sign = new JSONObject();
        ((RatingBar) findViewById(R.id.rtbComposite)).setRating(sign.optInt("composite", 0));
        ((RatingBar) findViewById(R.id.rtbLove)).setRating(sign.optInt("love", 0));
        ((RatingBar) findViewById(R.id.rtbWork)).setRating(sign.optInt("work", 0));
        ((RatingBar) findViewById(R.id.rtbInvestment)).setRating(sign.optInt("investment", 0));
        ((TextView) findViewById(R.id.txvHealth)).setText(sign.optString("health"));
        ((TextView) findViewById(R.id.txvPair)).setText(sign.optString("pair"));
        ((TextView) findViewById(R.id.txvColor)).setText(sign.optString("color"));
        ((TextView) findViewById(R.id.txvNumber)).setText(sign.optString("number"));
        ((TextView) findViewById(R.id.txvDiscribtion)).setText(sign.optString("discribtion"));
    }

    /**
     * Linear search over the twelve names; -1 when none matches.
     */
    private static int indexOf(String signName) {
        for (int i = 0; i < SIGN_NAMES.length; i++) {
            if (SIGN_NAMES[i].equals(signName))
                return i;
        }
        return -1;
    }

    /**
     * Positions are indexes into the sign arrays and also serve as item ids.
     */
    private class SignAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return SIGN_NAMES.length;
        }

        @Override
        public Object getItem(int position) {
            return SIGN_NAMES[position];
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A recycled view is reused as is; the lines below reset icon, text and selected
            // state, so it never keeps another sign's look.
            if (convertView == null)
                convertView = View.inflate(mActivity, R.layout.item_constellation_name, null);
            ((ImageView) convertView.findViewById(R.id.imgSign)).setImageResource(SIGN_ICONS[position]);
            ((TextView) convertView.findViewById(R.id.txvName)).setText(SIGN_TEXTS[position]);
            // Highlights only the sign shown when the dialog opened; mSignName is not changed
            // after the constructor.
            convertView.setSelected(SIGN_NAMES[position].equals(mSignName));
            return convertView;
        }
    }
}
