/*
 * Shows a full-screen privacy agreement popup and records acceptance in a JSON file under the
 * app's files directory. hasAgreed counts any parsable JSON object in that file as consent,
 * whatever it holds. Agreeing writes the file, runs the callback and dismisses the popup; quitting
 * finishes the activity and ends the process. When quitting is disabled, the quit button is
 * collapsed and hidden.
 */
package app.popup;

import android.app.Activity;
import android.content.Context;
import android.graphics.Point;
import android.text.method.ScrollingMovementMethod;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.velvono.slidey.yyb.R;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;

import org.json.JSONObject;

public class PrivacyPopup extends PopupWindow {
    /**
     * Resolved against getFilesDir by both saveAgreed and readAgreement, so both use this one
     * file.
     */
    static public String saveFilePath = "/gs/_yingyongbao_cn_privacy.sav";

    public Activity activity = null;
    /**
     * Read only in the constructor; changing it afterwards does not affect the quit button.
     */
    public boolean quitEnabled = true;
    public AgreeCallback callback = null;

    public interface AgreeCallback {
        void onAgreed();
    }

    /**
     * Overwrites the file with the JSON text, creating the parent directory first. Any I/O error
     * is swallowed, and in that case hasAgreed stays false.
     */
    static public void saveAgreed(Activity activity, JSONObject agreement) {
        String data = agreement.toString();
        String path = activity.getFilesDir().getAbsolutePath() + saveFilePath;
        File file = new File(path);
        try {
            if(!file.exists()) {
                file.getParentFile().mkdirs();
                file.createNewFile();
            }
            FileOutputStream fOut = new FileOutputStream(file);
            BufferedOutputStream bos = new BufferedOutputStream(fOut);
            try {
                bos.write(data.getBytes());
            } catch (Exception e) {
            } finally {
                try {
                    bos.close();
                    fOut.close();
                } catch (Exception e) {
                }
            }
        } catch (Exception e) {
        }
    }

    /**
     * Does not check the agreed flag; a file holding just {} also counts as agreement.
     */
    static public boolean hasAgreed(Activity activity) {
        return PrivacyPopup.readAgreement(activity) != null;
    }

    /**
     * Joins the lines with newlines and parses them; returns null when the file is missing,
     * unreadable or not a JSON object.
     */
    static public JSONObject readAgreement(Activity activity) {
        String path = activity.getFilesDir().getAbsolutePath() + PrivacyPopup.saveFilePath;
        File file = new File(path);
        if(!file.exists()) return null;
        StringBuilder builder = new StringBuilder();
        FileInputStream fin = null;
        InputStreamReader ir = null;
        BufferedReader br = null;
        try {
            fin = new FileInputStream(file);
            ir = new InputStreamReader(fin);
            br = new BufferedReader(ir);
            String line = br.readLine();
            while(line != null) {
                builder.append(line);
                line = br.readLine();
                if(line != null) {
                    builder.append("\n");
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        } finally {
            try {
                if(br != null) br.close();
                if(ir != null) ir.close();
                if(fin != null) fin.close();
            } catch (Exception e) {
            }
        }
        try {
            return new JSONObject(builder.toString());
        } catch (Exception e) {
            return null;
        }
    }


    public PrivacyPopup(Activity activity, boolean quitEnabled, AgreeCallback callback){
        setFocusable(true);

        this.activity = activity;
        this.quitEnabled = quitEnabled;
        this.callback = callback;

        LayoutInflater inflater = (LayoutInflater)activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(R.layout.page_privacy, null);
        this.setContentView(view);

        Point point = new Point();
        activity.getWindowManager().getDefaultDisplay().getSize(point);
        this.setWidth(point.x);
        this.setHeight(point.y);

        TextView textView = view.findViewById(R.id.textViewPrivacy);
        textView.setMovementMethod(ScrollingMovementMethod.getInstance());

        Button btnOk = view.findViewById(R.id.btnOk);
        btnOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    JSONObject json = new JSONObject();
                    json.put("agreed", true);
                    PrivacyPopup.saveAgreed(activity, json);
                } catch (Exception e) {
                }
                // Runs even when saving failed, so this session carries on while the next launch
                // may ask again.
                if(callback != null) callback.onAgreed();
                dismiss();
            }
        });
        Button btnQuit = view.findViewById(R.id.btnQuit);
        btnQuit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                activity.finish();
                // Ends the whole process after finishing the activity, rather than leaving it
                // running in the background.
                System.exit(0);
            }
        });
        // Zero height frees the button's space in the LinearLayout, since INVISIBLE alone still
        // reserves it.
        if(!quitEnabled) {
            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams)btnQuit.getLayoutParams();
            params.height = 0;
            btnQuit.setLayoutParams(params);
            btnQuit.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Shows the popup at the top-left of the window that holds view, or dismisses it if it is
     * already showing.
     */
    public void toggle(View view) {
        if (!isShowing()) {
            this.showAtLocation(view, Gravity.TOP|Gravity.START, 0, 0);
        } else {
            this.dismiss();
        }
    }
}
