// Stands in for the Shanyan one-tap login SDK (com.chuanglan.shanyan_sdk.tool.ShanYanUIConfig): the
// login page's look, as the app's Builder calls set it.
package com.chuanglan.shanyan_sdk.tool;

import android.graphics.drawable.Drawable;
import android.view.View;

import com.chuanglan.shanyan_sdk.listener.ShanYanCustomInterface;

import java.util.ArrayList;
import java.util.List;

public class ShanYanUIConfig {

    String navText;
    boolean backPressedAvailable;
    boolean authNavHidden;
    Drawable logoImgPath;
    int logoWidth;
    int logoHeight;
    int logoOffsetY;
    int numFieldOffsetY;
    int numberSize;
    int numberColor;
    int sloganOffsetY;
    int logBtnOffsetY;
    Drawable logBtnImgPath;
    int logBtnBackgroundColor;
    int logBtnTextColor;
    String logBtnText;
    int logBtnTextSize;
    int logBtnHeight;
    boolean checkBoxHidden;
    int privacyOffsetBottomY;
    int appPrivacyBaseColor;
    int appPrivacyLinkColor;
    String[] privacyTexts;
    final List<CustomView> customViews = new ArrayList<>();

    static class CustomView {
        View view;
        boolean clickable;
        boolean finishOnClick;
        ShanYanCustomInterface listener;
    }

    private ShanYanUIConfig() {
    }

    public static class Builder {

        private final ShanYanUIConfig config = new ShanYanUIConfig();

        public Builder setNavText(String value) {
            config.navText = value;
            return this;
        }

        public Builder setBackPressedAvailable(boolean value) {
            config.backPressedAvailable = value;
            return this;
        }

        public Builder setAuthNavHidden(boolean value) {
            config.authNavHidden = value;
            return this;
        }

        public Builder setLogoImgPath(Drawable value) {
            config.logoImgPath = value;
            return this;
        }

        public Builder setLogoWidth(int value) {
            config.logoWidth = value;
            return this;
        }

        public Builder setLogoHeight(int value) {
            config.logoHeight = value;
            return this;
        }

        public Builder setLogoOffsetY(int value) {
            config.logoOffsetY = value;
            return this;
        }

        public Builder setNumFieldOffsetY(int value) {
            config.numFieldOffsetY = value;
            return this;
        }

        public Builder setNumberSize(int value) {
            config.numberSize = value;
            return this;
        }

        public Builder setNumberColor(int value) {
            config.numberColor = value;
            return this;
        }

        public Builder setSloganOffsetY(int value) {
            config.sloganOffsetY = value;
            return this;
        }

        public Builder setLogBtnOffsetY(int value) {
            config.logBtnOffsetY = value;
            return this;
        }

        public Builder setLogBtnImgPath(Drawable value) {
            config.logBtnImgPath = value;
            return this;
        }

        public Builder setLogBtnBackgroundColor(int value) {
            config.logBtnBackgroundColor = value;
            return this;
        }

        public Builder setLogBtnTextColor(int value) {
            config.logBtnTextColor = value;
            return this;
        }

        public Builder setLogBtnText(String value) {
            config.logBtnText = value;
            return this;
        }

        public Builder setLogBtnTextSize(int value) {
            config.logBtnTextSize = value;
            return this;
        }

        public Builder setLogBtnHeight(int value) {
            config.logBtnHeight = value;
            return this;
        }

        public Builder setCheckBoxHidden(boolean value) {
            config.checkBoxHidden = value;
            return this;
        }

        public Builder setPrivacyOffsetBottomY(int value) {
            config.privacyOffsetBottomY = value;
            return this;
        }

        public Builder setAppPrivacyColor(int baseColor, int linkColor) {
            config.appPrivacyBaseColor = baseColor;
            config.appPrivacyLinkColor = linkColor;
            return this;
        }

        public Builder setPrivacyText(String text1, String text2, String text3, String text4, String text5) {
            config.privacyTexts = new String[]{text1, text2, text3, text4, text5};
            return this;
        }

        /**
         * Custom views are only recorded here and nothing shows them or calls their listener,
         * unlike the real SDK, which places them on its login page and calls the listener on a
         * click.
         */
        public Builder addCustomView(View view, boolean clickable, boolean finishOnClick, ShanYanCustomInterface listener) {
            CustomView custom = new CustomView();
            custom.view = view;
            custom.clickable = clickable;
            custom.finishOnClick = finishOnClick;
            custom.listener = listener;
            config.customViews.add(custom);
            return this;
        }

        public ShanYanUIConfig build() {
            return config;
        }
    }
}
