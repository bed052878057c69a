/*
 * Stand-in for the view-shadow library (not the real library).
 * What it does: the Builder collects the settings; action(view) gives the view a rounded
 * background in the chosen colour and an elevation of the shadow radius.
 * What it doesn't do: no shadow drawing of its own, so direction, shadow colour and
 * implementation name have no effect.
 */
package com.hitomi.cslibrary;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.view.View;

public class CrazyShadow {

    private final View view;

    private CrazyShadow(View view) {
        this.view = view;
    }

    /** The view the shadow settings were applied to. */
    public View getView() {
        return view;
    }

    public static class Builder {
        private Context context;
        private int direction;
        private float shadowRadius;
        private float corner;
        private int background = 0xFFFFFFFF;
        private int baseShadowColor;
        private String impl;

        public Builder setContext(Context context) {
            this.context = context;
            return this;
        }

        public Builder setDirection(int direction) {
            this.direction = direction;
            return this;
        }

        public Builder setShadowRadius(float shadowRadius) {
            this.shadowRadius = shadowRadius;
            return this;
        }

        public Builder setCorner(float corner) {
            this.corner = corner;
            return this;
        }

        public Builder setBackground(int background) {
            this.background = background;
            return this;
        }

        public Builder setBaseShadowColor(int baseShadowColor) {
            this.baseShadowColor = baseShadowColor;
            return this;
        }

        public Builder setImpl(String impl) {
            this.impl = impl;
            return this;
        }

        public CrazyShadow action(View target) {
            if (target != null) {
                GradientDrawable drawable = new GradientDrawable();
                drawable.setColor(background);
                drawable.setCornerRadius(corner);
                target.setBackground(drawable);
                target.setElevation(shadowRadius);
            }
            return new CrazyShadow(target);
        }
    }
}
