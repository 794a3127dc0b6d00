/*
 * Builds the UI configuration for the Shanyan one-tap login screen from app drawables and string
 * resources, and ties two custom views to a React Native Promise. Clicking the custom text
 * resolves the promise with JSON code "2". Clicking the "×" view resolves it with code "-1", and
 * that view is added only when showBack is not "1". Both click listeners capture the same promise,
 * so whichever view is clicked first decides the result the JS side receives.
 */
package com.zalmeto.util;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.chuanglan.shanyan_sdk.listener.ShanYanCustomInterface;
import com.chuanglan.shanyan_sdk.tool.ShanYanUIConfig;
import com.facebook.react.bridge.Promise;
import com.zalmeto.R;

import org.json.JSONObject;

public class ShanyanConfigUtils {


    /**
     * Builds the one-tap login screen config. The back key and the built-in nav bar apply only
     * when showBack is "1". Otherwise the nav bar is hidden and a custom "×" close view is added
     * instead.
     */
    public static ShanYanUIConfig getCConfig(Context mContext, boolean islogindegr, Promise promise, String showBack) {
        //自定义布局
        Drawable loginBtnBackground = ContextCompat.getDrawable(mContext, R.drawable.shanyan_btn_bg);
        Drawable logoDrawable = ContextCompat.getDrawable(mContext, R.drawable.shanyan_logo);
        // A full-width view 0.5 dp tall with a light gray fill, placed at the parent's top edge;
        // dp2px rounds the height, so at density 3.0 it becomes (int)(1.5 + 0.5) = 2 px.
        View customView = new View(mContext);
        customView.setBackgroundColor(Color.parseColor("#e0e0e0"));
        RelativeLayout.LayoutParams customViewParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, Utils.dp2px(mContext, 0.5f));
        customViewParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        customView.setLayoutParams(customViewParams);


        /****自定义文字按钮****/
        TextView customText = new TextView(mContext);
        customText.setText(mContext.getString(R.string.ZKGJ027438));
        customText.setTextColor(Color.parseColor("#0766ff"));
        // The size is in sp, so the 12 follows the user's font scale.
        customText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12f);
        RelativeLayout.LayoutParams customTextParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // The 368 dp top margin is converted to pixels here, so it is 736 px at density 2.0, and
        // the text is centered horizontally on top of that.
        customTextParams.setMargins(0, Utils.dp2px(mContext, 368f), 0, 0);
        customTextParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
        customText.setLayoutParams(customTextParams);


        /****自定义顶部返回按钮****/
        TextView customButton = new TextView(mContext);
        customButton.setText("×");
        customButton.setTextColor(Color.parseColor("#666666"));
        // The size is in sp here too, so the "×" glyph scales with the user's font size.
        customButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, 32f);
        RelativeLayout.LayoutParams customButtonParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // Places the close glyph 16 dp from the left and 8 dp from the top of the parent; because
        // this view is only added when the nav bar is hidden, it takes the top-left corner.
        customButtonParams.setMargins(Utils.dp2px(mContext, 16f), Utils.dp2px(mContext, 8f), 0, 0);
        customButtonParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        customButton.setLayoutParams(customButtonParams);

        /**
         * 设置登录按钮上的文字内容
         */
        String editTextContent = mContext.getString(R.string.ZKGJ001239);
        String btnContent = mContext.getString(R.string.ZKGJ027447);

        String privacyPrefix = mContext.getString(R.string.ZKGJ028638);

        // The offsets and sizes in this chain go to the SDK as raw numbers with no dp2px
        // conversion, whereas the layout params of the custom views above are converted to pixels
        // first.
        ShanYanUIConfig.Builder builder = new ShanYanUIConfig.Builder()
                .setNavText("一键登录")//标题内容
                .setBackPressedAvailable("1".equals(showBack))
                .setAuthNavHidden(!"1".equals(showBack))
                .setLogoImgPath(logoDrawable)//logo图片路径
                .setLogoWidth(240)//logo宽度
                .setLogoHeight(70)//logo高度
                .setLogoOffsetY(80)
                .setNumFieldOffsetY(180)//手机号栏相对于标题栏下边缘y偏移
                .setNumberSize(26)//手机号字体大小
                .setNumberColor(Color.parseColor( "#1a1a1a"))
                .setSloganOffsetY(230)//slogan相对于标题栏下边缘y偏移
                .setLogBtnOffsetY(302)
                .setLogBtnImgPath(loginBtnBackground)
                .setLogBtnBackgroundColor(Color.parseColor("#0766ff"))
                .setLogBtnTextColor(Color.parseColor("#FFFFFF"))
                .setLogBtnText(btnContent)
                .setLogBtnTextSize(16)
                .setLogBtnHeight(46)
                .addCustomView(customText, true, false, new ShanYanCustomInterface() {
                    @Override
                    public void onClick(Context context, View view) {
                        try {
                            // The result reaches JS as a JSON string such as {"code":"2"}, not as
                            // a map; if building it throws, the exception is dropped and resolve
                            // is not called.
                            JSONObject jsonObject = new JSONObject();
                            jsonObject.put("code", "2");
                            promise.resolve(jsonObject.toString());
                        } catch (Exception e) {

                        }
                    }
                })
                .setCheckBoxHidden(true)
                .setPrivacyOffsetBottomY(30)
                .setAppPrivacyColor(Color.parseColor("#999999"), Color.parseColor("#0766ff"))
                .setPrivacyText(privacyPrefix, "", "", "", mContext.getString(R.string.ZKGJ028639));
        // This is the same condition that hides the nav bar, so the "×" view replaces the nav bar
        // exactly when the nav bar is gone, and its code "-1" sets it apart from the text click's
        // "2".
        if (!"1".equals(showBack)) {
            builder.addCustomView(customButton, true, false, new ShanYanCustomInterface() {
                @Override
                public void onClick(Context context, View view) {
                    try {
                        JSONObject jsonObject = new JSONObject();
                        jsonObject.put("code", "-1");
                        promise.resolve(jsonObject.toString());
                    } catch (Exception e) {

                    }
                }
            });
        }
        // Each call creates new views bound to the given context, so a config is not meant to be
        // shared across contexts.
        return builder.build();
    }
}
