package com.garmevex.libs.centericonbutton;

public final class R {
    private R() {
    }

    public static final class attr {
        public static final int drawableSize = 0x7f03015c;
        public static final int drawableTint = 0x7f03015e;

        private attr() {
        }
    }

    public static final class dimen {
        public static final int omega_default_drawable_padding = 0x7f060252;

        private dimen() {
        }
    }

    public static final class string {
        public static final int app_name = 0x7f11001c;

        private string() {
        }
    }

    public static final class styleable {
        public static final int OmegaCenterIconButton_android_drawablePadding = 0x00000000;
        public static final int OmegaCenterIconButton_drawableSize = 0x00000001;
        public static final int OmegaCenterIconButton_drawableTint = 0x00000002;
        public static final int[] OmegaCenterIconButton = {
            0x01010171, 0x7f03015c, 0x7f03015e
        };

        private styleable() {
        }
    }
}
