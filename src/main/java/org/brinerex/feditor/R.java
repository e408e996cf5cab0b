package org.brinerex.feditor;

/** Automatically generated file. DO NOT MODIFY
 * 
 */
public final class R {
    public static final class attr {
    }
    public static final class drawable {
        public static final int ic_menu_refresh=0x7f020000;
        public static final int icon=0x7f020001;
        public static final int none=0x7f020002;
    }
    public static final class id {
        public static final int Button01=0x7f050005;
        public static final int Button02=0x7f05000c;
        public static final int Button03=0x7f050004;
        public static final int EditText01=0x7f050007;
        public static final int EditText02=0x7f050009;
        public static final int EditText03=0x7f05000b;
        public static final int FrameLayout01=0x7f050013;
        public static final int LinearLayout01=0x7f050001;
        public static final int ProgressBar=0x7f050014;
        public static final int TextView01=0x7f050008;
        public static final int TextView02=0x7f05000a;
        public static final int TextView03=0x7f050006;
        public static final int TextView04=0x7f050018;
        public static final int TextView05=0x7f05001a;
        public static final int TextView06=0x7f05001c;
        public static final int description=0x7f050017;
        public static final int family=0x7f050011;
        public static final int friends=0x7f050010;
        public static final int idBottom=0x7f050003;
        public static final int idLeft=0x7f050000;
        public static final int idTop=0x7f050002;
        public static final int ok=0x7f050019;
        public static final int photo=0x7f050015;
        public static final int postTwitter=0x7f05001d;
        public static final int privateRadio=0x7f05000f;
        public static final int publicRadio=0x7f050012;
        public static final int radioGroup1=0x7f05000e;
        public static final int root=0x7f05000d;
        public static final int title=0x7f050016;
        public static final int tweet=0x7f05001b;
    }
    public static final class layout {
        public static final int footer=0x7f030000;
        public static final int inflater=0x7f030001;
        public static final int main=0x7f030002;
        public static final int owner=0x7f030003;
        public static final int pinfo=0x7f030004;
    }
    public static final class string {
        public static final int apikey=0x7f040003;
        public static final int app_name=0x7f040001;
        public static final int button01=0x7f040002;
        public static final int hello=0x7f040000;
        public static final int secret=0x7f040004;
        public static final int welcome=0x7f040005;
        public static final int welcome2=0x7f040006;
    }
}
